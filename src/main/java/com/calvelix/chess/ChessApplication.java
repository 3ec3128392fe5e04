/*
 * Sets up the whole app at start: it turns on analytics dispatch, puts itself in front of the
 * uncaught-exception handler that was already installed, and applies the language chosen in
 * preferences to the process default locale and to resources. The chosen locale is kept in
 * appLocale so that onConfigurationChanged can apply it again whenever the system sends a new
 * configuration, which would otherwise carry the device locale. On a crash, uncaughtException
 * shuts down the engine registry and then passes the throwable on to the earlier handler.
 */
package com.calvelix.chess;

import android.content.res.Configuration;

import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.AnalyticsTracker;
import app.chess.ThreadExceptionFormatter;
import app.engine.EngineRegistry;

import android.app.Application;

import measurement.UncaughtHandler;

import java.util.Locale;

public class ChessApplication extends Application implements Thread.UncaughtExceptionHandler {
    private static final String TAG = ChessApplication.class.getSimpleName();

    /**
     * The handler that was the default before onCreate replaced it, so a crash can still reach it
     * after this object takes over.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Set only when the preferred language parses to a locale that differs from the current
     * configuration; while null, the system locale is left alone.
     */
    private Locale appLocale = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (appLocale != null) {
            // Works on a copy so the incoming newConfig is not modified; the copy gets appLocale
            // and replaces the resource configuration.
            Configuration conf = new Configuration(newConfig);
            Locale.setDefault(conf.locale = appLocale);
            getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AnalyticsTracker.getInstance(this).enableDispatch();

        // Must be read before setDefaultUncaughtExceptionHandler(this) below; in the other order
        // this object would be stored here, and uncaughtException would call itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultHandler instanceof UncaughtHandler) {
            ((UncaughtHandler) defaultHandler).setExceptionFormatter(new ThreadExceptionFormatter());
        }
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Loads the AsyncTask class early.
        try {
            // Any failure, such as the class being absent, is ignored so startup goes on.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {}

        Configuration config = getBaseContext().getResources().getConfiguration();
        // "de" becomes new Locale("de") and "pt_BR" splits into language pt and country BR. A
        // value such as "a_b_c" splits into three parts and "pt_" into one, so both leave locale
        // null and nothing changes.
        String lang = Prefs.getString(this, StringIds.pref_language, null);
        if (lang != null && !lang.equals("")) {
            Locale locale = null;
            if (lang.contains("_")) {
                String[] parts = lang.split("_");
                if(parts.length == 2) {
                    locale = new Locale(parts[0], parts[1]);
                }
            } else {
                locale = new Locale(lang);
            }
            // appLocale stays null when the preference already matches the current configuration
            // locale, so later configuration changes are not overridden.
            if (locale != null && !config.locale.equals(locale)) {
                appLocale = locale;
                Locale.setDefault(locale);
                config.locale = appLocale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            // Any exception from shutdown is swallowed so the original crash still reaches the
            // earlier handler.
            EngineRegistry.shutdown();
        } catch (Exception ignored) {}

        // No handler was installed before this one on a bare runtime.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }
}
