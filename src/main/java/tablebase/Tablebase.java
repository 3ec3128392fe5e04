/*
 * Gathers endgame tablebase files from three sources (files in the app's internal storage, files
 * in user-chosen document-tree folders, and downloads tracked by the Android DownloadManager),
 * merges them against a bundled resource list, and passes the available ones to native tables on a
 * background thread. initialize loads or creates the config and starts that thread. initTablebases
 * then goes through getAvailableFiles, loadFileStates and syncFileDefinitions before calling
 * initializeTables. Probe methods block on lock until the current init thread sets initialized.
 * Config and download definitions persist as JSON in internal storage, and enqueueDownloads and
 * removeDownloads rewrite the definitions file.
 */
package tablebase;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.calvelix.chess.engine.NativeEndGameTableFile;
import com.calvelix.chess.engine.NativeEndGameTableResult;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chess.Board;
import chess.Move;

import fenvitra.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for one tablebase kind. The subclass must extend this directly with a concrete config type,
 * because getConfigClass reads that type argument. Files, config and download definitions live in
 * internal storage under subclass-chosen names.
 */
public abstract class Tablebase<TConfig extends TablebaseConfig>
		implements TablebaseProvider {

	/**
	 * Reset by startInitThread and set only in the finally block of initTablebases. Probes block
	 * until it is true.
	 */
	private volatile boolean initialized = false;

	/**
	 * Guards initialized and initThread and is the monitor probes wait on. Every read and write of
	 * initThread happens under it.
	 */
	private final Object lock = new Object();
	/**
	 * Held for a whole initTablebases run, so a second init thread waits until the first one
	 * finishes.
	 */
	private final Object initLock = new Object();
	/**
	 * Only the most recently started init thread may set initialized. A thread that has been
	 * replaced and finishes late therefore cannot release waiters meant for the newer run.
	 */
	private Thread initThread;
	/**
	 * Written on the init thread with the AVAILABLE files used for the last initialization.
	 */
	private List<TablebaseFile> files;
	/**
	 * Set by initialize or setConfig. Probes and findFolderFiles dereference it, so one of those
	 * must run first.
	 */
	protected TConfig config;

	/**
	 * Returns an empty list when the file is missing, unreadable or not a JSON array. An entry
	 * that fails to parse is skipped, so one bad entry does not drop the others.
	 */
	private List<TablebaseFile> loadFileDefinitions(Context context) {
		final String filename = getFileDefinitionsFileName();
		List<TablebaseFile> result = new ArrayList<>();
		try {
			File file = context.getFileStreamPath(filename);

			if (file.exists() && file.canRead()) {
				String.format("Loading %s endgame tablebase file download definitions...", getTablebaseType());
				String.format("%s Path: %s", getTablebaseType(), file.getPath());
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(context.openFileInput(filename)))) {
					StringBuilder stringBuilder = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						// The whole file is read into memory before parsing. The newline keeps
						// line breaks so multi-line JSON parses unchanged.
						stringBuilder.append(line).append("\n");
					}
					String data = stringBuilder.toString();
					JSONArray jsonArray = new JSONArray(data);

					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							// Each entry uses the JSON constructor of TablebaseFile. The per-entry
							// catch is what lets later entries still load.
							result.add(new TablebaseFile(jsonArray.getJSONObject(i)));
						} catch (Exception e) {
							String.format("Unable to load %s endgame tablebase file download definitions: %s",
									getTablebaseType(), e.getMessage());
						}
					}
					String.format("Loaded %d %s endgame tablebase file download definitions", result.size(),
							getTablebaseType());
				}
			} else {
				String.format("No %s endgame tablebase file download definitions found.", getTablebaseType());
			}
		} catch (Exception e) {
			String.format("Unable to load %s endgame tablebase file download definitions: %s", getTablebaseType(),
					e.getMessage());
		}
		return result;
	}

	/**
	 * Clearing the flag first makes probes issued after a config change wait for the new
	 * initialization, not run against the old one.
	 */
	private void startInitThread(Context context, TConfig config) {
		// The thread takes initLock before starting work. If setConfig starts a newer thread while
		// an older one runs, the newer one queues behind it.
		Thread thread = new Thread(() -> {
			synchronized (initLock) {
				this.initTablebases(context, config);
			}
		});
		// The flag is reset and the thread recorded before start(). The finally block's identity
		// check then always sees this thread, or a newer one.
		synchronized (lock) {
			initialized = false;
			initThread = thread;
		}
		thread.start();
	}

	/**
	 * Initializes the endgame tables with the available files and the configured
	 * folders, then signals the waiting threads.
	 *
	 * @param context
	 *            the activity context
	 */
	@SuppressWarnings("unchecked")
	private void initTablebases(Context context, TablebaseConfig config) {
		// Runs on its own thread. getAvailableFiles may rewrite the definitions file as a side
		// effect, through syncFileDefinitions.
		try {
			long start = System.currentTimeMillis();
			// Holds only files whose status is AVAILABLE after merging built-in, folder and
			// download state.
			files = getAvailableFiles(context);
			NativeEndGameTableFile[] nativeFiles = toNativeFiles(files);
			// Folders come from the passed config, while loadFileStates above reads this.config.
			// Both are the same object when called from initialize or setConfig.
			String[] folderPaths = StoragePaths.getPathsFromUris(context, config.getFolders());
			String.format("Initializing %s endgame tables...", getTablebaseType());
			// The unchecked cast holds because every caller passes the TConfig it was given.
			if (initializeTables(context, (TConfig) config, folderPaths, nativeFiles)) {
				String.format("Initialized %s endgame tables in %d ms", getTablebaseType(),
						System.currentTimeMillis() - start);
			} else {
				String.format("%s endgame tables failed to initialize in %d ms", getTablebaseType(),
						System.currentTimeMillis() - start);
			}
		} finally {
			// Setting the flag in finally releases the waiters even if initialization throws or
			// reports failure. Probes then go ahead against whatever state the tables are in.
			synchronized (lock) {
				// An older thread that finishes after a newer one started leaves the flag false.
				// Waiters then keep blocking until the newer run completes.
				if (Thread.currentThread() == initThread) {
					initialized = true;
					lock.notifyAll();
				}
			}
		}
	}

	/**
	 * Loads the endgame tablebase settings from a JSON file in internal storage.
	 *
	 * @param context
	 *            the application or activity context
	 * @return the endgame tablebase settings, or {@code null} if not found or
	 *         unreadable
	 */
	private TConfig loadConfig(Context context) {
		// A config file with invalid JSON, or one that parseConfig rejects, yields null.
		// initialize then falls back to createDefaultConfig.
		TConfig config = null;
		try {
			String filename = getConfigFileName();
			File file = context.getFileStreamPath(filename);
			if (file.exists() && file.canRead()) {
				String.format("Loading %s endgame tablebases config...", getTablebaseType());
				String.format("%s Path: %s", getTablebaseType(), file.getPath());
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename)))) {
					StringBuilder stringBuilder = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}
					String data = stringBuilder.toString();

					JSONObject jsonObject = new JSONObject(data);
					try {
						// Exceptions from parseConfig are caught here and leave config null. The
						// message after the try still runs.
						config = parseConfig(jsonObject);
					} catch (Exception e) {
						String.format("Unable to load %s endgame tablebases config: %s", getTablebaseType(),
								e.getMessage());
					}
					String.format("Loaded %s endgame tablebases config", getTablebaseType());
				}
			} else {
				String.format("No %s endgame tablebases config file found.", getTablebaseType());
			}
		} catch (Exception e) {
			String.format("Unable to load %s endgame tablebases config file: %s", getTablebaseType(), e.getMessage());
		}
		return config;
	}

	/**
	 * Saves the given endgame tablebase settings to a JSON file in internal
	 * storage.
	 * <p>
	 * The folder paths are stored as their string representation of the URI.
	 *
	 * @param context
	 *            the application or activity context
	 * @param config
	 *            the tablebase settings
	 */
	private void saveConfig(Context context, TConfig config) {
		// MODE_PRIVATE replaces any previous file. Failures surface as an unchecked
		// RuntimeException.
		try {
			String filename = getConfigFileName();
			File file = context.getFileStreamPath(getConfigFileName());
			String.format("Saving %s endgame tablebases config...", getTablebaseType());
			String.format("%s Path: %s", getTablebaseType(), file.getPath());
			try (BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				// toJson output is written with an indent of two spaces. A JSONException from
				// toJson ends up wrapped in the RuntimeException below.
				writer.write(config.toJson().toString(2));
			}
		} catch (Exception e) {
			throw new RuntimeException(
					String.format("Unable to save %s endgame tablebases config: %s", getTablebaseType(), e.getMessage()),
					e);
		}
	}

	// ─────────────────────────────────────────────────────────────────────────────────────
	// File
	// definitions
	// ─────────────────────────────────────────────────────────────────────────────────────

	/**
	 * Saves the given file definitions to a JSON file in internal storage.
	 *
	 * @param context
	 *            the application or activity context
	 * @param files
	 *            the file definitions
	 */
	private void saveFileDefinitions(Context context, Collection<TablebaseFile> files) {
		// Rewrites the whole definitions file. Entries not in the given collection are no longer
		// stored. An empty collection writes an empty array.
		try {
			String filename = getFileDefinitionsFileName();
			File file = context.getFileStreamPath(filename);
			String.format("Saving %d %s endgame tablebase file download definitions...", files.size(),
					getTablebaseType());
			String.format("%s Path: %s", getTablebaseType(), file.getPath());
			try (BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				JSONArray jsonArray = new JSONArray();
				int i = 0;
				for (TablebaseFile tablebaseFile : files) {
					// Index i follows the collection's iteration order. For HashMap.values from
					// enqueueDownloads that order is unspecified.
					jsonArray.put(i++, tablebaseFile.toJson());
				}
				writer.write(jsonArray.toString(2));
			}
		} catch (Exception e) {
			throw new RuntimeException(String.format("Unable to save %s endgame tablebase definitions: %s",
					getTablebaseType(), e.getMessage()), e);
		}
	}

	// ─────────────────────────────────────────────────────────────────────────────────────
	// Utility
	// ─────────────────────────────────────────────────────────────────────────────────────

	private void awaitInitialized() throws InterruptedException {
		synchronized (lock) {
			// Loop guards against spurious wakeups and against a new init cycle having cleared the
			// flag again.
			while (!initialized) {
				// wait releases lock while blocked. An interrupt leaves as InterruptedException,
				// which the public callers turn into an empty list or 0.
				lock.wait();
			}
		}
	}

	/**
	 * Enriches the given files with their current status from the download
	 * manager. A successful download resets the download id of its file.
	 *
	 * @param context
	 *            the application or activity context
	 * @param files
	 *            the files
	 */
	private void enrichWithDownloadStatus(Context context, Collection<TablebaseFile> files) {
		// Skips the query when the download service is missing or the collection is empty. Entries
		// whose download the manager no longer reports keep their current status.
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadManager != null && files.size() > 0) {
			DownloadManager.Query query = new DownloadManager.Query();
			long[] ids = new long[files.size()];
			// Keyed by download id, so entries sharing an id (including several with 0) collapse
			// to the last one. Only that entry is updated.
			Map<Long, TablebaseFile> statusesMap = new HashMap<>();
			int i = 0;
			for (TablebaseFile tablebaseFile : files) {
				// Entries that were never downloaded contribute id 0 to the filter. The
				// DownloadManager simply returns no row for an id it does not know.
				ids[i] = tablebaseFile.getDownloadId();
				statusesMap.put(tablebaseFile.getDownloadId(), tablebaseFile);
				i++;
			}
			// The cursor only has rows for the given ids. Entries with no row keep whatever status
			// they were loaded with.
			query.setFilterById(ids);
			try (Cursor c = downloadManager.query(query)) {
				if (c.moveToFirst()) {
					do {
						long id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
						int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
						int reason = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
						// Example: entries A and B both with id 5 leave only B in the map, so a
						// row for id 5 updates B and A is untouched.
						if (statusesMap.containsKey(id)) {
							TablebaseFile pdx = statusesMap.get(id);
							switch (status) {
								case DownloadManager.STATUS_PENDING:
									if (pdx != null) {
										pdx.setStatus(DownloadStatus.DOWNLOAD_PENDING);
									}
									break;
								case DownloadManager.STATUS_RUNNING:
									if (pdx != null) {
										pdx.setStatus(DownloadStatus.DOWNLOAD_RUNNING);
									}
									break;
								case DownloadManager.STATUS_PAUSED:
									if (pdx != null) {
										pdx.setStatus(DownloadStatus.DOWNLOAD_PAUSED);
									}
									break;
								case DownloadManager.STATUS_FAILED:
									if (pdx != null) {
										pdx.setStatus(DownloadStatus.DOWNLOAD_FAILED);
									}
									break;
								case DownloadManager.STATUS_SUCCESSFUL:
									// a finished download no longer needs its download id
									if (pdx != null) {
										// An id of 0 marks the entry as finished.
										// syncFileDefinitions then drops it from the stored
										// definitions. The status is left untouched here.
										pdx.setDownloadId(0);
									}
									break;
								default:
									// nothing
							}
						}
					} while (c.moveToNext());
				}
			}
			String.format("Enriched %s endgame tablebase definitions with download statuses",
					getTablebaseType());
		}
	}

	// ─────────────────────────────────────────────────────────────────────────────────────
	// File
	// Management
	// ─────────────────────────────────────────────────────────────────────────────────────

	private List<TablebaseFile> scanBuiltInFiles(Context context) {
		// Every file in the internal files directory that isTablebaseFile accepts counts as
		// built-in. Url, size and pieces stay null/0, and only the name and absolute path matter.
		List<TablebaseFile> result = new ArrayList<>();
		try {
			// File.list returns null when the directory cannot be listed, which is why the null
			// check is needed.
			String[] files = context.getFilesDir().list();
			if (files != null) {
				for (String filename : files) {
					if (isTablebaseFile(filename)) {
						// Built-in entries get their piece count of 0 here. loadFileStates builds
						// its own entries and only copies the file path from these.
						TablebaseFile pdx = new TablebaseFile(filename, null, 0, 0);
						File file = context.getFileStreamPath(filename);
						pdx.setFilePath(file.getAbsolutePath());
						result.add(pdx);
					}
				}
			}
		} catch (Exception e) {
			String.format("Unable to read %s endgame tablebase built-in files: %s",
					getTablebaseType(), e.getMessage());
		}
		return result;
	}

	// ─────────────────────────────────────────────────────────────────────────────────────
	// File
	// Scanning
	// ─────────────────────────────────────────────────────────────────────────────────────

	/**
	 * Extracts the TConfig class from the concrete subclass definition.
	 *
	 * @return the TConfig class
	 */
	@SuppressWarnings("unchecked")
	private Class<TConfig> getConfigClass() {
		// Throws ClassCastException when the direct superclass is not parameterized, for example
		// for a subclass of a concrete subclass.
		ParameterizedType superclass = (ParameterizedType) getClass().getGenericSuperclass();
		// Index 0 is the single type argument of Tablebase, that is, the concrete TConfig.
		return (Class<TConfig>) superclass.getActualTypeArguments()[0];
	}


	/**
	 * The stored file keeps only entries that still have a download id. The returned list still
	 * includes the finished ones (id 0) from this pass. Nothing is written if no entry was
	 * dropped.
	 */
	private List<TablebaseFile> syncFileDefinitions(Context context) {
		// Example: stored entries with ids 7, 9 and 3, where 9 and 3 report success. Enrichment
		// sets both to 0, the file is rewritten with only the id-7 entry, and all three are
		// returned.
		List<TablebaseFile> allDefinitions = loadFileDefinitions(context);
		enrichWithDownloadStatus(context, allDefinitions);
		List<TablebaseFile> remainingDefinitions = new ArrayList<>();
		boolean changed = false;
		for (TablebaseFile px : allDefinitions) {
			if (px.getDownloadId() != 0) {
				remainingDefinitions.add(px);
			} else {
				changed = true;
			}
		}
		if (changed) {
			saveFileDefinitions(context, remainingDefinitions);
		}
		return allDefinitions;
	}

	private List<DocumentFile> findFolderFiles(Context context) {
		List<DocumentFile> folderDocuments = new ArrayList<>();
		// Reads this.config, so a config must be set before this runs. A folder that throws is
		// logged and skipped, and the remaining folders are still scanned.
		for (Uri uri : config.getFolders()) {
			try {
				DocumentFile folder = DocumentFile.fromTreeUri(context, uri);
				if (folder != null && folder.canRead() && folder.isDirectory()) {
					for (DocumentFile file : folder.listFiles()) {
						// The test uses the document URI's path. loadFileStates later matches
						// folder documents by getName, which is the display name.
						if (isTablebaseFile(file.getUri().getPath())) {
							folderDocuments.add(file);
						}
					}
				}
			} catch (Exception e) {
				String.format("Unable to read %s endgame tablebase folder: %s", getTablebaseType(),
						e.getMessage());
			}
		}
		return folderDocuments;
	}

	/**
	 * Keeps the order of the given list.
	 */
	private NativeEndGameTableFile[] toNativeFiles(List<TablebaseFile> files) {
		List<NativeEndGameTableFile> nativeFiles = new ArrayList<>();
		for (TablebaseFile tablebaseFile : files) {
			// loadFileStates sets filePath for built-in files and uriString for folder files, so
			// each native entry normally carries one of the two locations.
			nativeFiles.add(new NativeEndGameTableFile(tablebaseFile.getName(),
					tablebaseFile.getUrl(), tablebaseFile.getSize(),
					tablebaseFile.getPieces(), tablebaseFile.getFilePath(),
					tablebaseFile.getUriString()));
		}
		return nativeFiles.toArray(new NativeEndGameTableFile[0]);
	}

	/**
	 * Returns an empty list when the tables are inactive or the wait is interrupted. Blocks the
	 * caller until initialization has finished.
	 */
	public List<NativeEndGameTableResult> probe(String fen, List<Move> moves) {
		List<NativeEndGameTableResult> result = new ArrayList<>();
		try {
			awaitInitialized();
			if (this.config.isActive()) {
				// Only runs when the config is active. An inactive config still waits for
				// initialization first, then returns the empty list.
				Collections.addAll(result, probeWithMoves(fen, moves));
			}
		} catch (InterruptedException e) {
			String.format("%s endgame table initialize interrupted.", getTablebaseType());
		}
		return result;
	}


	/**
	 * Copies a raw resource into internal storage unless the file already
	 * exists there.
	 *
	 * @param context
	 *            the application or activity context
	 * @param resourceId
	 *            the resource id
	 * @param fileName
	 *            the filename
	 */
	protected synchronized void
			installBuiltInFile(Context context, int resourceId, String fileName) {
		File file = context.getFileStreamPath(fileName);
		// Any existing file with this name is kept as is, whatever its contents.
		if (file.exists()) {
			String.format("%s endgame tablebase exists: %s", getTablebaseType(), file.getPath());
			return;
		}
		try {
			String.format("Installing built-in %s endgame tablebase: %s", getTablebaseType(), fileName);
			// Both streams close through try-with-resources even if the copy fails partway.
			try (InputStream inputStream = context.getResources().openRawResource(resourceId);
					FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				// Copies in 1024-byte chunks until end of stream.
				byte[] buf = new byte[1024];
				int len;
				while ((len = inputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, len);
				}
				outputStream.flush();
			}
		} catch (Exception e) {
			String.format("Unable to copy built-in %s endgame tablebase to internal storage. Filename: %s Path: %s Error: %s", getTablebaseType(), fileName,
					file.getPath(),	e.getMessage());
		}
	}

	/**
	 * Creates the default settings used when no stored settings are found.
	 *
	 * @param context
	 *            the application or activity context
	 * @return the default settings
	 */
	protected abstract TConfig createDefaultConfig(Context context);


	/**
	 * Returns the raw resource id of the file list, one file per line given as
	 * name, url and size.
	 *
	 * @return the raw resource id
	 */
	protected abstract int getStateResourceId();

	/**
	 * Also decides which entries of the internal files directory and of the configured folders
	 * count as tablebase files.
	 */
	protected abstract boolean isTablebaseFile(String name);

	/**
	 * Prepares the internal storage for the endgame tablebase files.
	 *
	 * @param context
	 *            the application or activity context
	 */
	protected abstract void prepareStorage(Context context);

	/**
	 * Shares the instance monitor with installBuiltInFile. prepareStorage runs before the thread
	 * starts, so the files directory is ready before scanBuiltInFiles lists it.
	 */
	@Override
	public synchronized void initialize(Context context) {
		// The config has to be assigned before the thread starts, because findFolderFiles on that
		// thread reads this.config rather than the passed config.
		prepareStorage(context);
		this.config = loadConfig(context);
		if (this.config == null) {
			this.config = createDefaultConfig(context);
		}
		startInitThread(context, this.config);
	}

	/**
	 * Parses the JSON configuration into our TablebaseConfig object.
	 *
	 * @param jsonObject
	 *            the JSON tree
	 * @return the TablebaseConfig object created from the JSON
	 * @throws JSONException
	 *             is case of invalid or missing values
	 */
	protected abstract TConfig parseConfig(JSONObject jsonObject) throws JSONException;


	@Override
	public void setConfig(Context context, TablebaseConfig initialConfig) {
		// A config of another type is ignored without error. The new init thread starts before
		// saving, so a failed save still leaves the new config in effect in memory.
		if (getConfigClass().isInstance(initialConfig)) {
			// The cast is checked at runtime by the isInstance test above.
			this.config = (TConfig) initialConfig;
			startInitThread(context, this.config);
			// A save failure throws to the caller after the new init thread is already running.
			saveConfig(context, this.config);
		}
	}

	@Override
	public boolean removeDownloads(Context context, Collection<TablebaseFile> toBeRemoved) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadManager != null) {
			// Stored definitions are saved without the removed entries before the download manager
			// is asked to remove them. Matching uses TablebaseFile.equals, which compares
			// names only.
			List<TablebaseFile> files = syncFileDefinitions(context);
			long[] toBeRemovedIds = new long[toBeRemoved.size()];
			int i = 0;
			for (TablebaseFile tablebaseFile : toBeRemoved) {
				// Ids come from the caller's objects, not from the synced copies. An entry that
				// was never downloaded contributes id 0.
				toBeRemovedIds[i] = tablebaseFile.getDownloadId();
				// List.remove drops only the first entry equal to the given one.
				files.remove(tablebaseFile);
				i++;
			}
			saveFileDefinitions(context, files);
			// Example: two entries, but the manager removes only one download, gives 1 against a
			// length of 2, so the method returns false. The definitions were already saved without
			// both.
			int removed = downloadManager.remove(toBeRemovedIds);
			// True only when the download manager removed exactly as many downloads as ids were
			// given.
			if (removed == toBeRemovedIds.length) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean enqueueDownloads(Context context, Collection<TablebaseFile> selected, Uri uri,
			boolean isWifiRequired) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadManager != null) {

			// Start from the stored definitions so they are saved again together with the new ones
			List<TablebaseFile> syncedFiles = syncFileDefinitions(context);
			// Keyed by name, so a newly enqueued file replaces a stored definition of the same
			// name.
			Map<String, TablebaseFile> toBeSaved = new HashMap<>();
			for (TablebaseFile tablebaseFile : syncedFiles) {
				// Finished entries from the sync (id 0) are kept here, so they are saved again and
				// only dropped on a later sync.
				toBeSaved.put(tablebaseFile.getName(), tablebaseFile);
			}

			for (TablebaseFile file : selected) {
				// Only selected files that are missing or whose download failed are enqueued.
				// Pending, paused, running and available files are left as they are.
				if ((file.getStatus() == DownloadStatus.NOT_AVAILABLE
						|| file.getStatus() == DownloadStatus.DOWNLOAD_FAILED) && file.isSelected()) {
					// The resource list holds a URL relative to the subclass's base URL.
					String downloadUrl = getDownloadBaseUrl() + file.getUrl();
					Uri downloadUri = Uri.parse(downloadUrl);
					DownloadManager.Request request = new DownloadManager.Request(downloadUri);
					// Without this the download manager's default network types apply.
					if (isWifiRequired) {
						request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
					}
					request.setTitle(file.getName());
					request.setDescription(String.format("Rook Studio - Downloading %s file: %s", getTablebaseType(),
							file.getName()));
					// Files go to the public Downloads directory under the subclass's folder name,
					// using the file's own name.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
							getFolderName() + File.separator + file.getName());
					String.format("Enqueue %s file download: %s", getTablebaseType(), downloadUrl);
					long downloadId = downloadManager.enqueue(request);
					// The caller's TablebaseFile is mutated with the new id. That same object is
					// what gets saved.
					file.setDownloadId(downloadId);
					toBeSaved.put(file.getName(), file);
				}
			}
			// Returns true whenever the download manager exists, even if no file qualified for
			// download.
			saveFileDefinitions(context, toBeSaved.values());
			return true;
		}
		return false;
	}

	public int getPieceCount() {
		try {
			awaitInitialized();
			// Only runs after initialization, so the native side has been set up, whether or not
			// it succeeded.
			return getMaxPieceCount();
		} catch (InterruptedException e) {
			String.format("%s endgame table initialize interrupted.", getTablebaseType());
			// Reports 0 pieces when the wait for initialization is interrupted.
			return 0;
		}
	}

	@Override
	public List<TablebaseFile> getAvailableFiles(Context context) {
		List<TablebaseFile> result = new ArrayList<>();
		// Runs on the init thread. Through syncFileDefinitions it may rewrite the definitions file
		// and query the DownloadManager.
		List<TablebaseFile> files = loadFileStates(context);
		for (TablebaseFile tablebaseFile : files) {
			// Only AVAILABLE files are handed to the native tables. Pending, running or failed
			// downloads are excluded.
			if (tablebaseFile.getStatus() == DownloadStatus.AVAILABLE) {
				result.add(tablebaseFile);
			}
		}
		return result;
	}

	@Override
	public TablebaseConfig getConfig() {
		return config;
	}

	/**
	 * Populates a List of TablebaseFile with the current combined status of
	 * built-in files, downloaded/linked files and downloads initiated by the user.
	 *
	 * @param context
	 *            the application or activity context
	 * @return a list of objects wrapping endgame files from the built-in files
	 *         and user-provided folders
	 */
	public List<TablebaseFile> loadFileStates(Context context) {
		// One entry per valid resource line, in resource order. Lines without exactly three
		// comma-separated fields are skipped. An IOException returns the entries built so far.
		List<TablebaseFile> tablebaseFiles = new ArrayList<>();
		try {
			List<TablebaseFile> builtInFiles = scanBuiltInFiles(context);
			List<DocumentFile> folderFiles = findFolderFiles(context);
			// Downloads are keyed by URL below, while built-in and folder files are keyed by name.
			List<TablebaseFile> activeDownloads = syncFileDefinitions(context);

			Map<String, TablebaseFile> installed = new HashMap<>();
			for (TablebaseFile tablebaseFile : builtInFiles) {
				installed.put(tablebaseFile.getName(), tablebaseFile);
			}
			Map<String, DocumentFile> available = new HashMap<>();
			for (DocumentFile folderDocument : folderFiles) {
				available.put(folderDocument.getName(), folderDocument);
			}
			Map<String, TablebaseFile> downloaded = new HashMap<>();
			for (TablebaseFile tablebaseFile : activeDownloads) {
				downloaded.put(tablebaseFile.getUrl(), tablebaseFile);
			}

			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.getResources().openRawResource(getStateResourceId())))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Example: the line "a,b/a,100" gives name "a", url "b/a" and size 100. A
					// non-numeric size throws NumberFormatException, which the IOException catch
					// does not handle.
					String[] values = line.split(",");
					if (values.length == 3) {
						String name = values[0];
						String url = values[1];
						long size = Long.parseLong(values[2]);
						int pieces = getPieceCountFromName(name);
						TablebaseFile pdx = new TablebaseFile(name, url, size, pieces);

						// Folder or built-in
						if (available.containsKey(name)) {
							DocumentFile folderDocument = available.get(name);
							if (folderDocument != null) {
								pdx.setStatus(DownloadStatus.AVAILABLE);
								pdx.setUriString(folderDocument.getUri().toString());
							}
						} else if (installed.containsKey(name)) {
							TablebaseFile f = installed.get(name);
							if (f != null) {
								pdx.setStatus(DownloadStatus.AVAILABLE);
								pdx.setFilePath(f.getFilePath());
							}
						} else {
							pdx.setStatus(DownloadStatus.NOT_AVAILABLE);
						}

						// Downloaded
						if (downloaded.containsKey(url)) {
							TablebaseFile p = downloaded.get(url);
							if (p != null) {
								if (p.getStatus() != null) {
									pdx.setStatus(p.getStatus());
								}
								// Copies the id even when it is 0, as it is for downloads that
								// finished during this sync.
								pdx.setDownloadId(p.getDownloadId());
							}
						}
						tablebaseFiles.add(pdx);
					}
				}
			}
		} catch (IOException e) {
			String.format("Unable to read %s endgame file state: %s", getTablebaseType(), e.getMessage());
		}
		return tablebaseFiles;
	}

	@Override
	public List<NativeEndGameTableResult> probeBoard(Board board) {
		// The board label is passed as the FEN string.
		return probeFen(board.getLabel());
	}

	@Override
	public List<NativeEndGameTableResult> probeFen(String fen) {
		List<NativeEndGameTableResult> result = new ArrayList<>();
		try {
			awaitInitialized();
			if (this.config.isActive()) {
				// Uses the WDL probe, unlike probe, which goes through probeWithMoves with the
				// move list.
				Collections.addAll(result, probeWdl(fen));
			}
		} catch (InterruptedException e) {
			String.format("%s endgame table initialize interrupted.", getTablebaseType());
		}
		return result;
	}

	/**
	 * Supplies the piece count stored on each entry built by loadFileStates.
	 */
	protected abstract int getPieceCountFromName(String fileName);

	/**
	 * Also used as the subdirectory under the public Downloads directory for enqueued files.
	 */
	public abstract String getFolderName();

	protected abstract TablebaseKind getTablebaseType();

	protected abstract String getConfigFileName();

	protected abstract String getFileDefinitionsFileName();

	protected abstract String getDownloadBaseUrl();

	/**
	 * The result only selects which message is formatted. The initialized flag is set either way.
	 */
	protected abstract boolean initializeTables(Context context, TConfig config, String[] openPaths,
			NativeEndGameTableFile[] nativeFiles);

	/**
	 * Called by getPieceCount only after initialization has finished.
	 */
	protected abstract int getMaxPieceCount();

	protected abstract NativeEndGameTableResult[] probeWdl(String fen);

	protected abstract NativeEndGameTableResult[] probeWithMoves(String fen, List<Move> moves);
}
