/*
 * Contract for owning the set of chess servers. It covers binding and unbinding them, looking them
 * up by name or exact class, reporting connection state, relaying lifecycle calls, and sending
 * manager and per-server events to listeners.
 */
package app.chess.server;

import android.content.Context;

public interface ServerManager {

    void addManagerListener(ServerManagerListener listener);

    void unbindAllServers(Context context);

    boolean isAnyServerConnected();

    boolean isServerConnected(Class<? extends ChessServer> serverClass);

    void addServerEventListener(ServerEventListener listener);

    ChessServer findServerByClass(Class<? extends ChessServer> serverClass);

    void removeServerEventListener(ServerEventListener listener);

    void onResume();

    void onPause();

    Iterable<ChessServer> getServers(Context context);

    void initServers(Context context);

    ChessServer getServer(String name);

    void removeManagerListener(ServerManagerListener listener);

}
