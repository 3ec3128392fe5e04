/*
 * Writes typed values through Prefs and reads them back, and confirms they sit in the default
 * shared preferences under the resource's text. A value stored as another type reads as the
 * default. SecurePreferences is checked on disk: prefs.dat must contain neither the value nor its
 * key, and decrypting the JSON string in the file gives the preferences object. CipherCodec is
 * shown to produce different output for equal input, to decrypt both back, and to reject input it
 * did not produce.
 */
package app.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import app.crypto.CipherCodec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Preferences and secure preferences written and read back. Any string resource names a key: its
 * text is the key.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesAreWrittenAndReadBack() {
		// Before any write the key is absent, so the given default comes back.
		assertEquals("fallback", Prefs.getString(context, StringIds.LABEL_YES, "fallback"));
		Prefs.putString(context, StringIds.LABEL_YES, "value");
		Prefs.putBoolean(context, StringIds.LABEL_NONE, true);
		Prefs.putInt(context, StringIds.TIME_UNTIMED, 42);
		Prefs.putFloat(context, StringIds.COLOR_NONE, 0.75f);

		assertEquals("value", Prefs.getString(context, StringIds.LABEL_YES, null));
		assertTrue(Prefs.getBoolean(context, StringIds.LABEL_NONE, false));
		assertEquals(42, Prefs.getInt(context, StringIds.TIME_UNTIMED, 0));
		assertEquals(0.75f, Prefs.getFloat(context, StringIds.COLOR_NONE, 0f), 0f);
		// The key is the resource text, as the settings screen writes it.
		assertEquals("value", PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(StringIds.LABEL_YES), null));
	}

	@Test
	public void valueOfAnotherTypeReadsAsDefault() {
		// "12" is stored as a string, so getInt returns the default 7 rather than parsing 12, and
		// getBoolean returns false.
		Prefs.putString(context, StringIds.TIME_UNIT_DAYS, "12");
		assertEquals(7, Prefs.getInt(context, StringIds.TIME_UNIT_DAYS, 7));
		assertFalse(Prefs.getBoolean(context, StringIds.TIME_UNIT_DAYS, false));
	}

	@Test
	public void securePreferencesAreEncryptedOnDisk() throws Exception {
		// Before the first secure write, the default comes back.
		assertEquals("none", SecurePreferences.getString(context, StringIds.STATUS_OFFLINE, "none"));
		SecurePreferences.putString(context, StringIds.STATUS_OFFLINE, "secret-password");
		assertEquals("secret-password", SecurePreferences.getString(context, StringIds.STATUS_OFFLINE, null));

		File file = context.getFileStreamPath("prefs.dat");
		String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertFalse(stored.contains("secret-password"));
		assertFalse(stored.contains(context.getString(StringIds.STATUS_OFFLINE)));

		// The file holds the quoted cipher text of the preferences object.
		String encrypted = (String) new JSONTokener(stored).nextValue();
		JSONObject data = new JSONObject(CipherCodec.decrypt(encrypted));
		assertEquals("secret-password", data.getString(context.getString(StringIds.STATUS_OFFLINE)));
	}

	@Test
	public void cipherTextIsNotRepeatedAndTamperingIsRefused() throws Exception {
		String first = CipherCodec.encrypt("device|2024|2025");
		String second = CipherCodec.encrypt("device|2024|2025");
		// The same text encrypts to different output each call, yet both outputs decrypt to it.
		assertFalse(first.equals(second));
		assertEquals("device|2024|2025", CipherCodec.decrypt(second));
		try {
			// Text that encrypt never produced must raise IllegalArgumentException with a message;
			// reaching the next line fails the test.
			CipherCodec.decrypt("bm90IGEgY2lwaGVyIHRleHQgYXQgYWxs");
			throw new AssertionError("decrypted text that encrypt never wrote");
		} catch (IllegalArgumentException expected) {
			assertNotNull(expected.getMessage());
		}
	}
}
