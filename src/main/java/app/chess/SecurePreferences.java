/*
 * Keeps string preferences in an in-memory JSON object that is stored as one encrypted, quoted
 * line in the app file prefs.dat. The public getter and setter turn a string resource id into the
 * key, then work on the cache, which getCache fills from the file on first use. Every put rewrites
 * the whole file from the cache. Failures while reading or writing are reported, not thrown, so
 * reads fall back to the default.
 */
package app.chess;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.crypto.CipherCodec;

public class SecurePreferences {
	private static final String TAG = "g0";
	
	/**
	 * Shared by all callers and guarded by the class lock; once set it is never reloaded from the
	 * file.
	 */
	private static JSONObject cache;
	
	private static synchronized JSONObject getCache(Context context) {
		if (cache == null) {
			// A missing or unreadable file gives an empty object, which the next put then writes
			// over the file.
			if ((cache = loadFromFile(context)) == null) {
				cache = new JSONObject();
			}
		}
		return cache;
	}
	
	public static synchronized String getString(Context context, int keyResourceId, String defaultValue) {
		return getStringForKey(context, context.getString(keyResourceId), defaultValue);
	}
	
	private static synchronized String getStringForKey(Context context, String key, String defaultValue) {
		try {
			JSONObject cache = getCache(context);
			
			if (cache.has(key)) return cache.getString(key);
		} catch (Exception ex) {
			AnalyticsTracker.reportError(TAG, "Unable to get secure preference: " + (key == null ? "-" : key), ex);
		}
		
		return defaultValue;
	}
	
	// The file holds a single quoted JSON string: the encrypted preferences object.
	private static JSONObject loadFromFile(Context context) {
		if (!context.getFileStreamPath("prefs.dat").exists()) return null;
		
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("prefs.dat")))) {
			// Reading only the first line is enough because saveToFile quotes the text, which
			// escapes its newlines.
			JSONTokener tokener = new JSONTokener(reader.readLine());
			String encrypted = (String)tokener.nextValue();
			
			String decrypted = CipherCodec.decrypt(encrypted);

			return new JSONObject(decrypted);
		} catch (Exception ex) {
			AnalyticsTracker.reportError(TAG, "Unable to load secure preferences", ex);
			return null;
		}
	}
	
	private static void saveToFile(Context context, JSONObject data) {
		try {
			String decrypted = data.toString(2);

			String encrypted = CipherCodec.encrypt(decrypted);
			
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("prefs.dat", Context.MODE_PRIVATE)))) {
				writer.write(JSONObject.quote(encrypted));
			}
		} catch (Exception ex) {
			AnalyticsTracker.reportError(TAG, "Unable to save secure preferences", ex);
		}
	}
	
	public static synchronized void putString(Context context, int keyResourceId, String value) {
		putStringForKey(context, context.getString(keyResourceId), value);
	}
	
	private static synchronized void putStringForKey(Context context, String key, String value) {
		try {
			JSONObject cache = getCache(context);
			
			cache.put(key, value);
			
			// If saving fails, the value stays in the cache, so reads in this process still see
			// it.
			saveToFile(context, cache);
		} catch (Exception ex) {
			AnalyticsTracker.reportError(TAG, "Unable to set secure preference: " + (key == null ? "-" : key), ex);
		}
	}
}
