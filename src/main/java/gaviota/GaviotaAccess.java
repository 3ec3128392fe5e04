/*
 * Static pass-throughs from Gaviota tablebase callers to EngineRegistry. Tables are set up with
 * initializeTable, and positions are probed either by FEN alone or by FEN with a list of moves.
 */
package gaviota;

import app.engine.EngineRegistry;

import com.calvelix.chess.engine.NativeEndGameTableFile;
import com.calvelix.chess.engine.NativeEndGameTableResult;

/**
 * The Gaviota calls of the native engine, through EngineRegistry, which holds its lock around
 * each of them.
 */
public class GaviotaAccess
{
    public static boolean initializeTable(String[] folders, NativeEndGameTableFile[] files, int cacheBytes, int wdlFraction)
    {
        return EngineRegistry.initializeGaviotaTable(folders, files, cacheBytes, wdlFraction);
    }

    public static int getAvailability()
    {
        return EngineRegistry.getGaviotaAvailability();
    }

    public static NativeEndGameTableResult[] getResults(String variant, String fen)
    {
        // EngineRegistry takes the FEN before the variant, the reverse of this method's parameter
        // order.
        return EngineRegistry.getGaviotaResultsFen(fen, variant);
    }

    public static NativeEndGameTableResult[] getResultsWithMoves(String variant, String fen, String[] moves)
    {
        return EngineRegistry.getGaviotaResultsMoves(fen, variant, moves);
    }
}
