/*
 * Fits Syzygy into the generic Tablebase base class by supplying its file rules, config file
 * names, default config and native calls. Each native call goes to EngineRegistry's Syzygy
 * functions: the table file paths are handed over at initialisation, the availability value is
 * read back as the piece limit, and positions are probed by FEN or by FEN plus a move list in SAN.
 */
package syzygy;

import android.content.Context;
import android.net.Uri;

import app.chess.EndgameType;

import chess.ChessNotation;
import chess.Move;

import com.calvelix.chess.engine.NativeEndGameTableFile;
import com.calvelix.chess.engine.NativeEndGameTableResult;

import app.engine.EngineRegistry;

import endgameconfig.SyzygyConfig;

import tablebase.Tablebase;
import tablebase.TablebaseKind;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syzygy tablebase manager; ships no files (its catalogue's paths are whole URLs), so the native
 * code finds the tables in the configured folders.
 */
public class SyzygyTablebase extends Tablebase<SyzygyConfig>
{
    /**
     * The values the default config is built with: enabled on and guiMakeMove off.
     */
    private final boolean enabled = true;
    private final boolean guiMakeMove = false;

    @Override
    public String getFolderName()
    {
        return "/hawk-chess/syzygy";
    }

    @Override
    protected TablebaseKind getTablebaseType()
    {
        return TablebaseKind.SYZYGY;
    }

    @Override
    protected void prepareStorage(Context context)
    {
    }

    @Override
    protected boolean isTablebaseFile(String fileName)
    {
        // Syzygy WDL (.rtbw) and DTZ (.rtbz) files both count, and null is never a table file.
        return fileName != null && (fileName.endsWith(".rtbw") || fileName.endsWith(".rtbz"));
    }

    @Override
    protected SyzygyConfig parseConfig(JSONObject object) throws JSONException
    {
        return new SyzygyConfig(object);
    }

    @Override
    protected String getConfigFileName()
    {
        return "syzygy_tablebases_config.json";
    }

    @Override
    protected String getFileDefinitionsFileName()
    {
        return "syzygy_tablebases_downloads.json";
    }

    @Override
    protected String getDownloadBaseUrl()
    {
        return "";
    }

    @Override
    protected SyzygyConfig createDefaultConfig(Context context)
    {
        // By default the tables are looked for in the app's private files directory.
        return new SyzygyConfig(enabled, new Uri[] { Uri.fromFile(context.getFilesDir()) }, guiMakeMove);
    }

    @Override
    protected boolean initializeTables(
        Context context,
        SyzygyConfig config,
        String[] filePaths,
        NativeEndGameTableFile[] tableFiles)
    {
        // Context and config are not passed on; the native side gets only the paths and the file
        // descriptions.
        return EngineRegistry.initializeSyzygyTable(filePaths, tableFiles);
    }

    @Override
    protected int getMaxPieceCount()
    {
        // The native availability value serves as the maximum piece count.
        return EngineRegistry.getSyzygyAvailability();
    }

    @Override
    protected NativeEndGameTableResult[] probeWdl(String fen)
    {
        return EngineRegistry.getSyzygyResultsFen(fen, "");
    }

    @Override
    protected NativeEndGameTableResult[] probeWithMoves(String fen, List<Move> moves)
    {
        // Moves are converted to a list of SAN strings before the native call.
        return EngineRegistry.getSyzygyResultsMoves(fen, "", ChessNotation.getSanList(moves));
    }

    @Override
    protected int getStateResourceId()
    {
        return EndgameType.syzygy_state;
    }

    /**
     * A name with no dot gives -2, since indexOf returns -1.
     */
    @Override
    protected int getPieceCountFromName(String fileName)
    {
        // One letter per piece and a 'v' between the sides: "KQvK.rtbw" gives 3.
        return fileName.indexOf('.') - 1;
    }
}
