/*
 * Reads and writes the selected board colour scheme through ColorSchemePreference under one
 * preference key. It also writes raw preference strings to check how stored values are parsed. A
 * stored string holds the selected id, followed by any custom pairs as light and dark hex colours.
 */
package com.calvelix.chess.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.chess.Prefs;
import app.chess.StringIds;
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
		assertEquals("DEFAULT", ColorSchemePreference.getSelectedScheme(context, key).getId());

		// Index 1 of the scheme list is the GRAY preset, as the id read back shows.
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
		Prefs.putString(context, key, "CUSTOM_2,#aabbcc,#112233,#ddeeff,#445566");
		List<ColorScheme> schemes = ColorSchemePreference.getSchemes(context, key);
		// With both custom pairs stored the list has ten schemes; index 8 is CUSTOM_1, the first
		// pair, as the save below shows.
		assertEquals(10, schemes.size());
		ColorScheme selected = ColorSchemePreference.getSelectedScheme(context, key);
		assertEquals("CUSTOM_2", selected.getId());
		// CUSTOM_2 takes the second pair, #ddeeff and #445566, with full alpha added: 0xFFDDEEFF
		// light and 0xFF445566 dark.
		assertEquals(0xFFDDEEFF, selected.getLightColor());
		assertEquals(0xFF445566, selected.getDarkColor());

		ColorSchemePreference.saveSelectedScheme(context, key, schemes.get(8));
		// Only the id at the front changes; both custom pairs are written back unchanged.
		assertEquals("CUSTOM_1,#aabbcc,#112233,#ddeeff,#445566", Prefs.getString(context, key, null));
		assertEquals(0xFFAABBCC, ColorSchemePreference.getSelectedScheme(context, key).getLightColor());
	}

	@Test
	public void unreadableValuesFallBackToTheDefault() {
		// None of these can be read: CUSTOM_3 with only one pair stored, a non-numeric custom
		// number, a malformed colour, and an unknown id.
		for (String value : new String[]{"CUSTOM_3,#aabbcc,#112233", "CUSTOM_x,#aabbcc,#112233", "CUSTOM_1,#zz,#112233", "NOPE"}) {
			Prefs.putString(context, key, value);
			// The value itself is the failure message, naming the input that did not fall back.
			assertEquals(value, "DEFAULT", ColorSchemePreference.getSelectedScheme(context, key).getId());
		}
	}
}
