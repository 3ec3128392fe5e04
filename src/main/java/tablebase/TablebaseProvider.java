/*
 * Declares what every tablebase kind supplies: setup from a Context, a readable and replaceable
 * TablebaseConfig, queueing and removal of downloads for batches of TablebaseFile entries, the
 * list of files on offer, and probing a position given either as a Board or as a FEN string.
 */
package tablebase;

import android.content.Context;
import android.net.Uri;

import com.calvelix.chess.engine.NativeEndGameTableResult;

import java.util.Collection;
import java.util.List;

import chess.Board;

/**
 * One kind of endgame tablebase: its settings, its files and downloads, and probing.
 */
public interface TablebaseProvider {
	void initialize(Context context);

	void setConfig(Context context, TablebaseConfig config);

	TablebaseConfig getConfig();

	boolean removeDownloads(Context context, Collection<TablebaseFile> files);

	boolean enqueueDownloads(Context context, Collection<TablebaseFile> files, Uri uri, boolean isWifiRequired);

	List<TablebaseFile> getAvailableFiles(Context context);

	List<NativeEndGameTableResult> probeBoard(Board board);

	List<NativeEndGameTableResult> probeFen(String fen);
}
