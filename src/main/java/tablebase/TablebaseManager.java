/*
 * Routes tablebase operations to one of two shared backend instances, Gaviota or Syzygy, chosen
 * from a stored preference. Each public method reads the selection anew through selectedType and
 * delegates to the matching backend, so changing the preference redirects later calls without
 * reinitializing. init prepares both backends regardless of which is selected.
 */
package tablebase;

import android.content.Context;
import android.net.Uri;

import com.calvelix.chess.engine.NativeEndGameTableResult;

import app.chess.Prefs;
import app.chess.StringIds;

import chess.Board;
import chess.Move;

import tablebase.GaviotaTablebase;

import syzygy.SyzygyTablebase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TablebaseManager {
    /**
     * Single instances shared by every caller; getGaviota and getSyzygy return these same objects.
     */
    private static final GaviotaTablebase gaviota = new GaviotaTablebase();
    private static final SyzygyTablebase syzygy = new SyzygyTablebase();

    /**
     * Delegates to removeDownloads of the selected backend; any other kind yields true.
     */
    public static boolean checkFiles(Context ctx, Collection<TablebaseFile> files){
        switch(selectedType(ctx)) {
            case GAVIOTA:
                return gaviota.removeDownloads(ctx, files);
            case SYZYGY:
                return syzygy.removeDownloads(ctx, files);

        }
        return true;
    }

    /**
     * Passes the files, uri and override flag to enqueueDownloads of the selected backend; any
     * other kind yields false.
     */
    public static boolean registerFile(Context ctx, Collection<TablebaseFile> files, Uri uri, boolean override){
        switch(selectedType(ctx)) {
            case GAVIOTA:
                return gaviota.enqueueDownloads(ctx, files, uri, override);
            case SYZYGY:
                return syzygy.enqueueDownloads(ctx, files, uri, override);
        }
        return false;
    }

    // Falls back to Syzygy when the stored preference is not a known type.
    private static TablebaseKind selectedType(Context ctx){
        // valueOf throws for an unknown name or null, which the empty catch turns into the Syzygy
        // fallback below; the default handed to Prefs is also SYZYGY.
        try {
            return TablebaseKind.valueOf(Prefs.getString(ctx, StringIds.H6, "SYZYGY"));
        }catch (Exception e){
        }
        return TablebaseKind.SYZYGY;
    }

    /**
     * Returns the selected backend's config, or null for any other kind.
     */
    public static TablebaseConfig getInfo(Context ctx){
        switch(selectedType(ctx)) {
            case GAVIOTA:
                return gaviota.getConfig();
            case SYZYGY:
                return syzygy.getConfig();
        }
        return null;
    }

    public static List<TablebaseFile> listFiles(Context ctx){
        switch(selectedType(ctx)) {
            case GAVIOTA:
                return gaviota.loadFileStates(ctx);
            case SYZYGY:
                return syzygy.loadFileStates(ctx);
        }
        return new ArrayList<>();
    }

    public static GaviotaTablebase getGaviota(){
        return gaviota;
    }

    public static SyzygyTablebase getSyzygy(){
        return syzygy;
    }


    /**
     * Synchronized so that concurrent calls do not initialize the shared backends at the same
     * time; it initializes both, not only the selected one.
     */
    public static synchronized void init(Context ctx) {
        gaviota.initialize(ctx);
        syzygy.initialize(ctx);
    }

    /**
     * Like probeMoves, it returns a new empty list rather than null when neither backend matches
     * the selection.
     */
    public static List<NativeEndGameTableResult> probeBoard(Context ctx, Board board) {
        switch(selectedType(ctx)) {
            case GAVIOTA:
                return gaviota.probeBoard(board);
            case SYZYGY:
                return syzygy.probeBoard(board);
        }
        return new ArrayList<>();
    }

    public static List<NativeEndGameTableResult> probeMoves(Context ctx, String fen, List<Move> moves) {
        switch(selectedType(ctx)) {
            case GAVIOTA:
                return gaviota.probe(fen, moves);
            case SYZYGY:
                return syzygy.probe(fen, moves);
        }
        return new ArrayList<>();
    }


}
