/*
 * Wraps a Custom Tabs service binder together with the component it belongs to.
 * bindCustomTabsService starts a binding through the given CustomTabsServiceConnection. A client
 * built from that binder can warm up the service and open sessions, each pairing the service with
 * a fresh callback stub.
 */
package customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

public class CustomTabsClient {
    private final ICustomTabsService service;
    private final ComponentName componentName;

    /**
     * Package-private, so only code in this package creates clients.
     */
    CustomTabsClient(ICustomTabsService service, ComponentName componentName) {
        this.service = service;
        this.componentName = componentName;
    }

    /**
     * Binds to any app that handles the Custom Tabs service action, or only to packageName when it
     * is non-empty; the result is bindService's, which reports whether the request was accepted,
     * not that the connection already exists.
     */
    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        return context.bindService(intent, connection, 33);
    }

    public CustomTabsSession newSession(final CustomTabsCallback callback) {
        // Binder stub that the service calls back into; its event methods return without acting on
        // the events.
        ICustomTabsCallback.Stub stub = new ICustomTabsCallback.Stub(){
            private Handler mHandler = new Handler(Looper.getMainLooper());

            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
            }

            @Override
            public void onMessageChannelReady(Bundle extras) {
            }

            @Override
            public void onRelationshipValidationResult(int relation, Uri uri, boolean succeeded, Bundle extras) {
            }

            @Override
            public void E2(String value, Bundle extras) {
            }

            @Override
            public void R0(String value, Bundle extras) {
            }
        };
        try {
            // Registers the stub with the service; a false answer or a RemoteException yields
            // null, so callers must check for null before using a session.
            boolean success = this.service.newSession(stub);
            if (!success) {
                return null;
            }
        }
        catch (RemoteException e) {
            return null;
        }
        return new CustomTabsSession(this.service, stub, this.componentName);
    }

    /**
     * Forwards the flags to the service; a RemoteException is reported as false, the same as the
     * service declining.
     */
    public boolean warmUp(long flags) {
        try {
            return this.service.warmUp(flags);
        }
        catch (RemoteException e) {
            return false;
        }
    }
}
