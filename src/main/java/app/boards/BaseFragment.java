/*
 * Gives fragments a shared way to show message dialogs, toasts and a single progress dialog, and
 * to report screen views. The protected helpers post the display work to handler, so the private
 * methods that touch dialogs and toasts run on handler's looper and check isAdded again there.
 * Analytics comes from onAttach, and each onResume tracks the screen under the subclass's
 * getScreenName. onDestroy dismisses any progress dialog left open.
 */
package app.boards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.chess.AnalyticsTracker;
import app.chess.AppSettings;
import app.chess.DrawableIds;
import app.chess.LocalizedException;
import app.chess.StringIds;

import app.chess.main.BaseChessActivity;

import app.chess.server.ServerErrorException;

/**
 * handler and services exist only from onCreate on, and the posting helpers need handler. services and
 * analytics are nulled in onDestroy, so subclasses must use them before calling super.onDestroy.
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getSimpleName();
    protected Handler handler;
    /**
     * Holds the one progress dialog that can be open; showProgressDialog creates it or changes its
     * message, and hideProgress and onDestroy dismiss it and set it back to null so the next show
     * creates a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null when the host activity is not a BaseChessActivity, since onCreate only assigns it
     * in that case.
     */
    protected AppSettings services;
    protected AnalyticsTracker analytics;

    /**
     * Matches DialogInterface.OnClickListener so it can be the neutral button's listener; the
     * button id is ignored and the dialog just closes.
     */
    private static void dismissDialog(DialogInterface dialog, int button) {
        dialog.dismiss();
    }

    //Thread safe
    protected void hideProgressLater() {
        handler.post(this::hideProgress);
    }

    /**
     * The string is resolved right away on the calling thread, so the fragment must still be added
     * and have an activity; otherwise nothing is shown.
     */
    protected void showMessageRes(int resId) {
        if (isAdded()) {
            Activity activity = getActivity();
            if (activity != null) {
                showMessageLater(activity.getString(resId));
            }
        }
    }

    protected void showMessageLater(final String message) {
        handler.post(() -> showMessageDialog(message));
    }
    protected void showProgressLater(final String message) {
        handler.post(() -> showProgressDialog(message));
    }
    protected BaseChessActivity getChessActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof  BaseChessActivity) {
            return (BaseChessActivity) activity;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // new Handler() binds to the looper of the thread running onCreate, and all *Later and showToast
        // work is posted there.
        handler = new Handler();
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseChessActivity) {
            services = ((BaseChessActivity) activity).getChessController();
        }
    }

    protected abstract String getScreenName();

    protected void trackScreen() {
        // analytics is only set from onAttach until onDestroy, so this must be called within that
        // span.
        analytics.trackScreen(getScreenName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        services = null;
        // Dismissing here keeps a progress dialog from staying on screen after the fragment is
        // gone, including one that hideProgress skipped because the fragment was no longer added.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        analytics = null;
    }

    protected void showErrorMessage(final LocalizedException error) {
        if (!isAdded()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            showMessageLater(error.describe(activity));
        }
    }

    protected void showException(final Exception error) {
        if (!isAdded()) {
            return;
        }
        // Example: an IOException with message timeout gives the error prefix string followed by
        // IOException. timeout; a null message is printed as null by String.format.
        showMessageLater(String.format("%s %s. %s", getString(StringIds.ERROR_PREFIX), error.getClass().getSimpleName(), error.getMessage()));
    }
    private void hideProgress() {
        // When not added the dialog is left alone, and onDestroy dismisses it instead.
        if (isAdded()) {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    protected void showServerError(ServerErrorException error) {
        if (!isAdded()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            showMessageLater(error.localize(activity));
        }
    }

    private void showMessageDialog(String message) {
        Activity host = getActivity();
        if (host != null) {
            // Not cancelable, so the dialog closes only through its OK button, which calls
            // dismissDialog.
            new AlertDialog.Builder(host)
                    .setTitle(host.getString(StringIds.APP_TITLE))
                    .setIcon(DrawableIds.ALERT_ICON)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNeutralButton(StringIds.OK, BaseFragment::dismissDialog)
                    .create()
                    .show();
        }
    }

    private void showProgressDialog(String message) {
        if (!isAdded()) {
            return;
        }
        // Reusing the open dialog means repeated calls update one indeterminate, untitled dialog
        // instead of stacking new ones.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), "", message, true);
        } else {
            progressDialog.setMessage(message);
        }
    }

    private void showToastNow(final String message, final int duration) {
        if (!isAdded()) {
            return;
        }
        Activity activity = getActivity();
        if ((activity != null) && (activity.getApplicationContext() != null)) {
            // The application context is used so the toast is not tied to the activity's window.
            Toast.makeText(activity.getApplicationContext(), message, duration).show();
        }
    }

    protected void showShortToastRes(int resId) {
        if (!isAdded()) {
            return;
        }
        showShortToast(getString(resId));
    }

    protected void showShortToast(String message) {
        if (!isAdded()) {
            return;
        }
        showToast(message, Toast.LENGTH_LONG);
    }

    //Thread-safe
    protected void showToast(final String message, final int duration) {
        // The isAdded check happens later, in showToastNow, when the posted work runs on handler's
        // thread.
        handler.post(() -> showToastNow(message, duration));
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen();
    }

    /**
     * analytics is set here and used by trackScreen on every onResume.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        analytics = AnalyticsTracker.getInstance(activity);
    }
}
