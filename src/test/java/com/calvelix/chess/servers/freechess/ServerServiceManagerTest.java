/*
 * Runs a FreeChessServer against a StandInServer on a local port and has a second guest connection
 * send it a match request. It waits until the ServerDataCache has recorded the challenge, then
 * saves the cache into a Bundle and checks that a fresh cache restored from that Bundle still
 * holds the challenge. The host and port go into Prefs before the service is created and
 * connected. Robolectric's shadow application is told to return this service instance on binding,
 * so the manager's lookup can be checked against the same object.
 */
package com.calvelix.chess.servers.freechess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.server.ServerDataCache;
import app.chess.server.ServerServiceManager;
import chess.TimeControl;
import freechess.StandInServer;
import model.Challenge;

@RunWith(RobolectricTestRunner.class)
public class ServerServiceManagerTest {
    /**
     * Key under which the cache groups FreeChessServer's challenges, as both the polling loop and
     * the restored lookup use it.
     */
    private static final String NAME = FreeChessServer.class.getName();

    @Test
    public void serverIsBoundAndItsChallengesCachedAcrossARestore() throws Exception {
        // The port actually used is read back with getPort once the server has started, so nothing
        // below depends on the 0 passed here.
        StandInServer standIn = new StandInServer(0, Collections.emptyMap());
        standIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Prefs.putString(app, StringIds.serverHost, "127.0.0.1");
        Prefs.putString(app, StringIds.serverPort, Integer.toString(standIn.getPort()));
        FreeChessServer service = Robolectric.buildService(FreeChessServer.class).create().get();
        // Makes bindService for the FreeChessServer component deliver this instance's binder to
        // the caller's connection, so no second service object is made.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeChessServer.class), service.onBind(new Intent()));

        ServerServiceManager manager = new ServerServiceManager();
        ServerDataCache cache = new ServerDataCache(manager);
        cache.restoreState(app, null);
        // Runs whatever the restore posted to the main looper, such as binding callbacks, before
        // the manager is asked for the server.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, manager.findServerByClass(FreeChessServer.class));
        cache.bindServices(app);

        assertTrue(service.connect());
        assertTrue(service.guestLogin());
        RawConnection other = RawConnection.guest(standIn.getPort());
        // The last assertion expects this 5-minute, no-increment request to be recorded as
        // TimeControl.BLITZ.
        other.send("match " + service.getUsername() + " unrated 5 0");

        // The challenge arrives over the network on another thread, so this polls for up to 10 s,
        // idling the main looper every 20 ms. If the deadline passes, the loop just ends and the
        // assertions on the restored cache fail.
        long end = System.currentTimeMillis() + 10000;
        while (cache.getChallengesByServer().getOrDefault(NAME, Collections.emptyList()).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bundle state = new Bundle();
        state.putBundle("chessServerCache", cache.saveState());
        // Closing both ends before restoring means the restored challenge can only come from the
        // saved Bundle.
        service.disconnect();
        standIn.close();

        // A new manager with nothing bound, so the cache's contents come from the state alone.
        ServerDataCache restored = new ServerDataCache(new ServerServiceManager());
        restored.restoreState(app, state);
        List<Challenge> challenges = restored.getChallengesByServer().get(NAME);
        assertEquals(1, challenges.size());
        assertEquals(service.getUsername(), challenges.get(0).getChallenged());
        assertEquals(TimeControl.BLITZ, challenges.get(0).getTimeControl());
    }
}
