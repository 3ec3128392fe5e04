/*
 * Client-side base for Binder proxies. A subclass gets a Parcel from newRequest and writes its
 * arguments, then hands it to transact or transactOneway, which send it to the remote binder and
 * recycle it.
 */
package ipc.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for Binder proxy objects.
 */
public class ServiceProxy implements IInterface
{
  private final IBinder binder;

  private final String descriptor;

  /**
   * Blocks for the reply. readException rethrows any exception the remote side reported, and data
   * is recycled, so callers must not reuse it.
   */
  protected final void transact(int code, Parcel data) throws RemoteException
  {
    final Parcel reply = Parcel.obtain();
    try
    {
      this.binder.transact(code, data, reply, 0);
      reply.readException();
    } finally
    {
      data.recycle();
      reply.recycle();
    }
  }

  protected final void transactOneway(int code, Parcel data)
  {
    try
    {
      this.binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
    } catch (RemoteException e)
    {
      // Passed on unchecked, since this method declares no exceptions
      throw sneakyThrow(e);
    } finally
    {
      data.recycle();
    }
  }

  protected final Parcel newRequest()
  {
    Parcel req = Parcel.obtain();
    req.writeInterfaceToken(this.descriptor);
    return req;
  }

  protected ServiceProxy(IBinder remote, String descriptor)
  {
    this.binder = remote;
    this.descriptor = descriptor;
  }

  @Override
  public final IBinder asBinder()
  {
    return this.binder;
  }

  /**
   * The unchecked cast is erased, so a checked exception leaves undeclared; the RuntimeException
   * return type only lets callers write throw.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
