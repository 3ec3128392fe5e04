/*
 * Gaviota-format endgame tablebase that supplies the overrides declared by the generic Tablebase
 * base class. These overrides name the folder and the JSON files, recognise table files, install
 * built-in tables, build a default config, and open and probe tables. Storage preparation installs
 * five three-piece tables from bundled resources. Table setup and all probes go through
 * GaviotaAccess, with positions passed as FEN and move lists converted to SAN.
 */
package tablebase;

import android.content.Context;
import android.net.Uri;

import app.chess.EndgameType;

import chess.ChessNotation;
import chess.Move;

import com.calvelix.chess.engine.NativeEndGameTableFile;
import com.calvelix.chess.engine.NativeEndGameTableResult;

import tablebase.Tablebase;
import tablebase.TablebaseKind;

import gaviota.GaviotaAccess;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GaviotaTablebase extends Tablebase<GaviotaConfig>
{
    /**
     * These values are copied only into the config built by createDefaultConfig. initializeTables
     * reads cache size and fraction from whichever config it receives, not from these fields.
     */
    private final boolean enabled = true;
    private final int cacheSizeKb = 512;
    private final int wdlFraction = 96;
    private final boolean filesAsUris = true;
    private final boolean setGaviotaPath = true;

    /**
     * Each bundled name ends in .gtb.cp4, so isTablebaseFile accepts it. Each stem is three
     * letters, so getPieceCountFromName returns 3 for it.
     */
    private final String pawnEndgameFile = "kpk.gtb.cp4";
    private final String knightEndgameFile = "knk.gtb.cp4";
    private final String bishopEndgameFile = "kbk.gtb.cp4";
    private final String rookEndgameFile = "krk.gtb.cp4";
    private final String queenEndgameFile = "kqk.gtb.cp4";

    @Override
    public String getFolderName()
    {
        return "/hawk-chess/gaviota";
    }

    @Override
    protected TablebaseKind getTablebaseType()
    {
        return TablebaseKind.GAVIOTA;
    }

    @Override
    protected void prepareStorage(Context context)
    {
        installBuiltInFile(context, EndgameType.KPK, pawnEndgameFile);
        installBuiltInFile(context, EndgameType.KNK, knightEndgameFile);
        installBuiltInFile(context, EndgameType.KBK, bishopEndgameFile);
        installBuiltInFile(context, EndgameType.KRK, rookEndgameFile);
        installBuiltInFile(context, EndgameType.KQK, queenEndgameFile);
    }

    @Override
    protected boolean isTablebaseFile(String fileName)
    {
        // Matches by suffix only, so "krk.gtb.cp4" passes while "krk.gtb" and a null name do not.
        return fileName != null && fileName.endsWith(".gtb.cp4");
    }

    @Override
    protected GaviotaConfig parseConfig(JSONObject object) throws JSONException
    {
        return new GaviotaConfig(object);
    }

    @Override
    protected String getConfigFileName()
    {
        return "gaviota_tablebases_config.json";
    }

    @Override
    protected String getFileDefinitionsFileName()
    {
        return "gaviota_tablebases_downloads.json";
    }

    @Override
    protected String getDownloadBaseUrl()
    {
        return "http://www.olympuschess.com";
    }

    @Override
    protected GaviotaConfig createDefaultConfig(Context context)
    {
        // The default searches a single folder, the app's internal files directory, and takes the
        // other values from the fields above.
        return new GaviotaConfig(
            enabled,
            new Uri[] { Uri.fromFile(context.getFilesDir()) },
            cacheSizeKb,
            wdlFraction,
            filesAsUris,
            setGaviotaPath);
    }

    @Override
    protected boolean initializeTables(
        Context context,
        GaviotaConfig config,
        String[] filePaths,
        NativeEndGameTableFile[] tableFiles)
    {
        // Converts kilobytes to bytes before the native call, so the default 512 becomes 524288.
        // The fraction is passed on unchanged.
        return GaviotaAccess.initializeTable(filePaths, tableFiles, config.getCacheSizeKb() * 1024, config.getWdlFraction());
    }

    @Override
    protected int getMaxPieceCount()
    {
        // The piece limit is whatever GaviotaAccess reports; it is not computed here.
        return GaviotaAccess.getAvailability();
    }

    @Override
    protected NativeEndGameTableResult[] probeWdl(String fen)
    {
        return GaviotaAccess.getResults("", fen);
    }

    @Override
    protected NativeEndGameTableResult[] probeWithMoves(String fen, List<Move> moves)
    {
        // Moves are converted to a list of SAN strings before the native call.
        return GaviotaAccess.getResultsWithMoves("", fen, ChessNotation.getSanList(moves));
    }

    @Override
    protected int getStateResourceId()
    {
        return EndgameType.GAVIOTA_STATE;
    }

    @Override
    protected int getPieceCountFromName(String fileName)
    {
        // The index of the first dot equals the length of the name's stem, so "kqk.gtb.cp4" gives
        // 3. A name with no dot gives -1.
        return fileName.indexOf('.');
    }
}
