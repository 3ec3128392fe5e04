package com.calvelix.chess.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.chess.DrawableIds;
import app.chess.LocalizedException;
import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.server.ServerErrorException;

/**
 * Base for activities that need deferred error dialogs, toasts and the fullscreen preference.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    private Handler handler;
    private boolean destroyed = false;

    private static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    private void showMessageDialog(String message)
    {
        // A dialog built for a destroyed activity would have no window to attach to, so late
        // messages are dropped.
        if (destroyed)
            return;

        // Not cancelable: the user must press OK to dismiss the message.
        new AlertDialog.Builder(this).setTitle(getString(StringIds.appTitle)).setIcon(DrawableIds.alertIcon)
                .setMessage(message).setCancelable(false)
                .setNeutralButton(StringIds.okLabel, BaseActivity::dismissDialog).create().show();
    }

    private void showLocalizedError(LocalizedException ex)
    {
        postErrorMessage(ex.describe(this));
    }

    protected void showToast(String message, int length)
    {
        if (hasBeenDestroyed())
            return;

        // The application context is used so the toast does not hold a reference to this activity.
        Toast toast = Toast.makeText(getApplicationContext(), message, length);
        toast.show();
    }

    protected Handler getHandler()
    {
        return handler;
    }

    /**
     * Causes the specified [runnable] to be posted to the main application thread for later
     * execution
     * @param runnable The [Runnable] block to be posted
     */
    protected void postToMain(Runnable runnable)
    {
        // The handler is created in onCreate; posting before that throws a NullPointerException.
        handler.post(runnable);
    }

    /** Reports the specified [exception] to the user */
    protected void showError(Exception exception)
    {
        // ServerErrorException is tested first so it gets the server format rather than the
        // general one.
        if (exception instanceof ServerErrorException)
        {
            ServerErrorException serverEx = (ServerErrorException)exception;
            postErrorMessage(getString(StringIds.serverErrorFormat, serverEx.localize(this)));
        }
        else if (exception instanceof LocalizedException)
        {
            LocalizedException localError = (LocalizedException)exception;
            postErrorMessage(getString(StringIds.errorFormat, localError.describe(this)));
        }
        else
            postErrorMessage(getString(StringIds.errorFormat, exception.getMessage()));
    }

    /**
     * Returns true iff the activity has been destroyed
     * 
     * @return True iff the activity has been destroyed
     */
    protected boolean hasBeenDestroyed()
    {
        return destroyed;
    }

    /**
     * Posts the specified error message to the activity for display to the user. I keep the message
     * on display until the user acknowledges having seen the message.
     * 
     * @param ex The error to be displayed
     */
    protected void postLocalizedError(LocalizedException ex)
    {
        // Display is deferred to the main thread, so the caller goes on before the dialog appears.
        postToMain(() -> showLocalizedError(ex));
    }
    
    /**
     * Posts the specified [message] to the activity for display to the user. I keep the message on
     * display until the user acknowledges having seen the message.
     *
     * @param message The message to be displayed
     */
    protected void postErrorMessage(String message)
    {
        postToMain(() -> showMessageDialog(message));
    }

    /**
     * Posts a Toast to the activity for display to the user. I allow the message to disappear
     * without user acknowledgement.
     * 
     * @param message The message to be displayed
     * @param length The minimum duration that I display the Toast for. May be one of
     *            {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
     */
    protected void postToast(String message, int length)
    {
        postToMain(() -> showToast(message, length));
    }

    protected void applyFullscreen()
    {
        Window wnd = getWindow();
        if (wnd != null)
        {
            if (Prefs.getBoolean(this, StringIds.fullscreenPref, false))
            {
                wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else
            {
                wnd.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, hence before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The handler is bound to the looper of the thread running onCreate, which is the main
        // thread.
        handler = new Handler();
        applyFullscreen();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy so that messages posted during teardown see the flag and are
        // dropped.
        destroyed = true;
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
