/*
 * Reads and writes one float per AppMode and Orientation, under a key built from both names. It
 * can also pick the orientation from the context's current configuration.
 */
package app.display;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import app.board.Orientation;

/**
 * The board size of each screen and orientation, as a fraction of the screen width in (0, 1]
 * (1 = full width), kept in the default shared preferences.
 */
public class Preferences {
	private static String key(AppMode appMode, Orientation orientation) {
		// Uses lowercased enum names, so EDITOR with PORTRAIT gives board_factor_editor_portrait.
		// Renaming a constant leaves its stored value unread.
		return "board_factor_" + appMode.name().toLowerCase() + "_" + orientation.name().toLowerCase();
	}

	public static float getOpacity(Context context, AppMode appMode, Orientation orientation) {
		// With nothing stored the result is 1.0, full width.
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key(appMode, orientation), 1.0f);
	}

	/**
	 * The factor of the orientation the context is shown in now.
	 */
	public static float getOpacity(Context context, AppMode appMode) {
		boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Any orientation other than landscape, including undefined, reads the portrait value.
		return getOpacity(context, appMode, landscape ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
	}

	public static void setOpacity(Context context, AppMode appMode, Orientation orientation, float factor) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key(appMode, orientation), factor).apply();
	}
}
