/*
 * JNI bridge to the native engine library, which is loaded once in the static initializer. Most
 * methods are native and take an engine id string, so one instance can serve several engines, each
 * acquired and released by id. Native code calls back into receiveResponse with an engine id and a
 * text line, and that call fans out to every registered listener, which must filter by id itself.
 * getDetachedFileDescriptor lets native code read a content URI through a raw file descriptor.
 */
package com.calvelix.chess.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

public class NativeChessEngine {

    static {
        // Runs when the class is first initialised; if the library cannot be found, an
        // UnsatisfiedLinkError is thrown before any instance exists.
        System.loadLibrary("hawk-chess-engine");
    }

    /**
     * Guards the listener list for addListener, removeListener and the snapshot taken in
     * receiveResponse.
     */
    private final Object lock = new Object();
    private final Context context;
    private final List<ResponseListener> listeners = new ArrayList<>();

    public NativeChessEngine(Context context) {
        this.context = context;
    }

    public interface ResponseListener {
        void onReceiveResponse(String engineId, String value);
    }

    public void addListener(ResponseListener listener) {
        synchronized (this.lock) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }
    public void removeListener(ResponseListener listener) {
        synchronized (this.lock) {
            this.listeners.remove(listener);
        }
    }

    public native void initialize();
    public native void destroy();

    /**
     * Called per engine id: NativeUciEngine acquires its id in loadEngine and releases it in
     * destroy.
     */
    public native boolean acquireEngine(String engineId);
    public native boolean releaseEngine(String engineId);
    public native String getName();
    public native String getAuthor();
    public native String[] getOptions(String engineId);
    public native boolean setOption(String engineId, String name, String value);

    /**
     * Opens the URI read-only through the ContentResolver. detachFd hands ownership of the
     * descriptor to the caller, so the ParcelFileDescriptor will not close it. A null descriptor
     * or any exception, including a malformed URI or a missing file, makes the method return 0.
     */
    public int getDetachedFileDescriptor(String uriString) {
        try {
            final Uri uri = Uri.parse(uriString);
            final ContentResolver contentResolver = context.getContentResolver();
            final ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r");
            if (pfd != null) {
                return pfd.detachFd();
            }
        } catch (Exception e) {
            // ignore
        }
        return 0;
    }

    /**
     * Takes the table files as NativeEndGameTableFile descriptors alongside option strings and two
     * numeric limits.
     */
    public native boolean initializeGaviotaTable(String[] options, NativeEndGameTableFile[] files, int maximumKilobytes, int minimumMoves);
    public native int getGaviotaAvailability();
    /**
     * Queries come in two forms: a FEN plus moves played from it, or a FEN alone, each returning
     * NativeEndGameTableResult entries.
     */
    public native NativeEndGameTableResult[] getGaviotaResultsUsingMoves(String fen, String engineId, String[] moves);
    public native NativeEndGameTableResult[] getGaviotaResultsUsingFen(String fen, String engineId);

    public native boolean initializeSyzygyTable(String[] options, NativeEndGameTableFile[] files);
    public native int getSyzygyAvailability();
    public native NativeEndGameTableResult[] getSyzygyResultsUsingMoves(String fen, String engineId, String[] moves);
    public native NativeEndGameTableResult[] getSyzygyResultsUsingFen(String fen, String engineId);

    public native boolean ponderHit(String engineId);
    public native String showThreats(String boardFen);

    /**
     * Search limits are flattened into primitives for the JNI call. NativeUciEngine fills them
     * from SearchLimits in exactly this order, so changing the order here means changing that call
     * too.
     */
    public native boolean startThinkingUsingMoves(
            String engineId,
            String boardFen,
            String[] moves,
            boolean ponder,
            boolean isUnlimitedTime,
            long depth,
            long nodes,
            long moveTimeMillis,
            long timeWhiteMillis,
            long timeBlackMillis,
            long incrementWhiteMillis,
            long incrementBlackMillis,
            int skillLevel,
            boolean isOptimizationEnabled);
    public native boolean stopThinking(String engineId);

    // Used via JNI
    public void receiveResponse(String engineId, String value) {
        List<ResponseListener> listenerList;
        synchronized (this.lock) {
            // The listener copy is called outside the lock, so a listener may remove itself. Every
            // listener sees responses for every engine id.
            listenerList = new ArrayList<>(this.listeners);
        }
        for (ResponseListener listener : listenerList) {
            listener.onReceiveResponse(engineId, value);
        }
    }
}
