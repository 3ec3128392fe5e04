/*
 * Checks how ColorSchemePreference keeps the chosen board scheme as one string under
 * StringIds.COLOR_SCHEME. The string holds a scheme id, then the light and dark hex colours of
 * each custom pair. The tests cover how that string is read back, how unreadable values are
 * handled, and how edits in the dialog are written.
 */
package com.calvelix.chess.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;
import colors.ColorScheme;

/**
 * Colour schemes are saved under the board-colours preference and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorSchemePreferenceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final int key = StringIds.COLOR_SCHEME;

	@Test
	public void presetSavedAndReadBack() {
		// With nothing stored yet, the selected scheme is the one with id DEFAULT.
		assertEquals("DEFAULT", ColorSchemePreference.getSelectedScheme(context, key).getId());

		// Index 1 of the list is expected to be GRAY; its light colour has more red than its dark
		// one.
		ColorScheme gray = ColorSchemePreference.getSchemes(context, key).get(1);
		ColorSchemePreference.saveSelectedScheme(context, key, gray);
		ColorScheme read = ColorSchemePreference.getSelectedScheme(context, key);
		assertEquals("GRAY", read.getId());
		assertEquals(gray.getLightColor(), read.getLightColor());
		assertEquals(gray.getDarkColor(), read.getDarkColor());
		assertTrue(Color.red(read.getLightColor()) > Color.red(read.getDarkColor()));
	}

	@Test
	public void customPairsKeptWhenTheSelectionChanges() {
		// The value holds two custom pairs, #aabbcc/#112233 and #ddeeff/#445566, and the id
		// CUSTOM_2 selects the second pair.
		Prefs.putString(context, key, "CUSTOM_2,#aabbcc,#112233,#ddeeff,#445566");
		List<ColorScheme> schemes = ColorSchemePreference.getSchemes(context, key);
		// Ten schemes are listed with the custom ones included. Six-digit colours come back with
		// full alpha, so #ddeeff reads as 0xFFDDEEFF.
		assertEquals(10, schemes.size());
		ColorScheme selected = ColorSchemePreference.getSelectedScheme(context, key);
		assertEquals("CUSTOM_2", selected.getId());
		assertEquals(0xFFDDEEFF, selected.getLightColor());
		assertEquals(0xFF445566, selected.getDarkColor());

		// Choosing index 8, CUSTOM_1, rewrites only the leading id and keeps both pairs, so the
		// light colour becomes the first pair's #aabbcc.
		ColorSchemePreference.saveSelectedScheme(context, key, schemes.get(8));
		assertEquals("CUSTOM_1,#aabbcc,#112233,#ddeeff,#445566", Prefs.getString(context, key, null));
		assertEquals(0xFFAABBCC, ColorSchemePreference.getSelectedScheme(context, key).getLightColor());
	}

	@Test
	public void unreadableValuesFallBackToTheDefault() {
		// Each value fails in one way: an id past the two stored pairs, a non-number after
		// CUSTOM_, a bad hex colour, or an unknown id.
		for (String value : new String[]{"CUSTOM_3,#aabbcc,#112233", "CUSTOM_x,#aabbcc,#112233", "CUSTOM_1,#zz,#112233", "NOPE"}) {
			Prefs.putString(context, key, value);
			assertEquals(value, "DEFAULT", ColorSchemePreference.getSelectedScheme(context, key).getId());
		}
	}

	@Test
	public void dialogEditsChangeOnlyTheShownSide() {
		String[] stored = {"CUSTOM_1,#aabbcc,#112233"};
		// Persistence goes to the one-element array instead of shared preferences, so the test can
		// read what onDialogClosed writes.
		ColorSchemePreference preference = new ColorSchemePreference(context, Robolectric.buildAttributeSet().build()) {
			@Override
			protected String getPersistedString(String defaultReturnValue) {
				return stored[0];
			}

			@Override
			protected boolean persistString(String value) {
				stored[0] = value;
				return true;
			}
		};
		// DialogPreference keeps its builder in the private field mBuilder, which is set when the
		// dialog is shown; building the view directly needs one set by hand.
		ReflectionHelpers.setField(DialogPreference.class, preference, "mBuilder", new AlertDialog.Builder(context));
		View view = preference.onCreateDialogView();
		preference.onBindDialogView(view);
		// A 360 by 640 layout gives the selectors real sizes, so touch positions map to hues and
		// shades.
		view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 360, 640);

		// The hue bar released at a third (120 degrees) turns the dark side green.
		View hue = view.findViewById(ViewIds.colorHueSelector);
		// The dark colour #112233 keeps its saturation and value at hue 120: its largest channel,
		// 0x33, moves to green, and 0x11 goes to red and blue, giving #113311.
		hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, hue.getWidth() / 3f, 1, 0));
		// A tap on the light side leaves the dark side as it is.
		view.findViewById(ViewIds.colorToggle).performClick();
		View field = view.findViewById(ViewIds.colorSaturationValueSelector);
		// A press and release at the field's top-left corner turns the light side to #ffffff, as
		// the assertion below shows.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		preference.onDialogClosed(true);
		assertEquals("CUSTOM_1,#ffffff,#113311", stored[0]);
	}
}
