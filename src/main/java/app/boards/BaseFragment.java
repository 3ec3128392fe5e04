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
 * handler and services exist only from B0 on, and the posting helpers need handler. services and
 * analytics are nulled in G0, so subclasses must use them before calling super.G0.
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getSimpleName();
    protected Handler handler;
    private ProgressDialog progressDialog;
    protected AppSettings services;
    protected AnalyticsTracker analytics;

    /**
     * Matches DialogInterface.OnClickListener so it can serve as a button listener through a
     * method reference.
     */
    private static void dismissDialog(DialogInterface dialog, int button) {
        dialog.dismiss();
    }

    //Thread safe
    protected void hideProgressLater() {
        handler.post(this::hideProgress);
    }

    protected void showMessageRes(int resId) {
        if (l0()) {
            Activity activity = w();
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
        FragmentActivity activity = w();
        if (activity instanceof  BaseChessActivity) {
            return (BaseChessActivity) activity;
        }
        return null;
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        super.B0(savedInstanceState);
        // new Handler() binds to the looper of the thread running B0, and all *Later and showToast
        // work is posted there.
        handler = new Handler();
        FragmentActivity activity = w();
        if (activity instanceof BaseChessActivity) {
            services = ((BaseChessActivity) activity).getChessController();
        }
    }

    protected abstract String getScreenName();

    protected void trackScreen() {
        analytics.trackScreen(getScreenName());
    }

    /**
     * Dismissing here keeps the progress dialog from outliving the fragment.
     */
    @Override
    public void G0() {
        super.G0();
        services = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        analytics = null;
    }

    protected void showErrorMessage(final LocalizedException error) {
        if (!l0()) {
            return;
        }
        FragmentActivity activity = w();
        if (activity != null) {
            showMessageLater(error.describe(activity));
        }
    }

    /**
     * Message shape: for an IOException with message "timed out" it reads "<ERROR_PREFIX text>
     * IOException. timed out". A null message prints as "null".
     */
    protected void showException(final Exception error) {
        if (!l0()) {
            return;
        }
        showMessageLater(String.format("%s %s. %s", getString(StringIds.ERROR_PREFIX), error.getClass().getSimpleName(), error.getMessage()));
    }
    /**
     * Clearing the reference makes the next showProgressDialog create a new dialog rather than
     * update a dismissed one.
     */
    private void hideProgress() {
        if (l0()) {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    protected void showServerError(ServerErrorException error) {
        if (!l0()) {
            return;
        }
        FragmentActivity activity = w();
        if (activity != null) {
            showMessageLater(error.localize(activity));
        }
    }

    /**
     * Not cancelable, so only the OK button closes it.
     */
    private void showMessageDialog(String message) {
        Activity host = w();
        if (host != null) {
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

    /**
     * At most one progress dialog exists at a time; later calls only replace its message.
     */
    private void showProgressDialog(String message) {
        if (!l0()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(w(), "", message, true);
        } else {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Uses the application context, so the toast does not hold a reference to the activity.
     */
    private void showToastNow(final String message, final int duration) {
        if (!l0()) {
            return;
        }
        Activity activity = w();
        if ((activity != null) && (activity.getApplicationContext() != null)) {
            Toast.makeText(activity.getApplicationContext(), message, duration).show();
        }
    }

    protected void showShortToastRes(int resId) {
        if (!l0()) {
            return;
        }
        showShortToast(getString(resId));
    }

    protected void showShortToast(String message) {
        if (!l0()) {
            return;
        }
        showToast(message, Toast.LENGTH_LONG);
    }

    //Thread-safe
    protected void showToast(final String message, final int duration) {
        handler.post(() -> showToastNow(message, duration));
    }

    @Override
    public void W0() {
        super.W0();
        trackScreen();
    }

    /**
     * analytics is set here and used by trackScreen on every W0.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        analytics = AnalyticsTracker.getInstance(activity);
    }
}
