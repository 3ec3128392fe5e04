/*
 * Checks the callback's timing on the main looper with a 1000 ms timeout. onStarted leads to
 * onStart. A result that arrives in time reaches onResult, and no timeout follows. When the
 * deadline passes first, onTimeout runs once and a late result is dropped. The anonymous subclass
 * logs each hook in order, so each test compares the whole sequence.
 */
package app.chess.server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameListCallbackTest {
    private final List<String> calls = new ArrayList<>();

    private GameListCallback<String> callback() {
        return new GameListCallback<String>(new Handler(Looper.getMainLooper()), 1000) {
            @Override
            protected void onStart(ChessServer server) {
                calls.add("start");
            }

            @Override
            protected void onResult(ChessServer server, String result) {
                calls.add(result);
            }

            @Override
            protected void onTimeout(ChessServer server) {
                calls.add("timeout");
            }
        };
    }

    @Test
    public void resultIsPostedAndEndsTheRequest() {
        GameListCallback<String> callback = callback();
        callback.onStarted(null);
        callback.onCompleted(null, "list");
        // Idling two seconds runs past the 1000 ms deadline, so a timeout still pending would
        // appear as a third entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("start", "list"), calls);
    }

    @Test
    public void timeoutFiresOnceAndDropsTheLateResult() {
        GameListCallback<String> callback = callback();
        callback.onStarted(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        callback.onCompleted(null, "late");
        // idle runs whatever the late onCompleted posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "timeout"), calls);
    }
}
