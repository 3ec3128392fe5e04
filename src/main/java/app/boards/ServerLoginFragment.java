package app.boards;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.calvelix.chess.servers.freechess.FreeChessServer;

import app.chess.AnalyticsTracker;
import app.chess.LayoutIds;
import app.chess.LocalizedException;
import app.chess.MenuIds;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.main.BaseChessActivity;
import app.chess.server.ChessServer;
import app.chess.server.ServerErrorException;
import app.chess.server.ServerManager;
import app.chess.server.ServerManagerEvent;
import app.chess.server.ServerManagerListener;
import app.dialog.ConfirmActionDialogFactory;
import app.dialog.UsernameDialog;
import model.ServerError;

public class ServerLoginFragment extends BaseFragment implements ServerManagerListener, Toolbar.OnMenuItemClickListener {
    // Tag for logging
    private static final String TAG = ServerLoginFragment.class.getSimpleName();

    // The server we're logging into
    private ChessServer server;

    // Status display
    private TextView statusView;
    // Server name label
    private TextView serverNameLabel;
    // Password label
    private TextView passwordLabel;
    // User NMAE edit
    private EditText username;
    // Password field
    private EditText password;
    // Anonymous checkbox
    private CheckBox anonymousCheckbox;
    // Remember credentials checkbox
    private CheckBox rememberCheckbox;
    // Info text view
    private TextView info;
    // The injected toolbar
    private Toolbar toolbar;
    // Menu
    private MenuItem loginMenuItem;
    private MenuItem logoutMenuItem;
    private MenuItem createAccountMenuItem;
    private MenuItem updateUsernameMenu;

    private boolean viewDestroyed;

    {
        // Stays false until onDestroyView.
        viewDestroyed = false;
    }

    private void tryLogin(String username, String password, boolean guest, boolean remember) {
        if (ensureConnected()) {
            performLogin(username, password, guest, remember);
        }
    }

    /*
     * Disconnect from the server
     */
    private void disconnectServer() {
        // Disconnect errors are reported rather than rethrown. The finally hides progress,
        // including the progress shown by onLogoutClicked, and refreshes the buttons whether or
        // not disconnect succeeded.
        try {
            // Let's disconnect
            server.disconnect();
        } catch (LocalizedException ex) {
            // Report error
            showMessageLater(getString(StringIds.server_disconnect_error, server.getServerName(), ex.getMessage()));
        } finally {
            hideProgressLater();
            postUpdateButtons();
        }
    }

    /*
     * Make sure we are connected
     */
    private boolean ensureConnected() {
        // Do we need to connect?
        if (!server.isConnected()) {
            // Give feedback
            showProgressLater(getString(StringIds.server_connecting, server.getServerName()));
            // The finally hides the connecting progress on both the failure return and the success
            // path.
            try {
                // Connect to the server
                if (!server.connect()) {
                    // Report failure to connect to server
                    showMessageLater(getString(StringIds.server_connect_failed, server.getServerName()));
                    // A false result makes tryLogin skip the login entirely.
                    return false;
                }
            } finally {
                hideProgressLater();
            }
        }
        return true;
    }

    private boolean isAnonymous() {
        return anonymousCheckbox.isChecked();
    }

    private String getPassword() {
        return password.getText().toString();
    }

    private boolean isRememberChecked() {
        return rememberCheckbox.isChecked();
    }

    private String getUsername() {
        return username.getText().toString();
    }

    /*
     * Build name for tagging events based on server type
     */
    private String buildEventTag() {
        // For example "server_event//FreeChessServer", or "server_event//null" when there is no
        // server.
        return "server_event//" + (server != null ? server.getClass().getSimpleName() : "null");
    }

    /*
     * Update fields
     */
    private void refreshFields() {
        // Make sure we are ready
        if (server != null && isAdded()) {
            // Update the credentials
            username.setText(server.getSavedUsername());
            // The saved password is filled in only when remembering is on. Otherwise the field
            // keeps whatever it holds.
            if (server.isBusy()) {
                password.setText(server.getSavedPassword());
            }
            rememberCheckbox.setChecked(server.isBusy());
            // Is this FICS?
            if (server instanceof FreeChessServer) {
                // Show server info
                info.setText(Html.fromHtml(getString(StringIds.server_fics_info)));
            }
            postUpdateVisibility();
            postUpdateButtons();
        }
    }

    /*
     * Load the target server
     */
    private void loadServer() {
        // The server is looked up by the SERVER_NAME argument and may be null. With no server,
        // updateVisibility hides the credential fields.
        server = services.getConnectionManager().getServer(getArguments().getString("SERVER_NAME"));
    }

    /*
     * Handle a server event in the UI thread
     */
    private void handleServerEvent(ServerManagerEvent event) {
        // Load the server
        loadServer();
        // The server is reloaded on every event, but only attach and detach refresh the fields.
        switch (event) {
            // We've attached, or detached, from a server
            case SERVER_ATTACHED:
            case SERVER_DETACHED:
                refreshFields();
                break;
        }
    }

    /**
     * Runs on the thread started by onLogoutClicked.
     */
    private void disconnectAndRefresh() {
        disconnectServer();
        postUpdateVisibility();
    }

    private void doLogin(String username, String password, boolean guest, boolean remember) {
        tryLogin(username, password, guest, remember);
    }

    private void showInvalidUserDialog() {
        // Give feedback when invalid user
        if (getActivity() != null) {
            // Posted from the login thread, so the fragment may already be detached. The dialog's
            // confirm action does nothing.
            ConfirmActionDialogFactory.createDialog(getActivity(), ServerLoginFragment::doNothing).show();
        }
    }

    /**
     * Runs through the handler. The isAdded guard covers updates posted before the fragment was
     * attached or after it was removed.
     */
    private void updateButtons() {

        // Make sure we are ready
        if (isAdded()) {
            // Connected?
            if (server != null && server.isConnected() && server.isLoggedIn()) {
                // Update status
                statusView.setText(StringIds.server_status_logged_in);
                // Disable fields
                username.setEnabled(false);
                password.setEnabled(false);
                anonymousCheckbox.setEnabled(false);
                // Update description
                if (server.isGuest()) {
                    anonymousCheckbox.setText(StringIds.server_logged_in_guest);
                } else {
                    anonymousCheckbox.setText(getString(StringIds.server_logged_in_as, server.getUsername()));
                }
                // Update menu
                if (loginMenuItem != null)
                    loginMenuItem.setVisible(false);
                if (logoutMenuItem != null)
                    logoutMenuItem.setVisible(true);
                if (createAccountMenuItem != null)
                    createAccountMenuItem.setVisible(false);
                // Username update is offered only to an authenticated session, not to guests.
                if (updateUsernameMenu != null)
                    updateUsernameMenu.setVisible(server.isAuthenticated());
                // Update credentials
                username.setText(server.getUsername());
                anonymousCheckbox.setChecked(server.isGuest());
            } else {
                // Update status
                statusView.setText(StringIds.server_status_logged_out);
                // Enable fields
                username.setEnabled(true);
                password.setEnabled(true);
                anonymousCheckbox.setEnabled(true);
                anonymousCheckbox.setText(StringIds.server_login_guest);
                // Update menu
                if (loginMenuItem != null)
                    loginMenuItem.setVisible(true);
                if (logoutMenuItem != null)
                    logoutMenuItem.setVisible(false);
                // Account creation is shown only while logged out and observing.
                if (createAccountMenuItem != null)
                    createAccountMenuItem.setVisible(server != null && server.isObserving());
                if (updateUsernameMenu != null)
                    updateUsernameMenu.setVisible(false);
            }
        }
    }

    /**
     * viewDestroyed is never reset, so once onDestroyView has run, visibility updates already
     * posted do nothing.
     */
    private void updateVisibility() {
        // Is the view destroyed?
        if (!viewDestroyed) {
            serverNameLabel.setVisibility(server != null ? View.VISIBLE : View.GONE);
            passwordLabel.setVisibility(server != null ? View.VISIBLE : View.GONE);
            username.setVisibility(server != null ? View.VISIBLE : View.GONE);
            password.setVisibility(server != null ? View.VISIBLE : View.GONE);
            // The guest box is offered only to servers that allow guest login.
            anonymousCheckbox.setVisibility(server != null && server.canGuestLogin() ? View.VISIBLE : View.GONE);
            // The remember box is hidden once logged in or when there is no server.
            rememberCheckbox.setVisibility(server == null || server.isLoggedIn() ? View.GONE : View.VISIBLE);
        }
    }

    /*
     * Perform login thread
     */
    private void performLogin(String username, String password, boolean guest, boolean remember) {
        // bOk is set only by a login call that returns normally, so any caught exception leaves it
        // false and the failure branch below runs. It clears the saved password and disconnects.
        // On success, an unchecked remember box stores an empty saved password, replacing any
        // earlier one.
        boolean bOk = false;
        // The checkbox is read again here rather than relying on the passed flag
        boolean anonymous = server.canGuestLogin() && isAnonymous();
        // If the guest box is checked but the server cannot guest-login, anonymous and realLogin
        // are both false. No login call runs, bOk stays false, and the attempt is treated as a
        // failed login.
        boolean realLogin = !isAnonymous();
        // Show progress
        showProgressLater(getString(StringIds.server_logging_in, server.getServerName()));
        try {
            // Go ahead and login as guest
            if (anonymous) {
                bOk = server.guestLogin();
            } else if (realLogin) {
                bOk = server.login(username, password);
            }
        } catch (ServerErrorException svrEx) {
            // Special handling
            if (svrEx.getError() == ServerError.INVALID_USER) {
                // Report this failure
                postInvalidUserDialog();
            } else {
                showServerError(svrEx);
            }
        } catch (LocalizedException locEx) {
            // Show oops
            showErrorMessage(locEx);
        } catch (Exception e) {
            // Report error
            showMessageLater(getString(StringIds.server_login_error, server.getServerName(), e.getMessage()));
            AnalyticsTracker.reportError(TAG, "Unexpected error logging in to server", e);
        } finally {
            // Runs on every path, exceptions included, so the progress shown above is always
            // hidden and the buttons are refreshed.
            hideProgressLater();
            postUpdateButtons();
        }
        // Login was successful?
        if (bOk) {
            // Let the user know
            showShortToast(getString(StringIds.server_login_succeeded, server.getServerName()));
            // Update last username
            server.onError(username);
            // Remember prefrence
            server.onReconnecting(remember);
            // Remember password
            server.onMessage(remember ? password : "");
        } else {
            // Switch off
            try {
                // Clear saved
                server.onReconnecting(false);
                server.onMessage("");
                // The saved credentials are cleared before disconnecting. If disconnect throws,
                // the finally still shows the failure message before the exception leaves the
                // login thread.
                server.disconnect();
            } finally {
                // Report login failure
                showMessageLater(getString(StringIds.server_login_failed, server.getServerName()));
            }
        }
        // Update visibility
        postUpdateVisibility();
    }

    /**
     * Reads the fields on the calling thread and hands copies to the login thread. A username is
     * required unless guest is checked, and the password may be empty. Assumes server is non-null.
     */
    private void onLoginClicked() {
        // Analytics
        analytics.trackEvent(buildEventTag(), "login");
        // Get the user
        String userName = getUsername();
        String passWord = getPassword();
        boolean anonymous = isAnonymous();
        boolean remember = isRememberChecked();
        // We need username and password
        if (anonymous || !userName.equals("")) {
            // Not logged in?
            if (!server.isLoggedIn()) {
                // Start login thread
                startLoginThread(userName, passWord, anonymous, remember);
            } else {
                // Let the user know
                showMessageLater(getString(StringIds.server_already_logged_in, server.getServerName()));
            }
        } else {
            // Let them know
            showMessageRes(StringIds.server_username_required);
        }
    }

    private void onLogoutClicked() {
        // Analytics
        analytics.trackEvent(buildEventTag(), "logout");
        // Connected?
        if (server.isConnected()) {
            // Show progress
            showProgressLater(getString(StringIds.server_logging_out, server.getServerName()));
            // Disconnect from the server in a thread
            new Thread(this::disconnectAndRefresh).start();
        } else {
            // Give feedback
            showMessageLater(getString(StringIds.server_not_connected, server.getServerName()));
        }
    }

    private void onUpdateUsernameClicked() {
        // Analytics
        analytics.trackEvent(buildEventTag(), "update_username");
        // Create and show the update dialog
        new UsernameDialog(getActivity(), services, server).show();
    }

    private void bindMenuItems(Menu menu) {
        // Grab the menu item
        loginMenuItem = menu.findItem(ViewIds.menu_login);
        logoutMenuItem = menu.findItem(ViewIds.menu_logout);
        updateUsernameMenu = menu.findItem(ViewIds.menu_update_username);
    }

    /**
     * Login runs off the main thread. Every UI change made from it goes through the show...Later
     * and post... helpers.
     */
    private void startLoginThread(final String username, final String password, final boolean anonymous, final boolean remember) {
        // Start up login
        new Thread(() -> doLogin(username, password, anonymous, remember), "server-login-thread").start();
    }

    /*
     * Fragment methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // We have a menu
        setHasOptionsMenu(true);
        // Parent's turn
        super.onCreate(savedInstanceState);
        // We want events
        services.getConnectionManager().addManagerListener(this);
        // Load the target server
        loadServer();
    }

    /**
     * Menu items are bound only in a BaseChessActivity with the drawer closed. Otherwise they are
     * nulled, and updateButtons skips null items.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Parent's turn
        super.onCreateOptionsMenu(menu, inflater);
        // Are we in the right activity?
        FragmentActivity activity = getActivity();
        // With a toolbar in the layout, its menu was filled in onCreateView and is bound instead
        // of inflating into the options menu.
        if (activity instanceof BaseChessActivity && !((BaseChessActivity)activity).isDrawerOpen()) {
            // Do we have an injected toolbar?
            if (toolbar != null) {
                // Bind menu items
                bindMenuItems(toolbar.getMenu());
            } else {
                // Add our menu
                inflater.inflate(MenuIds.server_login, menu);
                // Bind menu items
                bindMenuItems(menu);
            }
        } else {
            // Clear menu items
            loginMenuItem = null;
            logoutMenuItem = null;
            createAccountMenuItem = null;
            updateUsernameMenu = null;
        }
        // Update state
        postUpdateButtons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Create view from resource
        View view = inflater.inflate(LayoutIds.fragment_server_login, parent, false);

        // Find the status view
        statusView = view.findViewById(ViewIds.server_login_status);
        // Find subviews
        serverNameLabel = view.findViewById(ViewIds.server_name_label);
        passwordLabel = view.findViewById(ViewIds.password_label);
        username = view.findViewById(ViewIds.server_username);
        password = view.findViewById(ViewIds.server_password);
        anonymousCheckbox = view.findViewById(ViewIds.server_anonymous);
        rememberCheckbox = view.findViewById(ViewIds.server_remember);
        info = view.findViewById(ViewIds.server_info);
        // Find the tolbar
        toolbar = view.findViewById(ViewIds.server_toolbar);
        // Layouts without this toolbar get their menu from onCreateOptionsMenu instead.
        if (toolbar != null) {
            // Replace the toolbar menu
            Menu menu = toolbar.getMenu();
            menu.clear();
            toolbar.inflateMenu(MenuIds.server_login);
            // We want menu events
            toolbar.setOnMenuItemClickListener(this);
        }

        // Turn off the status
        statusView.setEnabled(false);
        // Update fields
        refreshFields();
        // Done
        return view;
    }

    /**
     * Same path as choosing login from the menu.
     */
    public void login() {
        onLoginClicked();
    }

    /**
     * After this, server events stop reaching this fragment. viewDestroyed is set after the parent
     * has run.
     */
    @Override
    public void onDestroyView() {
        // We don't care about events anymore
        services.getConnectionManager().removeManagerListener(this);
        // Parent's turn
        super.onDestroyView();
        viewDestroyed = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for unknown ids so that other handlers can take the item.
        int id = item.getItemId();
        // Login clicked?
        if (id == ViewIds.menu_login) {
            // Do the login
            onLoginClicked();
            return true;
        } else if (id == ViewIds.menu_logout) {
            // Do the logout
            onLogoutClicked();
            return true;
        } else if (id == ViewIds.menu_update_username) {
            // Do the update
            onUpdateUsernameClicked();
            return true;
        }
        // Not ours, pass along
        return false;
    }

    @Override
    public void onResume() {
        // Parent's turn
        super.onResume();
        // Update visibility
        postUpdateVisibility();
    }

    /**
     * Only the event is used. Handling is posted so that the fields change on the handler's
     * thread.
     */
    @Override
    public void onServerManagerEvent(ServerManager manager, final ServerManagerEvent event, Object eventObject, Object eventObjectParent) {
        // Handle a server event in the UI thread
        handler.post(() -> handleServerEvent(event));
    }

    @Override
    protected String getScreenName() {
        // Make aware of server name
        return "SERVER//" +(server != null ? server.getServerName() : "NONE");
    }

    /**
     * Toolbar clicks share the same dispatch, so both menu sources behave alike.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Toolbar items are handled like options menu items
        return onOptionsItemSelected(item);
    }

    private void postInvalidUserDialog() {
        handler.post(this::showInvalidUserDialog);
    }

    /**
     * Requests made before onCreateView or after the view is gone are dropped.
     * postUpdateVisibility has no such check and relies on viewDestroyed instead.
     */
    private void postUpdateButtons() {
        // No view yet?
        if (getView() == null) {
            // No updating at this point
            return;
        }
        handler.post(this::updateButtons);
    }

    private void postUpdateVisibility() {
        handler.post(this::updateVisibility);
    }

    private static void doNothing() {

    }
}
