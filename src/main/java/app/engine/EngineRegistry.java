package app.engine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.calvelix.chess.engine.NativeChessEngine;
import com.calvelix.chess.engine.NativeEndGameTableFile;
import com.calvelix.chess.engine.NativeEndGameTableResult;
import com.calvelix.chess.engine.NativeUciEngine;
import com.calvelix.chess.engine.UciProcessEngine;

import app.chess.AnalyticsTracker;
import app.chess.Prefs;
import app.chess.StringIds;
import app.engine.options.EngineConfig;
import app.engine.options.OptionSource;
import chess.PieceColor;
import engine.EngineFinder;
import engine.EngineInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Central engine registry with lease-based acquisition and pooling.
 * 
 * This class keeps the engine definitions and manages a pool of idle
 * engine instances. Engines are acquired via {@link #acquireEngine(Context, String, String)}
 * and returned via {@link #releaseEngine(EngineSearch)}.
 * 
 * <p><strong>Engine Lifecycle:</strong></p>
 * <ol>
 *   <li>{@link #acquireEngine} hands out an idle or newly created engine</li>
 *   <li>{@link #releaseEngine} puts it back into the idle pool for reuse</li>
 *   <li>A periodic check destroys engines that stayed idle for too long</li>
 * </ol>
 */
public class EngineRegistry
{
    /**
     * Logging tag passed to every AnalyticsTracker.reportError call in this class.
     */
    private static final String TAG = "p";

    private static final String DEFINITIONS_FILENAME = "engine_definitions.json";

    // Path marking the engine that runs inside the native library
    private static final String NATIVE_ENGINE_PATH = "__hawk_native__";

    /**
     * One instance shared by every native adapter; created by initialize and destroyed by
     * shutdown, both while holding lock.
     */
    private static NativeChessEngine nativeEngine;

    /**
     * Keyed by EngineConfig, so lookups depend on its equals and hashCode. acquireEngine and
     * evictIdleEngines drop a key once its stack is empty.
     */
    private static final Map<EngineConfig, Stack<EngineSearch>> idleEngines = new HashMap<>();

    /**
     * Leases handed out by acquireEngine stay here until releaseEngine or shutdown.
     */
    private static final List<EngineSearch> busyEngines = new ArrayList<>();

    /**
     * Null means the next getCachedEngines reads and filters the file again; every successful save
     * resets it to null.
     */
    private static List<EngineConfig> cachedEngines;

    /**
     * Serialises every call into the native engine and is handed to each native adapter. It is
     * separate from the class monitor, so tablebase calls never wait on registry methods.
     */
    private static final Object lock = new Object();

    /**
     * Set by initialize from the calling thread's Looper and handed to native adapters.
     */
    private static Handler handler;

    /**
     * Installs an engine from a content URI.
     *
     * @param context          Android context
     * @param uri              URI pointing to the engine executable
     * @param source           source of the engine
     * @param engineVersion    version number of the engine
     * @param stripExtension   if true, an existing writable copy in internal storage is replaced
     * @return configured engine instance
     */
    public static synchronized EngineConfig installFromUri(Context context, Uri uri, OptionSource source, int engineVersion,
                                                           boolean stripExtension)
    {
        try
        {
            List<String> lastPathSegments = uri.getPathSegments();
            // The name comes from the last path segment, and splitting on "/" keeps only its final
            // part, e.g. "engines/x" becomes "x". A URI with no segments throws and is rethrown
            // below.
            String source_name = lastPathSegments.get(lastPathSegments.size() - 1);
            String[] components = source_name.split("/");
            source_name = components[components.length - 1];

            // The copy lives in the app's private files directory under that bare name, so two
            // URIs ending in the same name share one file.
            File dest = context.getFileStreamPath(source_name);
            final String dest_path = dest.getPath();
            boolean shouldCopy = true;

            // Check if a writable copy already exists
            if (dest.exists() && dest.canWrite())
            {
                if (!stripExtension)
                {
                    // Keep the existing file
                    shouldCopy = false;
                }
                else
                {
                    // Delete the existing file so it gets copied again
                    dest.delete();
                }
            }

            // shouldCopy is also passed as overwrite, so a freshly copied file is always probed
            // again even if its id is already registered.
            if (shouldCopy)
            {
                // File doesn't exist yet, isn't writable or has been deleted
                try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r"))
                {
                    // copyEngineFile closes the stream; the descriptor is then closed by
                    // try-with-resources.
                    copyEngineFile(context, new FileInputStream(pfd.getFileDescriptor()), dest_path, source_name);
                }
            }

            // Now the engine is in the filesystem, import the engine scanning it
            return installEngine(context, dest_path, dest_path, source, engineVersion, shouldCopy, false);
        }
        catch (Exception e)
        {
            // Any failure, including a failed probe inside installEngine, surfaces unchecked along
            // with the URI.
            throw new RuntimeException(String.format("Unable to copy UCI engine to internal storage. Uri: %s", uri), e);
        }
    }

    public static synchronized EngineConfig installOpenExchangeEngine(Context context, EngineInfo info)
    {
        try
        {
            // The engine stays at its own path and overwrite is false, so an engine that is
            // already registered only gets its path and version updated.
            return installEngine(context, info.getId(), info.getPath(), OptionSource.OPEN_EXCHANGE, info.getVersion(), false, false);
        }
        catch (Exception e)
        {
            throw new RuntimeException(String.format("Unable to install Open Exchange Engine: %s", e.getMessage()), e);
        }
    }

    /**
     * Installs every open-exchange engine found on the device.
     */
    private static void registerOpenExchangeEngines(Context context)
    {
        // The class monitor is reentrant, so calling the synchronized installer from initialize
        // does not block.
        try
        {
            EngineFinder engineFinder = new EngineFinder(context);
            List<EngineInfo> installedEngines = engineFinder.findEngines();
            String.format("Found %d open-exchange engines", installedEngines.size());

            for (EngineInfo installedEngine : installedEngines)
            {
                try
                {
                    // A failing engine is reported and skipped so the remaining engines still
                    // register.
                    installOpenExchangeEngine(context, installedEngine);
                }
                catch (Exception e)
                {
                    String message = String.format("Unable to register open-exchange engine: %s", installedEngine.getName());
                    AnalyticsTracker.reportError(TAG, message, e);
                }
            }
        }
        catch (Exception e)
        {
            AnalyticsTracker.reportError(TAG, "Unable to register any open-exchange engines.", e);
        }
    }

    /**
     * Compares two engines for sorting.
     * The default engine always comes first, followed by the others ordered by display name.
     *
     * @param defaultEngine the default engine configuration
     * @param engineA first engine to compare
     * @param engineB second engine to compare
     * @return negative if A comes before B, positive if B comes before A, 0 if equal
     */
    private static int compareEngines(EngineConfig defaultEngine, EngineConfig engineA, EngineConfig engineB)
    {
        if (engineA.equals(defaultEngine))
        {
            return -1;
        }
        else if (engineB.equals(defaultEngine))
        {
            return 1;
        }
        // Both names are compared with String.compareTo, so this ordering is case-sensitive.
        return engineA.getDisplayName().compareTo(engineB.getDisplayName());
    }

    /**
     * Loads engine definitions from the JSON file.
     *
     * @param context Android context
     * @return list of engine configurations
     */
    private static List<EngineConfig> loadEngineDefinitions(Context context)
    {
        final List<EngineConfig> engines = new ArrayList<>();

        try
        {
            File file = context.getFileStreamPath(DEFINITIONS_FILENAME);
            // A missing or unreadable file yields an empty list without any report.
            if (file.exists() && file.canRead())
            {
                String.format("Path: %s", file.getPath());

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(DEFINITIONS_FILENAME))))
                {
                    StringBuilder builder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        // The newlines only restore line breaks; they do not change the parsed
                        // JSON.
                        builder.append(line).append("\n");
                    }

                    String json = builder.toString();
                    JSONArray array = new JSONArray(json);

                    for (int i = 0; i < array.length(); i++)
                    {
                        // A malformed entry is reported and skipped, and the remaining entries
                        // still load.
                        try
                        {
                            EngineConfig engine = new EngineConfig(array.getJSONObject(i));
                            engines.add(engine);
                        }
                        catch (Exception e)
                        {
                            AnalyticsTracker.reportError(TAG, "Unable to load engine definition", e);
                        }
                    }

                    String.format("Loaded %d engine definitions", engines.size());
                }
            }
        }
        catch (Exception e)
        {
            // If the whole array fails to parse, the list stays empty; the error is reported, not
            // thrown.
            AnalyticsTracker.reportError(TAG, "Unable to load engine definitions", e);
        }

        return engines;
    }

    private static boolean makeExecutable(String path)
    {
        try
        {
            // Sets mode 755 through the system chmod binary. The result is true only when it exits
            // with status 0.
            Process process = Runtime.getRuntime().exec(new String[] {"/system/bin/chmod", "755", path});
            return process.waitFor() == 0;
        }
        catch (IOException | InterruptedException e)
        {
            // IO failure and interruption both surface unchecked.
            throw new RuntimeException(e);
        }
    }

    /** @noinspection unused*/
    public static synchronized void initialize(Context context)
    {
        // Handler() binds to the current thread's Looper, so this must run on a thread that has
        // one.
        handler = new Handler();

        synchronized (lock)
        {
            // The native engine is created only once; repeat calls reuse it.
            if (nativeEngine == null)
            {
                nativeEngine = new NativeChessEngine(context);
                nativeEngine.initialize();
            }
        }

        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

        // Eviction first runs 15 seconds after start and then every 15 seconds, on the scheduler
        // thread.
        idleCheckTask = scheduler.scheduleAtFixedRate(EngineRegistry::evictIdleEngines, 15, 15, TimeUnit.SECONDS);

        // Must follow native engine creation, because creating the built-in engine's instance uses
        // getNativeEngine.
        installBuiltInEngine(context);
        registerOpenExchangeEngines(context);
    }

    private static ScheduledFuture<?> idleCheckTask;

    /**
     * Synchronized on the class like acquire and release, so the pool cannot change during a scan.
     */
    private static synchronized void evictIdleEngines()
    {
        List<EngineConfig> empty = new ArrayList<>();

        for (EngineConfig engine : idleEngines.keySet())
        {
            // Expired entries are collected first and removed afterwards, because removing from a
            // Stack while iterating it throws ConcurrentModificationException.
            List<EngineSearch> expired = new ArrayList<>();
            List<EngineSearch> search = idleEngines.get(engine);

            if (search != null)
            {
                for (EngineSearch s : search)
                {
                    // An instance past the threshold can survive up to one more 15-second period
                    // before it is destroyed.
                    if (s.getElapsedSeconds() > 120)
                        expired.add(s);
                }

                for (EngineSearch s : expired)
                {
                    s.getEngine().destroy();
                    search.remove(s);
                    String.format("Idle engine destroyed: %s", s.getEngineState().getName());
                }

                // Empty keys are removed after the loop for the same reason: changing the map
                // during keySet iteration would throw.
                if (search.isEmpty())
                    empty.add(engine);
            }
        }

        for (EngineConfig engine : empty)
        {
            idleEngines.remove(engine);
        }
    }


    /**
     * Releases an engine back into the idle pool.
     * <p>The engine will be available for reuse in subsequent acquisitions.
     * If the engine is not currently leased, this method does nothing.</p>
     * 
     * @param search engine lease to release
     */
    public synchronized static void releaseEngine(EngineSearch search) {
        List<EngineSearch> leases = busyEngines;
        // An unknown or already released lease is ignored, so releasing twice does nothing.
        if (!leases.contains(search))
            return;

        EngineConfig engine = search.getEngineState();
        leases.remove(search);
        Map<EngineConfig, Stack<EngineSearch>> idle = idleEngines;
        if (!idle.containsKey(engine))
            idle.put(engine, new Stack<>());

        Stack<EngineSearch> stack = idle.get(engine);
        if (stack != null) {
            // The idle pool gets a new IDLE record around the same engine; the caller's busy lease
            // is no longer held anywhere. The stack means the most recently released instance is
            // reused first.
            stack.push(new EngineSearch(EngineStatus.IDLE, search.getEngine()));
            String.format("Engine released: %s <== %s", search.getEngine().getState().getName(), search.getName());
        }
    }

    /**
     * Clears the display name and options of a registered engine, saves the definitions
     * and passes the updated configuration to its idle and busy instances.
     *
     * @param context Android context
     * @param engine the engine configuration to reset
     * @return true if the engine was found, false otherwise
     */
    public static synchronized boolean unregisterEngine(Context context, EngineConfig engine)
    {
        // Reads the file, not the cache. The definition stays registered with its name and options
        // cleared.
        List<EngineConfig> engines = loadEngineDefinitions(context);
        EngineConfig existing = findEngineById(engines, engine.getId());

        if (existing != null)
        {
            existing.setFriendlyName(null);
            existing.resetOptions();

            // The list is saved directly here, so filtering does not save it; unavailable engines
            // are dropped from the file.
            List<EngineConfig> available = filterAvailableEngines(context, engines, false);
            saveEngineDefinitions(context, available);

            // Running and pooled instances receive the reset configuration right away through
            // setState.
            if (idleEngines.containsKey(existing))
            {
                List<EngineSearch> stack = idleEngines.get(existing);
                if (stack != null)
                {
                    for (EngineSearch search : stack)
                    {
                        Engine instance = search.getEngine();
                        instance.setState(existing);
                    }
                }
            }

            for (EngineSearch busy : busyEngines)
            {
                if (busy.getEngineState().equals(existing))
                {
                    Engine instance = busy.getEngine();
                    instance.setState(existing);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Saves engine definitions to the JSON file.
     *
     * @param context Android context
     * @param engines list of engine configurations to save
     */
    private static void saveEngineDefinitions(Context context, List<EngineConfig> engines)
    {
        try
        {
            File file = context.getFileStreamPath(DEFINITIONS_FILENAME);

            String.format("Saving %d engine definitions...", engines.size());
            String.format("Path: %s", file.getPath());

            // MODE_PRIVATE replaces any previous content of the file.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(DEFINITIONS_FILENAME, Context.MODE_PRIVATE))))
            {
                JSONArray array = new JSONArray();
                int index = 0;

                for (EngineConfig engine : engines)
                {
                    array.put(index++, engine.toJson());
                }

                // Write the array as formatted JSON.
                writer.write(array.toString(2));
            }

            // The cache is cleared only after a successful write; on failure it keeps the previous
            // list.
            cachedEngines = null;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to save engine definitions.", e);
        }
    }

    /**
     * Sets the preferred chess variant.
     *
     * @param context Android context
     * @param variant the variant to set as preferred
     */
    public static void setPreferredVariant(Context context, PieceColor variant)
    {
        // Stored by name; getPreferredVariant upper-cases it before calling fromName.
        Prefs.putString(context, StringIds.PREF_VARIANT, variant.getName());
    }

    /**
     * Updates an engine including its options.
     *
     * @param context Android context
     * @param newEngineInfo the new engine configuration
     * @return true if the engine was found and updated, false otherwise
     */
    public static synchronized boolean updateEngine(Context context, EngineConfig newEngineInfo)
    {
        // Reads the file, not the cache, and changes only the display name and options of the
        // matching entry.
        List<EngineConfig> engines = loadEngineDefinitions(context);
        EngineConfig engineInfo = findEngineById(engines, newEngineInfo.getId());

        if (engineInfo != null)
        {
            engineInfo.setFriendlyName(newEngineInfo.getDisplayName());
            engineInfo.updateOptions(newEngineInfo.getOptions());

            // Unavailable engines are dropped from the saved file as a side effect.
            List<EngineConfig> available = filterAvailableEngines(context, engines, false);
            saveEngineDefinitions(context, available);

            // Pass the updated configuration to the engine instances
            if (idleEngines.containsKey(engineInfo))
            {
                List<EngineSearch> list = idleEngines.get(engineInfo);
                if (list != null)
                {
                    for (EngineSearch lease : list)
                    {
                        Engine instance = lease.getEngine();
                        instance.setState(engineInfo);
                    }
                }
            }

            for (EngineSearch search : busyEngines)
            {
                if (search.getEngineState().equals(engineInfo))
                {
                    Engine instance = search.getEngine();
                    instance.setState(engineInfo);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Filters out engines that are no longer available on the file system.
     *
     * @param context Android context
     * @param defs list of engine definitions to check
     * @param updateRegistry if true, saves the filtered list back to disk
     * @return list of available engines
     */
    private static List<EngineConfig> filterAvailableEngines(Context context, List<EngineConfig> defs, boolean updateRegistry)
    {
        List<EngineConfig> available = new ArrayList<>();
        boolean unavailableFound = false;

        for (EngineConfig engine : defs)
        {
            // Built-in engines are always available
            if (engine.isEmbedded())
            {
                available.add(engine);
                continue;
            }

            // Only use engines that can be executed
            File exe = new File(engine.getExecutablePath());
            
            try
            {
                // The file must exist, be readable and be executable; anything else counts as
                // unavailable.
                if (exe.exists() && exe.canRead() && exe.canExecute())
                {
                    available.add(engine);
                }
                else
                {
                    unavailableFound = true;
                }
            }
            catch (Exception e)
            {
                // An exception while checking the file, such as a SecurityException, also counts
                // as unavailable.
                unavailableFound = true;
            }
        }

        if (unavailableFound)
        {
            // The file is rewritten only when asked and only when something was dropped, so a
            // routine cache load does not always write.
            if (updateRegistry)
                saveEngineDefinitions(context, available);
        }

        return available;
    }

    /**
     * Acquires an engine from the pool for exclusive use.
     * <p>If an idle engine matching the ID exists, it is reused. Otherwise a new engine
     * instance is created. The caller must release the engine when done.</p>
     * 
     * @param context Android context
     * @param engine_id unique identifier of the engine to acquire
     * @param context_name name of the lease holder, used for tracking
     * @return engine lease, or null if engine_id not found
     */
    public synchronized static EngineSearch acquireEngine(Context context, String engine_id, String context_name) {
        // The lookup uses the cached, filtered list; an unknown or unavailable id returns null.
        EngineConfig engine = findEngineById(getEngines(context), engine_id);
        if (engine != null) {
            Engine engine_instance = null;
            Map<EngineConfig, Stack<EngineSearch>> idle = idleEngines;
            if (idle.containsKey(engine)) {
                Stack<EngineSearch> stack = idle.get(engine);
                if (stack != null) {
                    if (!stack.isEmpty())
                        engine_instance = stack.pop().getEngine();

                    // Removing the emptied stack keeps the rule that idle keys have instances.
                    if (stack.isEmpty())
                        idle.remove(engine);
                }
            }

            if (engine_instance == null) {
                // Only a new instance starts logging; a pooled one already did when it was
                // created.
                engine_instance = createEngineInstance(engine);
                engine_instance.startLogging(context);
                String.format("Created new engine: %s", engine_instance.getState().getName());
            }

            // The caller must hand this exact lease to releaseEngine, because release matches it
            // against busyEngines.
            EngineSearch lease = new EngineSearch(EngineStatus.BUSY, engine_instance, context_name);
            busyEngines.add(lease);
            String.format("Engine acquired: %s ==> %s", engine_instance.getState().getName(), context_name);
            return lease;
        }

        return null;
    }

    /**
     * Copies an engine file from an input stream to internal storage.
     *
     * @param context Android context
     * @param is input stream of the engine file
     * @param destination destination path
     * @param name engine filename
     * @throws IOException if copy fails
     */
    private static void copyEngineFile(Context context, InputStream is, String destination, String name) throws IOException
    {
        try
        {
            // openFileOutput accepts only a bare file name, which is why installFromUri strips the
            // path first.
            try (FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE))
            {
                byte[] buffer = new byte[1024];
                int count;

                // Copies in 1 KiB chunks until read returns -1 at end of stream.
                while ((count = is.read(buffer)) != -1)
                {
                    fos.write(buffer, 0, count);
                }

                fos.flush();
            }
        }
        finally
        {
            // The input stream is closed even when the copy fails.
            is.close();
        }

        // A chmod failure does not abort the copy.
        if (!makeExecutable(destination))
            String.format("Unable to apply appropriate permissions to UCI engine. Internal Path: %s", destination);
    }

    /**
     * Creates an engine instance based on the engine configuration type.
     *
     * @param engine the engine configuration
     * @return an instance of the appropriate Engine subclass
     */
    private static Engine createEngineInstance(EngineConfig engine)
    {
        // The marker path selects the native adapter; every adapter shares the single native
        // engine and lock.
        if (engine.getExecutablePath().equals(NATIVE_ENGINE_PATH))
        {
            return new NativeUciEngine(engine, getNativeEngine(), lock, handler);
        }
        else
        {
            return new UciProcessEngine(engine);
        }
    }

    /**
     * Deletes an engine from the filesystem and removes it from definitions.
     * 
     * @param context Android context
     * @param engine the engine configuration to delete
     * @return true if engine was deleted successfully, false if file not found or cannot be deleted
     */
    public synchronized static boolean deleteEngine(Context context, EngineConfig engine)
    {
        // The file is deleted first, and definitions change only if that succeeds, so a missing or
        // read-only file leaves the registry untouched.
        boolean deleted = deleteEngineFile(engine.getExecutablePath());

        if (deleted)
        {
            // If the file was deleted, delete it from the registry too
            List<EngineConfig> definitions = loadEngineDefinitions(context);
            EngineConfig engineToRemove = null;

            for (EngineConfig info : definitions)
            {
                // Matches by path; if several match, the last one is removed.
                if (info.getExecutablePath().equals(engine.getExecutablePath()))
                {
                    engineToRemove = info;
                }
            }

            if (engineToRemove != null)
            {
                definitions.remove(engineToRemove);
            }

            saveEngineDefinitions(context, definitions);
        }

        return deleted;
    }

    private static boolean deleteEngineFile(String path)
    {
        File engineFile = new File(path);
        if (engineFile.exists() && engineFile.canWrite())
        {
            // True means the file existed and was writable when delete was attempted.
            engineFile.delete();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Shuts down the registry and destroys all engine instances.
     * <p>All idle and busy engines are destroyed.</p>
     */
    public synchronized static void shutdown() {
        // cancel(false) lets an eviction pass that is already running finish; both methods share
        // the class monitor, so they never interleave.
        if (idleCheckTask != null)
            idleCheckTask.cancel(false);

        // Idle and busy instances are all destroyed. Callers still holding leases afterwards have
        // their releaseEngine calls ignored, because busyEngines is then empty.
        for (EngineConfig info : idleEngines.keySet()) {
            List<EngineSearch> list = idleEngines.get(info);
            if (list != null) {
                for (EngineSearch search : list) {
                    search.getEngine().destroy();
                    String.format("Idle engine destroyed: %s", search.getEngineState().getName());
                }

                list.clear();
            }
        }

        idleEngines.clear();

        for (EngineSearch search : busyEngines) {
            search.getEngine().destroy();
            String.format("Busy engine destroyed: %s", search.getEngineState().getName());
        }

        busyEngines.clear();

        // The native engine goes last, after every adapter using it has been destroyed.
        synchronized (lock) {
            if (nativeEngine != null) {
                nativeEngine.destroy();
                nativeEngine = null;
            }
        }
    }

    // -------------------------------------------------------------------
    // Gaviota Tablebase Native JNI
    // -------------------------------------------------------------------

    /** @noinspection unused*/
    public static int getGaviotaAvailability()
    {
        // Every native call holds lock, shared with the native adapters. Before initialize or
        // after shutdown, getNativeEngine returns null and this throws NullPointerException.
        synchronized (lock)
        {
            return getNativeEngine().getGaviotaAvailability();
        }
    }

    /** @noinspection unused*/
    public static NativeEndGameTableResult[] getGaviotaResultsFen(String fen, String variant)
    {
        synchronized (lock)
        {
            return getNativeEngine().getGaviotaResultsUsingFen(fen, variant);
        }
    }

    /** @noinspection unused*/
    public static NativeEndGameTableResult[] getGaviotaResultsMoves(String initialFen, String proposedMove, String[] movesOrig)
    {
        synchronized (lock)
        {
            return getNativeEngine().getGaviotaResultsUsingMoves(initialFen, proposedMove, movesOrig);
        }
    }

    // -------------------------------------------------------------------
    // End Gaviota Tablebase Native JNI
    // -------------------------------------------------------------------

    // -------------------------------------------------------------------
    // Syzygy Tablebase Native JNI
    // -------------------------------------------------------------------

    /** @noinspection unused*/
    public static int getSyzygyAvailability()
    {
        synchronized (lock)
        {
            return getNativeEngine().getSyzygyAvailability();
        }
    }

    /** @noinspection unused*/
    public static NativeEndGameTableResult[] getSyzygyResultsFen(String fen, String variant)
    {
        synchronized (lock)
        {
            return getNativeEngine().getSyzygyResultsUsingFen(fen, variant);
        }
    }

    /** @noinspection unused*/
    public static NativeEndGameTableResult[] getSyzygyResultsMoves(String initialFen, String proposedMove, String[] movesOrig)
    {
        synchronized (lock)
        {
            return getNativeEngine().getSyzygyResultsUsingMoves(initialFen, proposedMove, movesOrig);
        }
    }

    // -------------------------------------------------------------------
    // End Syzygy Tablebase Native JNI
    // -------------------------------------------------------------------

    public static synchronized EngineConfig findEngineByPath(Context context, String path)
    {
        // Exact string match against the cached, available engines only.
        List<EngineConfig> engines = getEngines(context);

        for (EngineConfig engine : engines)
        {
            if (engine.getExecutablePath().equals(path))
            {
                return engine;
            }
        }

        return null;
    }

    /**
     * Get all available engines. The default engine comes first, followed by the others ordered by display name.
     *
     * @param context Android context
     * @return list of available engines
     */
    public static synchronized List<EngineConfig> getEngines(Context context)
    {
        // Sorts a copy, so the cache keeps file order and callers may change the result.
        List<EngineConfig> list = new ArrayList<>(getCachedEngines(context));
        EngineConfig defaultEngine = getDefaultEngine(context);

        list.sort((a, b) -> compareEngines(defaultEngine, a, b));
        return list;
    }

    private static List<EngineConfig> getCachedEngines(Context context)
    {
        // The first load may also rewrite the file, dropping engines whose files are gone.
        if (cachedEngines == null)
        {
            List<EngineConfig> defs = loadEngineDefinitions(context);

            // Filter out the engines whose files don't exist anymore
            List<EngineConfig> available = filterAvailableEngines(context, defs, true);

            cachedEngines = available;
        }

        return cachedEngines;
    }

    private static EngineConfig findEngineById(List<EngineConfig> engines, String engineId)
    {
        EngineConfig engine = null;

        for (EngineConfig s : engines)
        {
            // Returns the first match; a null engineId matches nothing, so the result is null.
            if (s.getId().equals(engineId))
            {
                engine = s;
                break;
            }
        }

        return engine;
    }

    public static NativeChessEngine getNativeEngine()
    {
        return nativeEngine;
    }

    public static PieceColor getPreferredVariant(Context context)
    {
        // With nothing stored, fromName receives "NONE".
        String variant = Prefs.getString(context, StringIds.PREF_VARIANT, "none");
        return PieceColor.fromName(variant.toUpperCase(Locale.getDefault()));
    }

    /**
     * @param context Android context
     * @return the preferred engine, else the first available one, or null if there is none
     */
    public static synchronized EngineConfig getDefaultEngine(Context context)
    {
        List<EngineConfig> engines = new ArrayList<>(getCachedEngines(context));
        // Falls back to the first cached entry, which is in file order, not sorted order, when the
        // stored id is missing or unavailable.
        String engine_id = Prefs.getString(context, StringIds.PREF_DEFAULT_ENGINE, null);
        EngineConfig engine = findEngineById(engines, engine_id);
        if (engine != null)
            return engine;

        return engines.size() > 0 ? engines.get(0) : null;
    }

    /**
     * For given engine, return its active and idle leases
     * @param engine engine for which leases are needed
     * @return leases of the engine
     */
    public static synchronized List<EngineSearch> getEngineLeases(Context context, EngineConfig engine)
    {
        // Returns busy leases first, then idle ones from the bottom of the stack to the top. The
        // list is new, but its leases are live.
        EngineConfig model = findEngineById(getEngines(context), engine.getId());
        List<EngineSearch> list = new ArrayList<>();

        if (model != null)
        {
            for (EngineSearch lease : busyEngines) {
                if (lease.getEngineState().equals(model)) {
                    list.add(lease);
                }
            }

            Map<EngineConfig, Stack<EngineSearch>> idle = idleEngines;
            if (idle.containsKey(model)) {
                Stack<EngineSearch> stack = idle.get(model);
                if (stack != null) {
                    list.addAll(stack);
                }
            }
        }

        return list;
    }

    /**
     * Initializes Gaviota endgame tablebases in the native engine.
     *
     * @return true if initialization succeeded, false otherwise
     */
    public static boolean initializeGaviotaTable(String[] directories, NativeEndGameTableFile[] files, int maxResultsCache, int initialMoveTimeMs)
    {
        // Held under lock like every other native call.
        synchronized (lock)
        {
            return getNativeEngine().initializeGaviotaTable(directories, files, maxResultsCache, initialMoveTimeMs);
        }
    }

    public static boolean initializeSyzygyTable(String[] directories, NativeEndGameTableFile[] files)
    {
        synchronized (lock)
        {
            return getNativeEngine().initializeSyzygyTable(directories, files);
        }
    }

    private static synchronized EngineConfig installBuiltInEngine(Context context)
    {
        // The marker serves as both id and path, and overwrite is false, so after the first
        // registration later starts only update path and version without probing.
        return installEngine(context, NATIVE_ENGINE_PATH, NATIVE_ENGINE_PATH, OptionSource.BUILT_IN, 1, false, true);
    }

    private static EngineConfig installEngine(Context context, String id, String path, OptionSource source, int version, boolean overwrite, boolean builtIn)
    {
        // This list is saved below, so the file is written in display order. Its elements are the
        // same objects as the cache's.
        List<EngineConfig> engines = getEngines(context);

        if (path == null)
            throw new RuntimeException("Unable to copy the engine file to internal storage");

        try
        {
            // The match is the cached object, which is also an element of engines, so the path and
            // version changes below are included in the save.
            EngineConfig engine = findEngineById(getEngines(context), id);

            if (engine != null && !overwrite)
            {
                new StringBuilder().append("Engine already installed. Name: ").append(engine.getName());

                engine.setExecutablePath(path);
                engine.setVersion(version);
                saveEngineDefinitions(context, engines);
            }
            else
            {
                // A temporary instance probes the engine and reports its configuration; it is
                // always destroyed in the finally block.
                Engine engineProcess = createEngineInstance(engine != null ? engine : new EngineConfig(id, path, builtIn));

                engineProcess.startLogging(context);

                EngineConfig installed;

                try
                {
                    try
                    {
                        // A timeout fails the install. An interruption is ignored, and the idle
                        // check that follows decides.
                        if (!engineProcess.awaitTermination(3000))
                            throw new RuntimeException(String.format("Engine failed to initialise. Path: %s", path));
                    }
                    catch (InterruptedException ignored)
                    {
                    }

                    if (!engineProcess.isIdle())
                        throw new RuntimeException(String.format("Unable to initialise engine. Path: %s", path));

                    // The configuration as reported by the running instance, not the one passed
                    // in.
                    installed = engineProcess.getState();
                    installed.setSource(source);
                    installed.setVersion(version);

                    String.format("Successfully installed new engine. Name: %s Source: %s Version: %d", installed.getName(), installed.getSource(), installed.getVersion());

                    try
                    {
                        installed.toJson().toString(2);
                    }
                    catch (JSONException e)
                    {
                        AnalyticsTracker.reportError(TAG, "Unable to convert engine definition to JSON", e);
                    }

                    // Only a new configuration object is appended; an existing one is not added
                    // twice.
                    if (installed != engine)
                        engines.add(installed);

                    saveEngineDefinitions(context, engines);
                }
                finally
                {
                    engineProcess.destroy();
                }

                engine = installed;
            }

            return engine;
        }
        catch (RuntimeException e)
        {
            String.format("Unable to execute engine...deleting internal file. Path: %s", path);

            try
            {
                deleteEngineFile(path);
            }
            catch (RuntimeException ex)
            {
                AnalyticsTracker.reportError(TAG, "Unable to remove engine...giving up!", ex);
            }

            throw e;
        }
    }
}
