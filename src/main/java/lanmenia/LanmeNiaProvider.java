package lanmenia;

import android.content.Context;
import android.net.Uri;

import com.calvelix.chess.engine.NativeEndGameTableResult;

import java.util.Collection;
import java.util.List;

import chess.Board;

/**
 * One kind of endgame tablebase: its settings, its files and downloads, and probing.
 */
public interface LanmeNiaProvider {
	void initialize(Context context);

	void setConfig(Context context, LanmeNiaConfig config);

	LanmeNiaConfig getConfig();

	boolean removeDownloads(Context context, Collection<LanmeNiaFile> files);

	boolean enqueueDownloads(Context context, Collection<LanmeNiaFile> files, Uri uri, boolean isWifiRequired);

	List<LanmeNiaFile> getAvailableFiles(Context context);

	List<NativeEndGameTableResult> probeBoard(Board board);

	List<NativeEndGameTableResult> probeFen(String fen);
}
