/*
 * Binds the chess services, saves and restores their state through a Bundle, and reports changes
 * to CacheEventListener listeners. It also groups seeks and challenges by server name and looks up
 * a server by name.
 */
package app.chess.server;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import model.Challenge;
import model.Seek;

public interface ServerRegistry {
    void restoreState(Context context, Bundle state);

    Bundle saveState();

    void onDestroy();

    void onPause();

    void addServerListener(CacheEventListener listener);

    void removeServerListener(CacheEventListener listener);

    void bindServices(Context context);

    Map<String, List<Seek>> getSeeksByServer();

    Map<String, List<Challenge>> getChallengesByServer();

    ChessServer getServer(String name);
}
