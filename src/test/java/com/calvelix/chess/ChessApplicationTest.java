/*
 * Checks that the application installs itself as the default uncaught exception handler and
 * applies the pref_language setting to resources and the JVM default locale on each onCreate.
 */
package com.calvelix.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.preference.PreferenceManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChessApplicationTest {
    /**
     * onCreate changes the JVM-wide default locale, so the value from before the test is restored
     * afterwards.
     */
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(systemLocale);
    }

    @Test
    public void startsInThePreferredLanguageAndHandlesUncaughtErrors() {
        ChessApplication app = (ChessApplication) RuntimeEnvironment.getApplication();
        assertSame(app, Thread.getDefaultUncaughtExceptionHandler());

        // The value pt_BR splits into language pt and country BR.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_language", "pt_BR").commit();
        app.onCreate();
        assertEquals(new Locale("pt", "BR"), app.getResources().getConfiguration().locale);
        assertEquals(new Locale("pt", "BR"), Locale.getDefault());

        // A form with three parts is no locale: the current one stays.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_language", "a_b_c").commit();
        app.onCreate();
        assertEquals(new Locale("pt", "BR"), Locale.getDefault());

        // With no handler installed before it, an uncaught error ends here without a second failure.
        Thread.setDefaultUncaughtExceptionHandler(null);
        app.onCreate();
        // Only the absence of a thrown exception is checked.
        app.uncaughtException(Thread.currentThread(), new IllegalStateException("test"));
    }
}
