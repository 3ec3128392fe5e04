/*
 * Keeps an in-memory cache of challenges and seeks for each server, keyed by server name, and
 * tells registered CacheEventListeners when a server's lists change. A server enters the cache
 * through restoreState, which names each server by its class name, or through a SERVER_ATTACHED
 * manager event. Refreshes for a server that has not been named are skipped, so one of these must
 * come first. Server events and attach events start asynchronous list requests, and their
 * callbacks replace that server's list under its own lock. serverLock guards the name maps,
 * challengeLock the challenge map and seekLock the seek map. The cache can be written to an
 * Android Bundle and rebuilt from one.
 */
package app.chess.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bundle.ChallengeBundler;
import app.bundle.SeekBundler;
import model.Challenge;
import model.Seek;

public class ServerDataCache implements ServerRegistry, ServerEventListener, ServerManagerListener {

    private final static String TAG = "g";

    /**
     * Source of servers and of attach and detach events; restoreState subscribes to it and
     * onDestroy unsubscribes.
     */
    private final ServerManager serverManager;
    /**
     * This is a plain ArrayList with no lock. A listener must not add or remove listeners inside
     * onCacheEvent, because dispatchEvent iterates this list directly and its iterator would throw
     * ConcurrentModificationException.
     */
    private final List<CacheEventListener> listeners = new ArrayList<>();

    /**
     * Guards serverNames and serversByName. The refresh methods hold it while they check
     * membership and issue requests, but result callbacks take only challengeLock or seekLock.
     */
    private final Object serverLock = new Object();
    private final Object challengeLock = new Object();
    private final Object seekLock = new Object();

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs
     * this cache; every list request callback is given it.
     */
    private final Handler handler = new Handler();

    /**
     * Maps each server to its name. Membership here decides whether a server is refreshed, and
     * getServer searches its values; serversByName holds the reverse direction.
     */
    private final Map<ChessServer, String> serverNames = new HashMap<>();
    private final Map<String, ChessServer> serversByName = new HashMap<>();

    /**
     * Cached lists keyed by server name. An entry survives detachment of its server and is
     * replaced only by the next refresh or restore.
     */
    private final Map<String, List<Challenge>> challengesByServer = new HashMap<>();
    private final Map<String, List<Seek>> seeksByServer = new HashMap<>();

    public ServerDataCache(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    /**
     * Shorthand for events that carry one argument; the second argument is passed as null.
     */
    private void notifyListeners(ServerEvent event, Object data) {
        dispatchEvent(event, data, null);
    }

    private void dispatchEvent(ServerEvent event, Object data, Object data2) {
        for (CacheEventListener listener : listeners) {
            listener.onCacheEvent(this, event, data, data2);
        }
    }

    /**
     * Does nothing for a server that is not in serverNames. For a connected, logged-in server it
     * requests the challenge list. Otherwise the cache stays as it was and, when notify is true,
     * listeners are told at once, so they receive CHALLENGES_UPDATED in both cases.
     */
    private void refreshChallenges(final ChessServer server, final boolean notify) {
        synchronized (serverLock) {
            if (serverNames.containsKey(server)) {
                final String name = serverNames.get(server);
                if (server.isConnected() && server.isLoggedIn()) {
                    String.format("Refreshing challenge cache for server '%s'...", name);
                    // The callback gets the handler and a long of 30000 (30 * 1000). The name is
                    // captured while serverLock is held, so the callback never reads the name
                    // maps.
                    server.requestChallenges(new GameListCallback<Iterable<Challenge>>(handler, (long) 30 * 1000) {
                        @Override
                        protected void onResult(ChessServer server, Iterable<Challenge> results) {

                            synchronized (challengeLock) {
                                List<Challenge> challenges;
                                // An existing list is cleared and refilled in place. The mapped
                                // list object stays the same, and copies already returned by
                                // getChallengesByServer do not change.
                                if (challengesByServer.containsKey(name)) {
                                    challenges = challengesByServer.get(name);
                                    // A key mapped to null is left alone, and the results for it
                                    // are dropped.
                                    if (challenges != null) {
                                        challenges.clear();
                                    }
                                }
                                else {
                                    challenges = new ArrayList<>();
                                    challengesByServer.put(name, challenges);
                                }

                                if (challenges != null) {
                                    for (Challenge challenge : results) {
                                        challenges.add(challenge);
                                    }
                                    String.format("Loaded %d challenges for server '%s' into cache.", challenges.size(), name);
                                }
                            }

                            // Listeners are notified after challengeLock has been released.
                            if (notify) {
                                notifyListeners(ServerEvent.CHALLENGES_UPDATED, name);
                            }

                        }

                    });

                }
                else {
                    String.format("Not refreshing challenge cache for server '%s' as not connected.", name);
                    if (notify) {
                        notifyListeners(ServerEvent.CHALLENGES_UPDATED, name);
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as refreshChallenges, but for seeks, under seekLock, with
     * SEEKS_UPDATED events.
     */
    private void refreshSeeks(final ChessServer server, final boolean notify) {
        synchronized (serverLock) {
            if (serverNames.containsKey(server)) {
                final String name = serverNames.get(server);
                if (server.isConnected() && server.isLoggedIn()) {
                    String.format("Refreshing seek cache for server '%s'...", name);
                    server.requestSeeks(new GameListCallback<Iterable<Seek>>(handler, (long) 30 * 1000) {
                        @Override
                        protected void onResult(ChessServer server, Iterable<Seek> results) {

                            synchronized (seekLock) {

                                List<Seek> seeks;

                                if (seeksByServer.containsKey(name)) {
                                    seeks = seeksByServer.get(name);
                                    if (seeks != null) {
                                        seeks.clear();
                                    }
                                }
                                else {
                                    seeks = new ArrayList<>();
                                    seeksByServer.put(name, seeks);
                                }

                                if (seeks != null) {
                                    for (Seek seek : results) {
                                        seeks.add(seek);
                                    }
                                    String.format("Loaded %d seeks for server '%s' into cache.", seeks.size(), name);
                                }

                                // Unlike the challenge path, listeners are notified while seekLock
                                // is still held. Java monitors are reentrant, so a listener that
                                // calls getSeeksByServer on the same thread does not block.
                                if (notify) {
                                    notifyListeners(ServerEvent.SEEKS_UPDATED, name);
                                }

                            }

                        }
                    });
                }
                else {
                    String.format("Not refreshing challenge cache for server '%s' as not connected.", name);
                    if (notify) {
                        notifyListeners(ServerEvent.SEEKS_UPDATED, name);
                    }
                }
            }
        }
    }

    /**
     * Replaces both maps from a bundle laid out by saveState. challenge_keys lists server names,
     * and each name keys a bundle holding challenge_count and items from challenge_item0 upward.
     * Seeks use seek_keys, seek_count, seek_itemN and a seek: prefix on each per-server bundle. A
     * name whose bundle is missing is skipped. A missing key array leaves that map empty, because
     * the map is cleared first.
     */
    @SuppressLint("DefaultLocale")
	private void restoreCache(Bundle bundle) {

        synchronized (challengeLock) {

            challengesByServer.clear();

            String[] challengeKeys = bundle.getStringArray("challenge_keys");
            if (challengeKeys != null) {

                for (String challengeKey : challengeKeys) {

                    Bundle challengeBundle = bundle.getBundle(challengeKey);

                    if (challengeBundle != null) {

                        List<Challenge> challenges = new ArrayList<>();

                        int itemCount = challengeBundle.getInt("challenge_count");
                        // Example: a challenge_count of 2 reads challenge_item0 and
                        // challenge_item1. An absent count reads as 0 and gives an empty list.
                        for (int i = 0; i < itemCount; i++) {
                            challenges.add(ChallengeBundler.fromBundle(challengeBundle.getBundle(String.format("challenge_item%d", i))));
                        }

                        challengesByServer.put(challengeKey, challenges);

                    }
                }
            }

        }

        synchronized (seekLock) {

            seeksByServer.clear();

            String[] challengeKeys = bundle.getStringArray("seek_keys");
            if (challengeKeys != null) {

                for (String seekKey : challengeKeys) {

                    // Seek bundles are stored under a prefixed key so they do not overwrite the challenge bundles.
                    Bundle seekBundle = bundle.getBundle("seek:" + seekKey);
                    if (seekBundle != null) {

                        List<Seek> seeks = new ArrayList<>();

                        int itemCount = seekBundle.getInt("seek_count");
                        for (int i = 0; i < itemCount; i++) {
                            seeks.add(SeekBundler.fromBundle(seekBundle.getBundle(String.format("seek_item%d", i))));
                        }

                        seeksByServer.put(seekKey, seeks);

                    }

                }

            }

        }

    }

    /**
     * Writes both maps, each under its own lock, in the layout restoreCache reads. Challenge
     * bundles sit directly under the server name and seek bundles under seek: plus the name, so a
     * server with both kinds does not collide. Item keys are formatted the same way restoreCache
     * builds them.
     */
    @SuppressLint("DefaultLocale")
    @Override
	public Bundle saveState() {

        Bundle bundle = new Bundle();
        synchronized (challengeLock) {

            String[] challengeKeys = challengesByServer.keySet().toArray(new String[0]);
            bundle.putStringArray("challenge_keys", challengeKeys);

            for (Map.Entry<String, List<Challenge>> entry : challengesByServer.entrySet()) {

                Bundle challengeBundle = new Bundle();
                challengeBundle.putInt("challenge_count", entry.getValue().size());

                int i = 0;
                for (Challenge challenge : entry.getValue()) {
                    challengeBundle.putBundle(String.format("challenge_item%d", i++), ChallengeBundler.toBundle(challenge));
                }

                bundle.putBundle(entry.getKey(), challengeBundle);

            }

        }

        synchronized (seekLock) {

            String[] seekKeys = seeksByServer.keySet().toArray(new String[0]);
            bundle.putStringArray("seek_keys", seekKeys);

            for (Map.Entry<String, List<Seek>> entry : seeksByServer.entrySet()) {

                Bundle seekBundle = new Bundle();
                seekBundle.putInt("seek_count", entry.getValue().size());

                int i = 0;
                for (Seek seek : entry.getValue()) {
                    seekBundle.putBundle(String.format("seek_item%d", i++), SeekBundler.toBundle(seek));
                }

                bundle.putBundle("seek:" + entry.getKey(), seekBundle);

            }

        }

        return bundle;

    }

    /**
     * Searches serverNames values in order for an exact name match and returns the first one
     * found, or null if no server has that name. SERVER_DETACHED calls it while already holding
     * serverLock, which works because the lock is reentrant.
     */
    @Override
	public ChessServer getServer(String className) {
        synchronized (serverLock) {
            for (Map.Entry<ChessServer, String> entry : serverNames.entrySet()) {
                if (entry.getValue().equals(className)) {
                    return entry.getKey();
                }
            }

            return null;
        }
    }

	/**
	 * Subscribes this cache to every server the manager lists, then refreshes challenges and
	 * seeks. Refreshes reach only servers already in serverNames, so restoreState or an attach
	 * event must have named them first.
	 */
	@Override
    public void bindServices(Context context) {
        synchronized (serverLock) {
            Iterable<ChessServer> servers = serverManager.getServers(context);
            for (ChessServer server : servers) {
                server.addListener(this);
            }
        }
        refreshAll();
        refreshAllSeeks();
    }

	/**
	 * Returns a new map holding copied lists, so callers can iterate without the lock and later
	 * refreshes do not change what they hold. The Challenge objects themselves are shared.
	 */
	@Override
    public Map<String, List<Challenge>> getChallengesByServer() {
        synchronized (challengeLock) {

            Map<String, List<Challenge>> results = new HashMap<>();
            for (Map.Entry<String, List<Challenge>> entry : challengesByServer.entrySet()) {
                List<Challenge> challenges = new ArrayList<>(entry.getValue());
                results.put(entry.getKey(), challenges);
            }

            return results;

        }
    }

	/**
	 * A listener that is already registered is not added a second time.
	 */
	@Override
    public void addServerListener(CacheEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

	@Override
    public Map<String, List<Seek>> getSeeksByServer() {
        synchronized (seekLock) {

            Map<String, List<Seek>> results = new HashMap<>();
            for (Map.Entry<String, List<Seek>> entry : seeksByServer.entrySet()) {
                List<Seek> seeks = new ArrayList<>(entry.getValue());
                results.put(entry.getKey(), seeks);
            }

            return results;

        }
    }

    /**
     * For SERVER_ATTACHED, arg1 is the name and arg2 the server, as ServerServiceManager sends
     * them. The server is named and subscribed, the event is announced, and then both of its lists
     * are refreshed. For SERVER_DETACHED, only arg1 is read.
     */
    @Override
    public void onServerManagerEvent(ServerManager serverManager, ServerManagerEvent event, Object arg1, Object arg2) {

        switch (event) {

            case SERVER_ATTACHED:
                synchronized (serverLock) {
                    String name = (String) arg1;
                    ChessServer server = (ChessServer) arg2;
                    serverNames.put(server, name);
                    serversByName.put(name, server);
                    server.addListener(this);
                }

                // Notification and refreshes run outside serverLock, and each refresh takes the
                // lock again.
                notifyListeners(ServerEvent.SERVER_ATTACHED, arg1);
                refreshChallenges((ChessServer) arg2, true);
                refreshSeeks((ChessServer) arg2, true);
                break;

            case SERVER_DETACHED:
                synchronized (serverLock) {
                    String name = (String) arg1;
                    // If no server has this name, getServer returns null and
                    // serverNames.remove(null) finds no entry, so only the event is sent.
                    ChessServer server = getServer(name);
                    if (server != null) {
                        server.removeListener(this);
                        serversByName.remove(name);
                    }
                    serverNames.remove(server);
                }

                notifyListeners(ServerEvent.SERVER_DETACHED, arg1);
                break;

        }

    }

    /**
     * Must run before bindServices and the refresh methods, because it subscribes to the manager
     * and fills the name maps they rely on. Each server is keyed by its fully qualified class
     * name, the form getServer looks up. The saved cache is read from the chessServerCache entry;
     * with no saved state, the caches stay as they are.
     */
    @Override
	public void restoreState(Context context, Bundle savedInstanceState) {

        serverManager.addManagerListener(this);

        synchronized (serverLock) {
            Iterable<ChessServer> servers = serverManager.getServers(context);
            for (ChessServer server : servers) {
                String className = server.getClass().getName();
                serverNames.put(server, className);
                serversByName.put(className, server);
            }
        }

        if (savedInstanceState == null) {
            return;
        }

        // saveState returns the bare cache bundle, so the caller must store it under this key for
        // it to be found here.
        Bundle cacheBundle = savedInstanceState.getBundle("chessServerCache");
        if (cacheBundle != null) {
            restoreCache(cacheBundle);
        }
    }

    @Override
	public void removeServerListener(CacheEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stops manager events and empties serverNames, after which refreshes and getServer find
     * nothing. serversByName, the cached lists and the subscriptions to servers are left in place.
     */
    @Override
	public void onDestroy() {
        serverManager.removeManagerListener(this);
        synchronized (serverLock) {
            serverNames.clear();
        }
    }

    /**
     * Unsubscribes from every named server, and bindServices subscribes again. Manager attach and
     * detach events still arrive.
     */
    @Override
	public void onPause() {
        synchronized (serverLock) {
            for (ChessServer server : serverNames.keySet()) {
                server.removeListener(this);
            }
        }
    }

    /**
     * Refreshes challenges only; seeks are handled by refreshAllSeeks.
     */
    public void refreshAll() {
        synchronized (serverLock) {
            for (ChessServer server : serverNames.keySet()) {
                refreshChallenges(server, true);
            }
        }

    }

    /**
     * After authentication both lists are reloaded. Each challenge state change reloads only
     * challenges, and each seek change reloads only seeks. Any other event leaves the cache alone.
     */
    @Override
    public void onServerEvent(ChessServer server, ServerEvent2 event2, Object data, Object data2) {

        switch (event2) {

            case AUTHENTICATED:
                refreshChallenges(server, true);
                refreshSeeks(server, true);
                break;

            case CHALLENGE_ISSUED:
            case CHALLENGE_RECEIVED:
            case ISSUED_CHALLENGE_ACCEPTED:
            case ISSUED_CHALLENGE_DECLINED:
            case ISSUED_CHALLENGE_NOT_MET_CRITERIA:
            case ISSUED_CHALLENGE_PROPOSED:
            case ISSUED_CHALLENGE_WITHDRAWN:
            case RECEIVED_CHALLENGE_ACCEPTED:
            case RECEIVED_CHALLENGE_DECLINED:
            case RECEIVED_CHALLENGE_WITHDRAWN:
                refreshChallenges(server, true);
                break;

            case SEEK_ISSUED:
            case SEEK_CANCELLED:
            case SEEK_ACCEPTED:
            case SEEK_MATCHED:
                refreshSeeks(server, true);
                break;
        }

    }

    /**
     * Seek counterpart of refreshAll; listeners are notified once for each named server.
     */
    public void refreshAllSeeks() {
        synchronized (serverLock) {
            for (ChessServer server : serverNames.keySet()) {
                refreshSeeks(server, true);
            }
        }
    }

}
