/*
 * Acts as a process-wide helper that binds and unbinds Android services and records the
 * connections it bound, so that unbinding tolerates stale or repeated calls. Binding goes through
 * bindInternal, which first rejects an explicitly named package based on its installed flags. It
 * then records the connection in the shared map, binds (with an Executor where the platform
 * supports it), and drops the record if the bind fails. unbindService uses that record and ignores
 * the exceptions that unbinding raises for unknown connections.
 */
package servicebinding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import telemetry.Telemetry;
import telemetry.TrackedConnection;

import platform.PlatformChecks;

import wrappers.PackageHelper;

public class ServiceBinder {
    private static final Object lock = new Object();
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile ServiceBinder instance;
    /**
     * Maps each recorded connection to itself; the concurrent map lets putIfAbsent and remove(key,
     * value) check and update in one atomic step.
     */
    public ConcurrentHashMap<ServiceConnection, ServiceConnection> connections = new ConcurrentHashMap<>();

    private ServiceBinder() {
    }

    /**
     * Lazy singleton with double-checked locking: the second null test inside the lock stops two
     * threads that both saw null from creating two instances. Every call then hands the instance
     * to Telemetry.track.
     */
    public static ServiceBinder getInstance() {
        if (instance == null) {
            Object object = lock;
            synchronized (object) {
                if (instance == null) {
                    instance = new ServiceBinder();
                }
            }
        }
        ServiceBinder current = instance;
        Telemetry.track(current);
        return current;
    }

    /**
     * Ignores the exceptions unbinding can raise, such as IllegalArgumentException for a
     * connection the system does not know, so unbinding an unknown or already unbound connection
     * does nothing.
     */
    private static void unbindQuietly(Context context, ServiceConnection conn) {
        try {
            context.unbindService(conn);
        }
        catch (IllegalArgumentException illegalArgumentException) {
        }
        catch (IllegalStateException illegalStateException) {
        }
        catch (NoSuchElementException noSuchElementException) {
        }
    }

    private final boolean bindInternal(Context context, String callerName, Intent intent, ServiceConnection conn, int flags, boolean trackConnection, Executor executor) {
        // Only intents that name a component get the package check; intents without one go
        // straight to binding.
        ComponentName component = intent.getComponent();
        if (component != null) {
            String pkgName = component.getPackageName();
            "com.google.android.gms".equals(pkgName);
            // If the package is not installed, NameNotFoundException is ignored and binding is
            // still attempted.
            try {
                // refuse to bind to a package that is in the stopped state
                if ((PackageHelper.from(context).getPackageInfo(pkgName, 0).flags & 0x200000) != 0) {
                    return false;
                }
            }
            catch (PackageManager.NameNotFoundException e) {
            }
        }
        boolean boundToService;
        // isTrackedConnection returns true for connections that are not TrackedConnection
        // instances, and only those are recorded in the map.
        if (ServiceBinder.isTrackedConnection(conn)) {
            // putIfAbsent keeps the first mapping; because each key maps to itself, a returned
            // value that differs from conn arises only when equals treats two distinct objects as
            // equal.
            ServiceConnection originConnection = this.connections.putIfAbsent(conn, conn);
            if (originConnection != null && conn != originConnection) {
                String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", conn, callerName, intent.getAction());
            }
            // Starts as false so that, if bindWithOptionalExecutor throws, the finally block still
            // sees a failed bind and removes the record before the exception propagates.
            boundToService = false;
            try {
                boundToService = ServiceBinder.bindWithOptionalExecutor(context, intent, conn, flags, executor);
            }
            finally {
                if (!boundToService) {
                    // remove(key, value) deletes only an entry that maps conn to itself, so an
                    // earlier entry holding a different but equal connection stays in place.
                    this.connections.remove(conn, conn);
                }
            }
            if (!boundToService) {
                return false;
            }
        } else {
            // TrackedConnection instances are bound directly and never recorded in the map.
            boundToService = ServiceBinder.bindWithOptionalExecutor(context, intent, conn, flags, executor);
        }
        return boundToService;
    }

    private static boolean isTrackedConnection(ServiceConnection conn) {
        return !(conn instanceof TrackedConnection);
    }

    /**
     * Uses the Executor overload only when PlatformChecks reports support and an executor was
     * given; otherwise it falls back to the overload that takes the connection and flags.
     */
    private static final boolean bindWithOptionalExecutor(Context context, Intent intent, ServiceConnection conn, int flags, Executor executor) {
        if (PlatformChecks.isExecutorSupported() && executor != null) {
            return context.bindService(intent, flags, executor, conn);
        }
        return context.bindService(intent, conn, flags);
    }

    public boolean bindService(Context context, Intent intent, ServiceConnection conn, int flags) {
        // Labels the caller with the context's class name and passes no executor.
        return this.bindInternal(context, context.getClass().getName(), intent, conn, flags, true, null);
    }

    public void unbindService(Context context, ServiceConnection conn) {
        // For a recorded connection, unbinds using the stored instance and drops the record even
        // if unbinding throws; a connection that was never recorded, or a TrackedConnection, is
        // unbound as passed.
        if (ServiceBinder.isTrackedConnection(conn) && this.connections.containsKey(conn)) {
            try {
                ServiceBinder.unbindQuietly(context, this.connections.get(conn));
            }
            finally {
                this.connections.remove(conn);
            }
            return;
        }
        ServiceBinder.unbindQuietly(context, conn);
    }

    /**
     * Same as bindService, but with an explicit caller label and an executor for the connection
     * callbacks where the platform supports one.
     */
    public final boolean bindServiceWithExecutor(Context context, String callerName, Intent intent, ServiceConnection conn, int flags, Executor executor) {
        return this.bindInternal(context, callerName, intent, conn, flags, true, executor);
    }
}
