/*
 * Static helpers over the app's default SharedPreferences, where every key is the text of a string
 * resource whose id the caller passes. Getters fall back to the supplied default on any exception,
 * and setters commit at once and swallow failures, so neither throws. setDefaults loads the
 * defaults from AppConstants.preferencesXml, and the listener methods attach to the same
 * preferences.
 */
package app.chess;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Allows clients to read and set shared preferences.
 */
public class Prefs {
	public static int getInt(Context context, int prefId, int defaultValue) {
		try {
			// A value stored under another type makes the typed getter throw ClassCastException,
			// which lands in the catch and returns defaultValue; a missing key also gives
			// defaultValue.
			return getPrefs(context).getInt(context.getString(prefId), defaultValue);
		}
		catch (Exception ex) {
			return defaultValue;
		}
	}
	
	public static float getFloat(Context context, int prefId, float defaultValue) {
		try {
			return getPrefs(context).getFloat(context.getString(prefId), defaultValue);
		}
		catch (Exception ex) {
			return defaultValue;
		}
	}
	
	public static boolean getBoolean(Context context, int prefId, boolean defaultValue) {
		try {
			return getPrefs(context).getBoolean(context.getString(prefId), defaultValue);
		}
		catch (Exception ex) {
			return defaultValue;
		}
	}
	
	public static String getString(Context context, int prefId, String defaultValue) {
		try {
			return getPrefs(context).getString(context.getString(prefId), defaultValue);
		}
		catch (Exception ex) {
			return defaultValue;
		}
	}
	
	public static void putInt(Context context, int prefId, int value) {
		try {
			SharedPreferences.Editor ed = getPrefs(context).edit();
			ed.putInt(context.getString(prefId), value);
			// commit writes synchronously on the calling thread before returning.
			ed.commit();
		}
		catch (Exception ex) {}
	}
	
	public static void putFloat(Context context, int prefId, float value) {
		try {
			SharedPreferences.Editor ed = getPrefs(context).edit();
			ed.putFloat(context.getString(prefId), value);
			ed.commit();
		}
		catch (Exception ex) {}
	}
	
	public static void putBoolean(Context context, int prefId, boolean value) {
		try {
			SharedPreferences.Editor ed = getPrefs(context).edit();
			ed.putBoolean(context.getString(prefId), value);
			ed.commit();
		}
		catch (Exception ex) {}
	}
	
	public static void putString(Context context, int prefId, String value) {
		try {
			SharedPreferences.Editor ed = getPrefs(context).edit();			
			ed.putString(context.getString(prefId), value);
			ed.commit();
		}
		catch (Exception ex) {}
	}
	
	public static void setDefaults(Context context) {
		// With readAgain false, the XML defaults are applied only the first time, so values the
		// user has changed are kept.
		PreferenceManager.setDefaultValues(context, AppConstants.preferencesXml, false);
	}
	
	public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) { 
		getPrefs(context).registerOnSharedPreferenceChangeListener(listener); 
	}
	
	public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) { 
		// Must be given the same listener instance that was registered.
		getPrefs(context).unregisterOnSharedPreferenceChangeListener(listener); 		
	}
	
	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
