/*
 * Binds chess servers that run as Android services and keeps each connected server under its
 * component class name. Binding is asynchronous. bindServer starts and binds the service, and the
 * connection callback later attaches the server, which sends SERVER_ATTACHED to manager listeners;
 * a disconnect detaches it and sends SERVER_DETACHED. While a server is attached, the manager
 * listens to it and relays its events unchanged to its own ServerEventListeners. None of the maps
 * or flags are synchronized.
 */
package app.chess.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calvelix.chess.servers.freechess.FreeChessServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerServiceManager implements ServerManager, ServerEventListener {

    private final List<ServerManagerListener> serverManagerListeners = new ArrayList<>();
    private final List<ServerEventListener> serverEventListeners = new ArrayList<>();

    /**
     * resumed and paused both start false, so the first onPause and the first onResume each run
     * their loops.
     */
    private boolean resumed = false;
    private boolean registered = false;
    private boolean paused = false;

    private final Map<String, ChessServer> servers = new HashMap<>();
    private final Map<Class<? extends ChessServer>, ServiceConnection> connections = new HashMap<>();

    @Override
    public void addManagerListener(ServerManagerListener listener) {
        if (!serverManagerListeners.contains(listener)) {
            serverManagerListeners.add(listener);
        }
    }

    @Override
    public void unbindAllServers(Context context) {
        unbindAll(context);
    }

    /**
     * A name that is already present is ignored, so a repeat connect sends nothing. Manager
     * listeners receive SERVER_ATTACHED, with the name and the server, before the server's own
     * notifyAttached runs.
     */
    private void attachServer(String name, ChessServer server) {

        if (!servers.containsKey(name)) {

            servers.put(name, server);
            server.addListener(this);

            new StringBuilder().append("Server attached: ").append(name);

            dispatchManagerEvent(ServerManagerEvent.SERVER_ATTACHED, name, server);
            server.notifyAttached();

        }

    }

    @Override
    public boolean isAnyServerConnected() {
        for (ChessServer server : servers.values()) {
            if (server.isConnected() && server.isLoggedIn()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isServerConnected(Class<? extends ChessServer> serverClass) {
        ChessServer server = findServerByClass(serverClass);
        return server != null && server.isConnected() && server.isLoggedIn();
    }

    private void notifyManagerListeners(ServerManagerEvent event, Object data) {
        dispatchManagerEvent(event, data, null);
    }

    private void dispatchManagerEvent(ServerManagerEvent event, Object data1, Object data2) {
        for (ServerManagerListener listener : serverManagerListeners) {
            listener.onServerManagerEvent(this, event, data1, data2);
        }
    }

    @Override
    public void addServerEventListener(ServerEventListener listener) {
        if (!serverEventListeners.contains(listener)) {
            serverEventListeners.add(listener);
        }
    }

    /**
     * Unknown names are ignored. The detach event carries only the name.
     */
    private void detachServer(String name) {

        ChessServer server = servers.get(name);
        if (server == null) {
            return;
        }

        server.removeListener(this);
        servers.remove(name);

        new StringBuilder().append("Server detached: ").append(name);

        notifyManagerListeners(ServerManagerEvent.SERVER_DETACHED, name);

    }

    @Override
    public void removeManagerListener(ServerManagerListener listener) {
        serverManagerListeners.remove(listener);
    }

    @Override
    public ChessServer getServer(String name) {
        if (servers.containsKey(name)) {
            return servers.get(name);
        }
        return null;
    }

    /**
     * Acts once until the next onResume. Each server is paused and stops relaying events here, and
     * then the flags flip.
     */
    @Override
    public void onPause() {

        if (!paused) {

            for (ChessServer server : servers.values()) {
                server.onPause();
                server.removeListener(this);
            }

            paused = true;
            resumed = false;

        }

    }

    /**
     * Re-subscribes to and resumes each server unless already resumed. paused is cleared in either
     * case, so a later onPause runs again.
     */
    @Override
    public void onResume() {

        if (!resumed) {

            for (ChessServer server : servers.values()) {
                server.addListener(this);
                server.onResume();
            }

            resumed = true;

        }

        paused = false;

    }

    /**
     * Binds the default server service at most once. registered is set only if bindServer returns,
     * so an exception is swallowed and the next call tries again.
     */
    public void registerDefaultServers(Context context) {

        try  {
            if (!registered) {
                bindServer(context, FreeChessServer.class);
                registered = true;
            }
        }
        catch (Exception ex) {
            String.format("Unable to register servers: %s", ex.getMessage());
        }

    }

    /**
     * Starts the service as well as binding it, so unbinding alone does not stop it; the bind uses
     * BIND_AUTO_CREATE. The connection is stored per class, replacing any earlier one, so
     * unbindServer can find it.
     */
    public void bindServer(Context context, Class<? extends ChessServer> serverClass) {

        final Intent intent = new Intent(context, serverClass);

        context.startService(intent);

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast needs the service's onBind to return a ServerBinder; the component's
                // class name then becomes the server's key.
                ServerBinder binder = (ServerBinder) service;
                ChessServer server = binder.getServer();
                attachServer(name.getClassName(), server);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                detachServer(name.getClassName());
            }
        };

        connections.put(serverClass, connection);
        new StringBuilder().append("Binding to server service: ").append(serverClass.getName());
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Relays each server event unchanged to every registered listener, in registration order.
     */
    @Override
    public void onServerEvent(ChessServer server, ServerEvent2 event, Object data1, Object data2) {

        for (ServerEventListener listener : serverEventListeners) {
            listener.onServerEvent(server, event, data1, data2);
        }

    }

    public void unbindAll(Context context) {
        for (Class<? extends ChessServer> serverClass : connections.keySet()) {
            unbindServer(context, serverClass);
        }
    }

    /**
     * Does nothing for a class that was never bound. The stored connection is not removed from
     * connections.
     */
    public void unbindServer(Context context, Class<? extends ChessServer> serverClass) {
        ServiceConnection connection = connections.get(serverClass);
        if (connection != null) {
            new StringBuilder().append("Unbinding from server service: ").append(serverClass.getName());
            context.unbindService(connection);
        }
    }

    @Override
    public void removeServerEventListener(ServerEventListener listener) {
        serverEventListeners.remove(listener);
    }

    /**
     * Uses an exact class match through equals, so a subclass instance does not match. Returns the
     * first match, or null if none matches.
     */
    @Override
    public ChessServer findServerByClass(Class<? extends ChessServer> serverClass) {
        for (ChessServer server : servers.values()) {
            if (serverClass.equals(server.getClass())) {
                return server;
            }
        }
        return null;
    }

    /**
     * Triggers default registration, then returns a copy of the attached servers. Binding
     * completes later through the connection callback, so this call can return before a newly
     * bound server is attached.
     */
    @Override
    public Iterable<ChessServer> getServers(Context context) {
        registerDefaultServers(context);
        return new ArrayList<>(servers.values());
    }

    @Override
    public void initServers(Context context) {
        registerDefaultServers(context);
    }

}
