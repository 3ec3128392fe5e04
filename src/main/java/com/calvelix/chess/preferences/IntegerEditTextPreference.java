/*
 * Makes an EditTextPreference store its text as an int in SharedPreferences. The string getter and
 * setter convert through the int methods, so the stored key holds an integer and not the typed
 * string.
 */
package com.calvelix.chess.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntegerEditTextPreference extends EditTextPreference
{

	public IntegerEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public IntegerEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntegerEditTextPreference(Context context) {
		super(context);
	}

	@Override
	protected int getPersistedInt(int defaultReturnValue)
	{
		if (!shouldPersist()) {
			return defaultReturnValue;
		}

		int result = defaultReturnValue;
		SharedPreferences prefs =  getPreferenceManager().getSharedPreferences();
		try {
			// getInt throws when the key holds a string. The fallback then parses that string, and
			// the default is used if it is not a number.
			result = prefs.getInt(getKey(), defaultReturnValue);
		} catch (Exception ex) {
			String value = prefs.getString(getKey(), Integer.toString(defaultReturnValue));
			if (value == null) {
				result = defaultReturnValue;
			} else {
				try {
					result = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					result = defaultReturnValue;
				}
			}
		}
		return result;
	}

	@Override
	protected String getPersistedString(String defaultReturnValue)
	{
		int def = 0;

		try {
			// A null or non-numeric default becomes 0, since Integer.parseInt throws
			// NumberFormatException for both.
			def = Integer.parseInt(defaultReturnValue);
		} catch (NumberFormatException ignored) {
		}

		return Integer.toString(getPersistedInt(def));
	}

	@Override
	protected boolean persistInt(int value)
	{
		if (!shouldPersist()) {
			return false;
		}

		try {
			SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(getKey(), value);
			editor.apply();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	protected boolean persistString(String value)
	{
		boolean result = true;

		try {
			// Text that is not an integer, such as "abc", stores nothing and returns false.
			result = persistInt(Integer.parseInt(value));
		} catch (NumberFormatException ignored) {
			result = false;
		}

		return result;
	}
}
