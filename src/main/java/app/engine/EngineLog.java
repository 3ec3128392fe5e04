/*
 * Process-wide static logger that appends timestamped engine lines to a document URI chosen by the
 * user. setLogUri saves the URI in preferences and restoreLogUri reloads it. startLogging opens a
 * buffered writer on it, log appends lines, and stopLogging flushes and closes it. All callers
 * share one writer and one started flag.
 */
package app.engine;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.chess.AnalyticsTracker;
import app.chess.Prefs;
import app.chess.StringIds;
import app.engine.options.EngineConfig;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EngineLog {
    private static final String TAG = "h";
    /**
     * SimpleDateFormat is not thread-safe; log only uses it inside the synchronized block, so
     * formatting is serialized.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private static boolean started;
    private static Uri logUri;
    private static Writer writer;

    public static Uri getLogUri() {
        return logUri;
    }

    public static boolean isLogging() {
        // True if the file log is open or the platform log level for TAG allows INFO.
        return isStarted() || isDebugEnabled();
    }

    public static boolean isStarted() {
        return started;
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static boolean log(EngineConfig state, String message) {
        if(isDebugEnabled())
            new StringBuilder().append(TAG).append("/").append(state.getExecutableFileName());
        // Returns false without writing when logging has not started, so callers can tell that
        // nothing was recorded.
        if(!started || writer == null)
            return false;

        // Locking the shared writer keeps lines from several engines from interleaving.
        synchronized(writer) {
            try {
                // Each line is the bracketed timestamp, the executable name in parentheses, then
                // the message.
                writer.write(String.format("[%s] (%s) %s\n", 
                timeFormat.format(new Date()), state.getExecutableFileName(), message));
                return true;
            } 
            catch(Exception e) {
                return false;
            }
        }
    }
    
    public static void restoreLogUri(Context context) {
        // A missing or empty preference leaves logUri as it was, possibly null.
        String path = Prefs.getString(context, StringIds.pref_engine_log_uri, null);
        if(path != null && !path.isEmpty())
            logUri = Uri.parse(path);
    }
    
    public static void setLogUri(Context context, Uri uri) {
        logUri = uri;
        // uri must be non-null, since its string form is stored in the preference.
        Prefs.putString(context, StringIds.pref_engine_log_uri, uri.toString());
    }

    public static boolean startLogging(Context context) {
         // If not already started and the URI defined.
        if(!started && logUri != null) {
            try {
                // Retrieve the output stream and direct writes through a buffered writer.
                ParcelFileDescriptor desc = context.getContentResolver().openFileDescriptor(logUri, "rwt");
                final FileOutputStream stream = new FileOutputStream(desc.getFileDescriptor());
                writer = new BufferedWriter(new OutputStreamWriter(stream));
                // started becomes true only after the writer exists; any failure is reported and
                // leaves logging off.
                started = true;
            } catch(Exception e) {
                AnalyticsTracker.reportError(TAG, "Unable to start engine logging", e);
            }
        }
        // Also returns true if logging was already running; no new writer is opened then.
        return started;
    }

    public static boolean stopLogging(Context context) {
        if(started && writer != null) {
            try {
                // Flushing pushes buffered lines to the file before close. If either call throws,
                // started stays true.
                writer.flush();
                writer.close();
                started = false;
            } catch(Exception e) {
                AnalyticsTracker.reportError(TAG, "Unable to stop engine logging", e);
            }
        }
        // Returns true when logging was never started.
        return !started;
    }
}
