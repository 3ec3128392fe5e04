package ipc.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder stub objects.
 */
public class ServiceStub extends Binder implements IInterface
{
  /**
   * After attachInterface, queryLocalInterface with this descriptor returns this stub in-process.
   */
  protected ServiceStub(final String descriptor)
  {
    this.attachInterface(this, descriptor);
  }

  @Override
  public final boolean onTransact(final int code, final Parcel data, final Parcel reply,
                                  final int flags) throws RemoteException
  {
    // Codes above LAST_CALL_TRANSACTION are system transactions. Any that Binder does not handle
    // reach handleTransaction without the interface check.
    if (code > LAST_CALL_TRANSACTION)
    {
      // System transactions are left to the base class first.
      if (super.onTransact(code, data, reply, flags))
        return true;
    } else
    {
      // Every user transaction must begin with this descriptor's token, and a mismatch throws
      // SecurityException.
      data.enforceInterface(this.getInterfaceDescriptor());
    }

    return handleTransaction(code, data, reply, flags);
  }

  @Override
  public final IBinder asBinder()
  {
    return this;
  }

  // Subclasses handle their own transaction codes here.
  protected boolean handleTransaction(final int code, final Parcel data, final Parcel reply,
                                      final int flags)
  {
    // Throwing null raises NullPointerException, so each subclass must override this.
    throw null;
  }
}
