/*
 * Checks the engine registry on a Robolectric application. The tests cover the built-in engine and
 * its options, a real depth-limited search, installing, editing and removing an external engine,
 * and refusing an engine that cannot start. The registry holds its state in static fields, so
 * setUp clears cachedEngines and initializes it, and tearDown shuts it down. Every test therefore
 * starts with only the built-in engine listed.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.engine.options.EngineConfig;
import app.engine.options.OptionSource;
import app.engine.options.SpinOption;
import chess.Position;
import chess.ChessNotation;
import chess.Move;

@RunWith(RobolectricTestRunner.class)
public class EngineRegistryTest {
    /**
     * The standard starting position in FEN; the search receives it together with the move e2e4.
     */
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    private Context context;

    @Before
    public void setUp() throws Exception {
        // the registry keeps its definitions in static state; each test has its own files dir
        Field cache = EngineRegistry.class.getDeclaredField("cachedEngines");
        cache.setAccessible(true);
        cache.set(null, null);
        context = RuntimeEnvironment.getApplication();
        EngineRegistry.initialize(context);
    }

    @After
    public void tearDown() {
        EngineRegistry.shutdown();
    }

    @Test
    public void initialiseListsTheBuiltInEngine() {
        // A freshly initialized registry lists exactly one engine, the built-in one.
        List<EngineConfig> engines = EngineRegistry.getEngines(context);
        assertEquals(1, engines.size());
        EngineConfig builtIn = engines.get(0);
        assertEquals("__hawk_native__", builtIn.getId());
        assertEquals(OptionSource.BUILT_IN, builtIn.getSource());
        assertTrue(builtIn.getName().startsWith("Stockfish"));
        assertEquals(builtIn, EngineRegistry.getDefaultEngine(context));
        // the native engine's difficulty is its skill level
        assertTrue(builtIn.hasSkillLevel());
        assertEquals(0, builtIn.getSkillLevelMin());
        assertEquals(20, builtIn.getSkillLevelMax());
        // the engine's empty "Debug Log File" is listed too, for its properties screen
        assertNotNull(builtIn.getStringOption("Debug Log File"));
        // An unknown id gives null rather than an exception.
        assertNull(EngineRegistry.acquireEngine(context, "unknown", "test"));
    }

    @Test
    public void builtInEngineFindsALegalBestMove() throws Exception {
        Position start = new Position(START, null, null);
        Move e4 = ChessNotation.findMove(start, "e2e4");
        Position afterE4 = new Position(start, e4, null, null);

        // The lease is taken under the built-in id checked above and is released at the end of the
        // test.
        EngineSearch lease = EngineRegistry.acquireEngine(context, "__hawk_native__", "test");
        AtomicReference<String> best = new AtomicReference<>();
        // The listener may run off the test thread, so the answer is passed back through an
        // AtomicReference.
        lease.getEngine().addListener((engine, type, message, source) -> {
            if (type == MessageType.BEST_MOVE) {
                best.set((String) message);
            }
        });
        // limited by depth alone, as a tournament's depth level searches
        SearchLimits limits = SearchLimits.newBuilder().depth(8).build();
        // The FEN plus the move list means the engine searches the position after e4, so its best
        // move must be legal for black there.
        assertTrue(lease.getEngine().startSearch(START, Collections.singletonList(e4), limits, false, false));
        long until = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds, idling the main looper each round in case the best move is
        // delivered through it.
        while (best.get() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(best.get());
        Move reply = ChessNotation.findMove(afterE4, best.get());
        // Fails with the engine's answer as the message if no move of the position after e4
        // matches it.
        assertNotNull(best.get(), reply);
        assertTrue(afterE4.getLegalMoves().contains(reply));

        EngineRegistry.releaseEngine(lease);
        assertEquals(1, EngineRegistry.getEngineLeases(context, lease.getEngineState()).size());
    }

    @Test
    public void engineOptionsAreReadAndSet() {
        // Registers an engine by a path that must run on the machine running the test; the last
        // test shows a path that does not run makes install throw. Its Hash option must report a
        // default of 16 and count as not specified.
        EngineConfig stockfish = EngineRegistry.installOpenExchangeEngine(context,
                new engine.EngineInfo("Stockfish", "stockfish", "/usr/games/stockfish", "authority", "org.example", 3, null));
        assertEquals(OptionSource.OPEN_EXCHANGE, stockfish.getSource());
        assertEquals(3, stockfish.getVersion());
        SpinOption hash = stockfish.getSpinOption("Hash");
        assertEquals(16, hash.getDefaultValue());
        assertFalse(hash.isSpecified());
        // The built-in engine plus the one just installed.
        assertEquals(2, EngineRegistry.getEngines(context).size());

        // The edit is made on a clone and reaches the registry only through updateEngine.
        // findEngineByPath then returns the stored version.
        EngineConfig edited = stockfish.clone();
        edited.getSpinOption("Hash").setValue(64);
        edited.setFriendlyName("Fish");
        assertTrue(EngineRegistry.updateEngine(context, edited));
        EngineConfig saved = EngineRegistry.findEngineByPath(context, "/usr/games/stockfish");
        assertEquals("Fish", saved.getDisplayName());
        // Spin values come back as strings, and a value that was set counts as specified.
        assertEquals("64", saved.getSpinOption("Hash").getValue());
        assertTrue(saved.getSpinOption("Hash").isSpecified());

        // Unregistering drops the edits, yet the engine is still found by path, with its name as
        // display name and Hash unset.
        assertTrue(EngineRegistry.unregisterEngine(context, saved));
        EngineConfig reset = EngineRegistry.findEngineByPath(context, "/usr/games/stockfish");
        assertEquals(reset.getName(), reset.getDisplayName());
        assertFalse(reset.getSpinOption("Hash").isSpecified());
    }

    @Test
    public void anEngineThatDoesNotRunIsNotRegistered() {
        try {
            EngineRegistry.installOpenExchangeEngine(context,
                    new engine.EngineInfo("Missing", "missing", "/nonexistent/engine", "authority", "org.example", 1, null));
            fail();
        } catch (RuntimeException expected) {
            // The message prefix identifies the install failure. The count of 1 afterwards shows
            // nothing was registered.
            assertTrue(expected.getMessage().startsWith("Unable to install Open Exchange Engine"));
        }
        assertEquals(1, EngineRegistry.getEngines(context).size());
    }
}
