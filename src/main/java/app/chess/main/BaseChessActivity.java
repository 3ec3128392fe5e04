package app.chess.main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.calvelix.chess.activities.SettingsActivity;
import com.calvelix.chess.activities.BaseActivity;
import com.calvelix.chess.fragments.game.GameNavigatorFragment;
import com.calvelix.chess.fragments.game.GameTimerFragment;
import com.calvelix.chess.servers.freechess.FreeChessServer;
import com.google.android.gms.ads.MobileAds;

import activity.GameActivityHelper;


import app.boards.BoardHostFragment;
import app.boards.BoardSetupFragment;
import app.boards.ChallengesFragment;
import app.boards.EndgameTablesFragment;
import app.boards.SyzygyTablesFragment;
import app.boards.EnginesFragment;
import app.boards.GameListFragment;
import app.boards.LibraryFragment;
import app.boards.OpeningBookFragment;
import app.boards.PlayersFragment;
import app.boards.SeekFragment;
import app.boards.ServerLoginFragment;
import app.boards.TournamentFragment;

import app.chess.AnalyticsTracker;
import app.chess.AppSettings;
import app.chess.GameControlListener;
import app.chess.GameController;
import app.chess.GameEvent;
import app.chess.KeyValuePair;
import app.chess.LabelText;
import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.Prefs;
import app.chess.SimpleKeyValuePair;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.chess.game.BaseGame;
import app.chess.game.GameFactory;
import app.chess.game.RemoteChessGame;

import app.chess.server.CacheEventListener;
import app.chess.server.ChessServer;
import app.chess.server.ServerDataCache;
import app.chess.server.ServerEvent;
import app.chess.server.ServerEvent2;
import app.chess.server.ServerEventListener;
import app.chess.server.ServerManager;
import app.chess.server.ServerRegistry;
import app.chess.server.ServerServiceManager;

import app.category.FreeChessStatus;
import app.category.FreeChessVariant;
import app.category.LabelledOption;
import app.category.PanelType;
import app.category.SeekerType;
import app.category.ServerType;
import app.category.TablebaseType;

import app.crypto.CipherCodec;
import app.dialog.ExitConfirmDialogs;
import app.dialog.FreeServerDialog;
import app.dialog.GameInfoDialog;
import app.dialog.HelpDialog;
import app.dialog.ItemInfoDialog;
import app.dialog.MessageDialog;
import app.dialog.OfferDetailDialog;
import app.infodialog.DetailInfoDialog;

import app.eco.EcoLibrary;
import app.engine.EngineLog;
import app.engine.EngineRegistry;
import app.library.GameLibrary;
import app.library.GameLibraryManager;
import app.library.LibraryEvent;
import app.library.LibraryEventListener;
import license.SignatureVerifier;
import app.match.RegistryEvent;
import app.match.RegistryListener;
import app.match.Tournament;
import app.match.TournamentRegistry;
import model.Challenge;
import model.Fen;
import model.GameType;
import model.Seek;
import model.TakebackMessage;
import app.search.BookEvent;
import app.search.BookListener;
import app.search.OpeningBook;
import app.search.OpeningBookManager;
import app.bundle.ChallengeBundler;
import app.ui.adapters.ClosableItemAdapter;
import app.ui.adapters.DatedPairAdapter;
import app.ui.adapters.DetailedEntryAdapter;
import app.ui.adapters.GroupedDeletableAdapter;
import app.ui.adapters.GroupedItemAdapter;
import app.ui.adapters.GroupedSpinnerAdapter;
import app.ui.adapters.SectionedSpinnerAdapter;
import app.ui.adapters.ServerListAdapter;
import app.ui.panels.BoardPresenter;
import tablebase.TablebaseManager;

import app.chess.ui.CommentFragment;
import app.chess.ui.EvaluationFragment;
import app.chess.ui.EngineAnalysisFragment;
import app.chess.ui.EngineInfoFragment;
import app.chess.ui.GameScreenFragment;
import app.chess.ui.MovesFragment;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class BaseChessActivity extends BaseActivity implements GameControlListener, ServerEventListener, CacheEventListener, SharedPreferences.OnSharedPreferenceChangeListener, LibraryEventListener, BookListener, RegistryListener {

    /**
     * Result of parsing the cached purchase cipher; in this class only the valid flag is read, and
     * parsePurchaseCache sets it from the device match and the issue-to-expiry date window.
     */
    public static class PurchaseRecord {

        private final String deviceId;
        private final Date startDate;
        private final Date endDate;
        private final boolean valid;

        public PurchaseRecord(String deviceId, Date startDate, Date endDate, boolean valid) {
            this.deviceId = deviceId;
            this.startDate = startDate;
            this.endDate = endDate;
            this.valid = valid;
        }

        public boolean isValid() {
            return valid;
        }
    }

    // Data
    private static final String TAG = BaseChessActivity.class.getSimpleName();
    /**
     * Name of the app-private file that writePurchaseCache writes and readPurchaseCache reads;
     * both methods must use this same name or the cached purchase is never found again.
     */
    private static final String cipherFile = "knock";
    //Dialogs
    private OfferDetailDialog challengeDialog;
    /**
     * Dialog for an incoming challenge; opened from the popup, from CHALLENGE_RECEIVED and from a
     * launching intent, and dismissed when the challenger withdraws.
     */
    private GameInfoDialog receivedChallengeDialog;
    /**
     * Dialog for a seek; opened on SEEK_ISSUED and from the popup, dismissed on accept, withdraw
     * or match.
     */
    private ItemInfoDialog seekDialog;
    private ServerListAdapter drawerAdapter;
    /**
     * Spinner adapter over the controller's games; it is the adapter the spinner starts with and
     * the one reinstalled each time the BOARDS panel is shown.
     */
    private SectionedSpinnerAdapter boardAdapter;
    private GroupedSpinnerAdapter libraryAdapter;
    private GroupedDeletableAdapter openingBookAdapter;
    private ClosableItemAdapter tournamentAdapter;
    private GroupedItemAdapter playerCategoryAdapter;
    private GroupedItemAdapter gameCategoryAdapter;
    private GroupedItemAdapter challengeCategoryAdapter;
    private GroupedItemAdapter seekCategoryAdapter;
    private GroupedItemAdapter endgameCategoryAdapter;
    /**
     * Popup adapter bound to challengeEntries itself, so refreshChallengeEntries refills that
     * shared list in place and only has to notify the adapter.
     */
    private DatedPairAdapter challengePopupAdapter;
    /**
     * Popup adapter bound to seekEntries in the same way, refilled in place by refreshSeekEntries.
     */
    private DetailedEntryAdapter seekPopupAdapter;
    /**
     * Last title passed through setTitle; onDrawerOpened overwrites it with the action bar's
     * current title, and updateActionBar restores it when the drawer closes.
     */
    private CharSequence title;
    /**
     * True while the current panel uses the spinner bar; showSpinnerBar sets it,
     * clearActionBarView clears it, and updateActionBar reads it to decide which custom view to
     * show.
     */
    private boolean customViewShown;
    /**
     * Panel now on screen; switchSection does nothing when asked for this same value, and the
     * spinner sync methods only move the spinner when it matches their panel. It is null before
     * the first selection and after onDestroy.
     */
    private PanelType currentSection;
    private ProgressDialog progressDialog;
    private View spinnerLayout;
    private Spinner sectionSpinner;
    private ImageButton popupButton;
    private TextView challengeHeaderText;
    private ListView challengePopupList;
    private TextView seekHeaderText;
    private ListView seekPopupList;
    /**
     * Purchase prompt inside the popup view; updatePurchaseViews sets its visibility and
     * updatePopupButton reads it to decide whether the popup button is needed.
     */
    protected TextView purchaseText;
    protected LinearLayout purchaseBanner;
    /**
     * Recreated by each call to showPopupWindow; the popup click handlers dismiss it, and they can
     * only fire after it has been shown.
     */
    private PopupWindow popupWindow;
    private View popupView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    /**
     * Central game controller built by createController in onCreate; most handlers reach games,
     * listeners and error state through it, and onDestroy sets it to null.
     */
    protected AppSettings chessController;
    private ServerManager server;
    private GameActivityHelper settingsProvider;
    private GameFactory gameStore;
    private ServerDataCache serverCache;
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    private BillingClient billingClient;
    /**
     * Becomes true only when billing setup reports success; until then refreshInventory does
     * nothing.
     */
    private boolean billingReady = false;
    /**
     * Drawer entries in display order; drawer click positions index into this list and
     * showFragment looks panels up in it with indexOf, so panels not listed here, such as
     * CHALLENGES, give an index of -1.
     */
    private List<PanelType> sections = new ArrayList<>();
    /**
     * Player categories whose server is connected; rebuilt in place by refreshPlayerCategories and
     * shared with playerCategoryAdapter.
     */
    private List<LabelledOption> playerCategories = new ArrayList<>();
    private List<LabelledOption> gameCategories = new ArrayList<>();
    private List<LabelledOption> challengeCategories = new ArrayList<>();
    private List<LabelledOption> seekCategories = new ArrayList<>();
    private List<LabelledOption> endgameCategories = new ArrayList<>();
    /**
     * Flat list of server and challenge pairs rebuilt from the server cache; popup row positions
     * map directly onto indices of this list.
     */
    private List<KeyValuePair<ChessServer, Challenge>> challengeEntries = new ArrayList<>();
    private List<KeyValuePair<ChessServer, Seek>> seekEntries = new ArrayList<>();
    private boolean drawerOpen = false;
    /**
     * Current purchase verdict; set true by cachePurchase, recomputed from the cache by
     * loadPurchaseState, and applied to the UI by updatePurchaseState.
     */
    private boolean purchased = false;

    /**
     * Called on ISSUED_CHALLENGE_PROPOSED; the null check matters because onDestroy sets the
     * dialog fields to null.
     */
    private void dismissChallengeDialog() {
        if (challengeDialog != null) {
            challengeDialog.dismiss();
        }
    }

    /**
     * Moves to BOARDS and returns true whenever extras exist, even when the bundle or server name
     * is missing, so onCreate then skips restoring the saved section. The extras are removed after
     * showing so the handleIntent call in onResume does not open the dialog a second time.
     */
    private boolean handleChallengeIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }

        Bundle bundle = extras.getBundle("CHALLENGE");
        selectSection(PanelType.BOARDS);

        if (bundle != null && intent.hasExtra("SERVER_NAME")) {
            receivedChallengeDialog.showByKey(extras.getString("SERVER_NAME"), ChallengeBundler.fromBundle(bundle));
            intent.removeExtra("CHALLENGE");
            intent.removeExtra("SERVER_NAME");
        }
        return true;
    }

    /**
     * Builds a toast from the server name, the label for the time control and the rating stored in
     * the Fen for that control.
     */
    private void showRatingChanged(ChessServer server, Fen rating, GameType controls) {
        String message = this.getString(StringIds.rating_changed, server.getServerName(), LabelText.getTimeControlName(this, controls), rating.getRating(controls));
        showMessage(message);
    }

    /**
     * Searches the controller's games for a remote game whose server id equals the extra; with no
     * match the active game is left unchanged, but the panel still switches to BOARDS and the
     * extra is consumed.
     */
    private boolean handleGameIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }

        // hasExtra was checked by handleIntent, so this reads a real value rather than the zero
        // default getLong returns for a missing key.
        long id = extras.getLong("GAME");
        selectSection(PanelType.BOARDS);

        if (chessController != null) {
            for (BaseGame g : chessController.getGames()) {
                if (g instanceof RemoteChessGame && ((RemoteChessGame) g).getServerGameId() == id) {
                    chessController.setActiveGame(g);
                    break;
                }
            }
        }

        // Runs after setActiveGame so the board spinner shows the game just chosen.
        selectCurrentBoard();
        intent.removeExtra("GAME");
        return true;
    }

    /**
     * Drops the incoming-challenge dialog because the challenge it shows no longer exists, then
     * tells the user who withdrew.
     */
    private void showChallengeWithdrawn(Challenge challenge) {
        // Get rid of dialog
        if (receivedChallengeDialog != null) {
            receivedChallengeDialog.dismiss();
        }

        // Show toast
        String message = this.getString(StringIds.received_challenge_withdrawn, challenge.getChallenger());
        showMessage(message);
    }

    /**
     * Checks a challenge extra first, then a game extra, then a VIEW action on a file URI; the
     * first match handles the intent. It runs from onCreate and again from every onResume, which
     * is why each handler removes what it consumed.
     */
    private boolean handleIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("CHALLENGE")) {
            return handleChallengeIntent(intent);
        }

        if (intent.hasExtra("GAME")) {
            return handleGameIntent(intent);
        }

        String action = intent.getAction();
        String data = intent.getScheme();
        // Only ACTION_VIEW with the file scheme is routed to the library panel; other actions or
        // schemes fall through and return false.
        if (action != null && data != null && action.equals(Intent.ACTION_VIEW) && data.equals("file")) {
            return handleFileIntent(intent);
        }

        return false;
    }

    /**
     * The dialog is always dismissed, but the toast only appears when the seek belongs to the
     * logged-in user, compared without case.
     */
    private void showSeekAccepted(ChessServer server, Seek seek) {
        // Get rid of dialog
        if (seekDialog != null) {
            seekDialog.dismiss();
        }

        // Show toast
        if (seek.getUsername().equalsIgnoreCase(server.getUsername())) {
            String message = this.getString(StringIds.seek_accepted, server.getServerName());
            showMessage(message);
        }
    }

    /**
     * Hands the URI string to the LIBRARIES panel under the "uri_path" key; if LIBRARIES is
     * already the current section, switchSection does nothing and these arguments are not
     * delivered.
     */
    private boolean handleFileIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String path = uri.toString();
            Bundle bundle = new Bundle();
            bundle.putString("uri_path", path);
            switchSection(PanelType.LIBRARIES, bundle);
            // Handled once: onResume calls handleIntent again.
            intent.setData(null);
            return true;
        }
        return false;
    }

    /**
     * Opens the seek dialog for a seek issued on the given server.
     */
    private void issueSeek(ChessServer server, Seek seek) {
        seekDialog.showItem(server, seek);
    }

    /**
     * Puts an empty View in place of the spinner layout rather than removing the custom view, and
     * clears the flag so updateActionBar also turns custom display off.
     */
    private void clearActionBarView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View view = new View(this);
            actionBar.setCustomView(view);
        }
        customViewShown = false;
    }

    /**
     * Unlike the accepted and withdrawn cases, this toast is shown whatever user owns the seek.
     */
    private void showSeekMatched(ChessServer server, Seek seek) {
        // Get rid of dialog
        if (seekDialog != null) {
            seekDialog.dismiss();
        }

        // Show toast
        String message = this.getString(StringIds.seek_matched, server.getServerName());
        showMessage(message);
    }

    @SuppressLint("InflateParams")
    private void initSpinnerBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(actionBar.getThemedContext());
        spinnerLayout = inflater.inflate(LayoutIds.action_bar_spinner, null);

        sectionSpinner = spinnerLayout.findViewById(ViewIds.section_spinner);
        sectionSpinner.setAdapter(boardAdapter);

        popupButton = spinnerLayout.findViewById(ViewIds.notification_button);
        popupButton.setOnClickListener(this::onPopupButtonClick);
    }

    /**
     * Same shape as showSeekAccepted: dismiss always, toast only for the user's own seek.
     */
    private void showSeekWithdrawn(ChessServer server, Seek seek) {
        // Get rid of dialog
        if (seekDialog != null) {
            seekDialog.dismiss();
        }

        // Show toast
        if (seek.getUsername().equalsIgnoreCase(server.getUsername())) {
            String message = this.getString(StringIds.seek_withdrawn, server.getServerName());
            showMessage(message);
        }
    }

    /**
     * Creates the adapter over the shared list and fills it at once, which needs the server
     * manager to exist already.
     */
    private void initChallengeCategories() {
        challengeCategoryAdapter = new GroupedItemAdapter(this, challengeCategories);
        refreshChallengeCategories();
    }

    /**
     * The user as source means their own request was accepted, the user as target means they
     * accepted one; if the user is neither, no toast is shown.
     */
    private void showTakebackAccepted(ChessServer server, TakebackMessage message) {
        if (message.getSource().equalsIgnoreCase(server.getUsername())) {
            showMessage(getString(StringIds.takeback_accepted_outgoing, message.getCount()));
        } else if (message.getTarget().equalsIgnoreCase(server.getUsername())) {
            showMessage(getString(StringIds.takeback_accepted_incoming, message.getCount()));
        }
    }

    private void initBoardAdapter() {
        boardAdapter = new SectionedSpinnerAdapter(this, chessController);
    }

    /**
     * Unlike the accepted case, every message whose source is not the user gets the incoming text,
     * with no check of the target.
     */
    private void showTakebackDeclined(ChessServer server, TakebackMessage message) {
        if (message.getSource().equalsIgnoreCase(server.getUsername())) {
            showMessage(getString(StringIds.takeback_declined_outgoing, message.getCount()));
        } else {
            showMessage(getString(StringIds.takeback_declined_incoming, message.getCount()));
        }
    }

    private void initLibraryAdapter() {
        libraryAdapter = new GroupedSpinnerAdapter(this);
    }

    private void showTakebackSent(TakebackMessage message) {
        showMessage(this.getString(StringIds.takeback_sent, message.getCount()));
    }

    private void initOpeningBookAdapter() {
        openingBookAdapter = new GroupedDeletableAdapter(this);
    }

    private void showTakebackUpdated(TakebackMessage message) {
        showMessage(this.getString(StringIds.takeback_updated, message.getCount()));
    }

    private void initChallengeAdapter() {
        challengePopupAdapter = new DatedPairAdapter(this, challengeEntries);
    }

    /**
     * Builds a new popup each time from the already inflated popupView; outside touches and focus
     * let it close when the user taps elsewhere. A failure to show it is reported to analytics
     * instead of crashing the activity.
     */
    private void showPopupWindow() {
        // Clear all selections
        challengePopupList.clearChoices();
        seekPopupList.clearChoices();

        // Initialize the popup window
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Let's display the popup window
        try {
            popupWindow.showAsDropDown(popupButton);
        } catch (IllegalStateException e) {
            AnalyticsTracker.reportError(TAG, "Unable to show notification popup", e);
        }
    }

    private void initSeekAdapter() {
        seekPopupAdapter = new DetailedEntryAdapter(this, seekEntries);
    }

    /**
     * Queries owned in-app purchases only after billing setup has succeeded; the product id is
     * read before the async call and passed to onInventoryLoaded. If the query itself throws, the
     * cached purchase state is used and the UI update is scheduled.
     */
    private void refreshInventory() {
        if ((billingClient != null) && billingReady) {
            try {
                final String sku = getProductId();
                billingClient.queryPurchasesAsync("inapp", (result, purchases) -> onInventoryLoaded(sku, result, purchases));
            } catch (Exception e) {
                AnalyticsTracker.reportError(TAG, "Problem refreshing billing inventory", e);
                loadPurchaseState();
                scheduleStateUpdate();
            }
        }
    }

    /**
     * Fills the endgame list straight away, since its two entries do not depend on any server
     * connection.
     */
    private void initEndgameAdapter() {
        endgameCategoryAdapter = new GroupedItemAdapter(this, endgameCategories);
        refreshEndgameCategories();
    }

    /**
     * Replaces the spinner items with the controller's current game list; skipped when the
     * controller is gone.
     */
    private void refreshBoardAdapter() {
        if (chessController != null) {
            boardAdapter.setItems(chessController.getGames());
        }
    }

    /**
     * Marks the shared game state as restricted; updatePurchaseState calls this when no purchase
     * is recorded.
     */
    protected void enableSettingsFlag() {
        settingsProvider.getGameState().setRestricted(true);
    }

    private void initGameCategoryAdapter() {
        gameCategoryAdapter = new GroupedItemAdapter(this, gameCategories);
        refreshGameCategories();
    }

    /**
     * Keeps only ServerType values whose server class is connected, clearing and refilling the
     * shared list so the adapter sees the new contents after the notify.
     */
    private void refreshChallengeCategories() {
        challengeCategories.clear();
        for (ServerType category : ServerType.values()) {
            if (server.isServerConnected(category.getServerClass())) {
                challengeCategories.add(category);
            }
        }
        challengeCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * Installs the board adapter with a listener that makes the chosen game active, ignoring
     * positions past the adapter's count. If the controller then reports ACTIVE_GAME_CHANGED,
     * selectSection is a no-op and selectCurrentBoard only moves the spinner when its position
     * differs, so the two do not keep triggering each other.
     */
    private void setupBoardSpinner() {
        // Show the spinner bar
        showSpinnerBar();

        // Set the adapter
        sectionSpinner.setAdapter(boardAdapter);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (boardAdapter != null && position < boardAdapter.getCount() && chessController != null) {
                    chessController.setActiveGame((BaseGame) boardAdapter.getItem(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Make sure that correct item is selected
        refreshBoardAdapter();
        selectCurrentBoard();
    }

    /**
     * Wires the action bar, the drawer toggle and the drawer list. Opening saves the current
     * title, shows the subclass's drawer title and hides the custom view; closing restores both
     * through updateActionBar. spinnerLayout must already exist from initSpinnerBar.
     */
    private void setupDrawer() {
        // Setup action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(31);
            actionBar.setCustomView(spinnerLayout);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Get the layout and the drawer list
        drawerLayout = findViewById(ViewIds.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, StringIds.drawer_open, StringIds.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                drawerOpen = true;
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    title = actionBar.getTitle();
                    actionBar.setTitle(getDrawerTitle());
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    actionBar.setDisplayShowCustomEnabled(false);
                }
                BaseChessActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                drawerOpen = false;
                updateActionBar();
            }
        };

        // Set the drawer
        drawerLayout.setDrawerListener(drawerToggle);

        // Set up the list
        drawerAdapter = new ServerListAdapter(this, server, sections);
        // Runs after the adapter is created because refreshSections notifies it.
        refreshSections();
        drawerList = findViewById(ViewIds.drawer_list);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        drawerList.setOnItemClickListener(this::onDrawerItemClick);
    }

    /**
     * Fixed list with Syzygy first, so position 0 of the endgame spinner maps to
     * SyzygyTablesFragment.
     */
    private void refreshEndgameCategories() {
        endgameCategories.clear();
        endgameCategories.add(TablebaseType.SYZYGY);
        endgameCategories.add(TablebaseType.GAVIOTA);
        endgameCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * The screen is kept on only for boards; switchSection clears the flag before every switch, so
     * leaving BOARDS drops it again.
     */
    private void showBoards(Bundle args) {
        keepScreenOn();
        setupBoardSpinner();
        clearTitle();

        showFragment(PanelType.BOARDS, new BoardHostFragment(), args);
    }

    @SuppressLint("InflateParams")
    private void setupPopup() {
        // Retrieve the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Inflate the layout
        LayoutInflater inflater = LayoutInflater.from(actionBar.getThemedContext());
        popupView = inflater.inflate(LayoutIds.notification_popup, null);

        // Set challenge adapter
        challengeHeaderText = popupView.findViewById(ViewIds.challenges_header);
        challengePopupList = popupView.findViewById(ViewIds.challenges_list);
        challengePopupList.setAdapter(challengePopupAdapter);
        challengePopupList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        challengePopupList.setOnItemClickListener(this::onChallengePopupClick);

        seekHeaderText = popupView.findViewById(ViewIds.seeks_header);
        seekPopupList = popupView.findViewById(ViewIds.seeks_list);
        seekPopupList.setAdapter(seekPopupAdapter);
        seekPopupList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        seekPopupList.setOnItemClickListener(this::onSeekPopupClick);

        purchaseText = popupView.findViewById(ViewIds.purchase_text);
        purchaseBanner = popupView.findViewById(ViewIds.purchase_banner);
        purchaseBanner.setOnClickListener(this::onPurchaseClick);
    }

    /**
     * Same filtering as the challenge categories, over the variant values and their server
     * classes.
     */
    private void refreshGameCategories() {
        gameCategories.clear();
        for (FreeChessVariant category : FreeChessVariant.valuesList()) {
            if (server.isServerConnected(category.getServerClass())) {
                gameCategories.add(category);
            }
        }
        gameCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * Same filtering, over the seeker types.
     */
    private void refreshSeekCategories() {
        seekCategories.clear();
        for (SeekerType category : SeekerType.values()) {
            if (server.isServerConnected(category.getServerClass())) {
                seekCategories.add(category);
            }
        }
        seekCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * Board setup uses a plain title and always passes a non-null bundle to its fragment.
     */
    private void showBoardSetup(Bundle args) {
        // Get rid of the action bar view
        clearActionBarView();

        // Setup arguments
        if (args == null) {
            args = new Bundle();
        }

        // Show the title
        setTitle(PanelType.BOARD_SETUP.getLabelRes());
        showFragment(PanelType.BOARD_SETUP, new BoardSetupFragment(), args);
    }

    private void initPlayerCategoryAdapter() {
        playerCategoryAdapter = new GroupedItemAdapter(this, playerCategories);
        refreshPlayerCategories();
    }

    private void refreshLibraries() {
        libraryAdapter.setItems(GameLibraryManager.getLibraries(this));
    }

    /**
     * No fragment is shown here; the matching category fragment appears only when the spinner
     * reports a selection, and the one args bundle is reused with its CATEGORY entry overwritten
     * each time.
     */
    private void setupChallengeSpinner(final Bundle args) {
        // Show the spinner bar
        showSpinnerBar();

        // Set the adapter
        sectionSpinner.setAdapter(challengeCategoryAdapter);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (challengeCategories != null && position < challengeCategories.size()) {
                    showChallengeCategory(args, challengeCategories.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Close the drawer
        closeDrawer();
    }

    private void initSeekCategoryAdapter() {
        seekCategoryAdapter = new GroupedItemAdapter(this, seekCategories);
        refreshSeekCategories();
    }

    /**
     * Reloads the registered opening books into the spinner adapter so its count is current before
     * showOpeningBooks tests it.
     */
    private void refreshOpeningBooks() {
        openingBookAdapter.setItems(OpeningBookManager.getBooks(this));
    }

    private void showChallenges(Bundle args) {
        clearTitle();
        setupChallengeSpinner(args);
    }

    private void initTournamentAdapter() {
        tournamentAdapter = new ClosableItemAdapter(this);
    }

    /**
     * Same filtering, over the player status values.
     */
    private void refreshPlayerCategories() {
        playerCategories.clear();
        for (FreeChessStatus category : FreeChessStatus.valuesList()) {
            if (server.isServerConnected(category.getServerClass())) {
                playerCategories.add(category);
            }
        }
        playerCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * Same pattern as the challenge spinner, but the list is fixed, so both tablebase choices are
     * always offered.
     */
    private void setupEndgameSpinner(final Bundle args) {
        // Show the spinner bar
        showSpinnerBar();

        // Set the adapter
        sectionSpinner.setAdapter(endgameCategoryAdapter);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (endgameCategories != null && position < endgameCategories.size()) {
                    showEndgameCategory(args, endgameCategories.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Close the drawer
        closeDrawer();
    }

    private void showEndgameTables(Bundle args) {
        clearTitle();
        setupEndgameSpinner(args);
    }

    /**
     * Set-up billing manager
     */
    private void setupBilling() {
        // Connects asynchronously with pending purchases enabled and onPurchasesUpdated as the
        // purchase listener. Success marks billing ready and queries the inventory; a failed setup
        // falls back to the cached state. If building or connecting throws, purchased is forced
        // false without reading the cache and the UI update is scheduled.
        try {
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this::onPurchasesUpdated)
                    .build();
            BillingClientStateListener billingListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // A zero response code is the billing library's success result.
                    if (result.getResponseCode() == 0) {
                        // Retrieve inventory
                        billingReady = true;
                        refreshInventory();
                    } else {
                        new StringBuilder().append("Problem setting up In-App Billing: ").append(result.getDebugMessage());
                        loadPurchaseState();
                        scheduleStateUpdate();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Do nothing
                }
            };
            billingClient.startConnection(billingListener);
        } catch (Exception e) {
            AnalyticsTracker.reportError(TAG, "Problem setting up In-App Billing", e);
            purchased = false;
            scheduleStateUpdate();
        }
    }

    /**
     * Fixed drawer order; drawer click positions and the drawer item checked by showFragment both
     * depend on this order.
     */
    private void refreshSections() {
        sections.clear();
        sections.add(PanelType.FREE_CHESS_SERVER);
        sections.add(PanelType.BOARDS);
        sections.add(PanelType.GAMES);
        sections.add(PanelType.PLAYERS);
        sections.add(PanelType.SEEKS);
        sections.add(PanelType.LIBRARIES);
        sections.add(PanelType.OPENING_BOOKS);
        sections.add(PanelType.ENDGAME_TABLES);
        sections.add(PanelType.BOARD_SETUP);
        sections.add(PanelType.TOURNAMENTS);
        sections.add(PanelType.ENGINES);
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the store purchase UI only when the client is ready; the outcome arrives later
     * through onPurchasesUpdated.
     */
    private void launchPurchaseFlow(SkuDetails details) {
        if ((billingClient != null) && billingClient.isReady()) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build();
            billingClient.launchBillingFlow(this, billingFlowParams);
        }
    }

    /**
     * Engines use a plain title and always receive a non-null bundle.
     */
    private void showEngines(Bundle args) {
        // Setup arguments
        if (args == null) {
            args = new Bundle();
        }

        // Clear the action bar
        clearActionBarView();

        // Show the title
        setTitle(PanelType.ENGINES.getLabelRes());
        showFragment(PanelType.ENGINES, new EnginesFragment(), args);
    }

    /**
     * With billing ready, asks for the details of this single product and launches the purchase
     * from onSkuDetailsLoaded. Without billing it opens the store listing instead, first through
     * the market scheme and, if no app can handle that, through the web address.
     */
    private void startPurchase(String product) {
        if ((billingClient != null) && billingClient.isReady()) {
            List<String> skuList = new ArrayList<>();
            skuList.add(product);
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType("inapp")
                    .build();
            billingClient.querySkuDetailsAsync(params, (result, skus) -> onSkuDetailsLoaded(result, skus));
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.chess.paid")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.chess.paid")));
            }
        }
    }

    /**
     * Reloads tournaments into the spinner adapter before showTournaments checks its count.
     */
    private void refreshTournaments() {
        tournamentAdapter.setItems(TournamentRegistry.getAll(this));
    }

    /**
     * Tells the login fragment which server class to use by putting the class name under
     * SERVER_NAME.
     */
    private void showFreeChessServer(Bundle args) {
        // Setup arguments
        if (args == null) {
            args = new Bundle();
        }

        // Set name of server
        args.putString("SERVER_NAME", FreeChessServer.class.getName());

        // Get rid of custom action bar
        clearActionBarView();

        // Show the title
        setTitle(PanelType.FREE_CHESS_SERVER.getLabelRes());
        showFragment(PanelType.FREE_CHESS_SERVER, new ServerLoginFragment(), args);
    }

    /**
     * Restores the stored title and puts back either the spinner layout or an empty View, matching
     * customViewShown, then refreshes the options menu.
     */
    private void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the title
            actionBar.setTitle(title);

            // Show the custom view
            View customView = customViewShown ? spinnerLayout : new View(this);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(customViewShown);
        }

        invalidateOptionsMenu();
    }

    /**
     * Overwrites the private cache file with the cipher as one JSON-quoted line, the form
     * readPurchaseCache parses back with a JSONTokener.
     */
    private void writePurchaseCache(String purchaseKey) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(openFileOutput(cipherFile, MODE_PRIVATE)))) {
            String msg = JSONObject.quote(purchaseKey);
            writer.write(msg);
        }
    }

    /**
     * Selecting a row makes it the manager's current library, with no position check. The final
     * selectCurrentLibrary moves the spinner to the library that is already current, and it only
     * calls setSelection when the position differs, so a change event coming back from the manager
     * does not loop.
     */
    private void setupLibrarySpinner(Bundle args) {
        // Show the spinner bar
        showSpinnerBar();

        // Set the adapter
        sectionSpinner.setAdapter(libraryAdapter);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                GameLibraryManager.setCurrentLibrary((GameLibrary) libraryAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Close the drawer
        closeDrawer();
        selectCurrentLibrary();
    }

    /**
     * True between the drawer toggle's opened and closed callbacks.
     */
    public boolean isDrawerOpen() {
        return drawerOpen;
    }

    /**
     * Moves the board spinner to the active game only when the game is in the adapter, BOARDS is
     * current, the spinner uses the board adapter and its selection differs; the last test avoids
     * re-firing the selection listener for no change.
     */
    private void selectCurrentBoard() {
        // Check if a game is active
        if (chessController != null && chessController.hasActiveGame()) {
            int position = boardAdapter.getPosition(chessController.getActiveGame());
            if (position != -1 && currentSection != null && currentSection == PanelType.BOARDS &&
                    sectionSpinner.getAdapter() == boardAdapter && sectionSpinner.getSelectedItemPosition() != position) {
                sectionSpinner.setSelection(position);
            }
        }
    }

    /**
     * The library fragment is shown first in both cases; with no libraries the panel gets a plain
     * title, otherwise the spinner is set up and synced to the current library.
     */
    private void showLibraries(Bundle args) {
        refreshLibraries();

        // Show fragment
        showFragment(PanelType.LIBRARIES, new LibraryFragment(), args);

        // Set the title
        if (libraryAdapter.getCount() == 0) {
            clearActionBarView();
            setTitle(PanelType.LIBRARIES.getLabelRes());
        } else {
            clearTitle();
            setupLibrarySpinner(args);
        }
    }

    /**
     * Runs through postToMain, so it may arrive after destruction and returns early then. A
     * purchase clears the restricted flag and passes true to the controller; no purchase does the
     * reverse; the popup views are then updated.
     */
    private void updatePurchaseState() {
        if (hasBeenDestroyed()) {
            return;
        }

        // Check if purchase was made
        if (purchased) {
            disableSettingsFlag();
            setServerConnectionEnabled(true);
        } else {
            enableSettingsFlag();
            setServerConnectionEnabled(false);
        }

        // Update views
        updatePurchaseViews();
    }

    /**
     * The challenge list holds only ServerType values, so the cast holds; the enum name tells the
     * fragment which category to list.
     */
    private void showChallengeCategory(Bundle args, LabelledOption category) {
        Fragment fragment = new ChallengesFragment();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("CATEGORY", ((ServerType) category).name());
        showFragment(PanelType.CHALLENGES, fragment, args);
    }

    /**
     * Same pattern as the challenge spinner, using the variant list and GameListFragment.
     */
    private void setupGameSpinner(final Bundle args) {
        // Show the spinner bar
        showSpinnerBar();

        // Set the adapter
        sectionSpinner.setAdapter(gameCategoryAdapter);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (gameCategories != null && position < gameCategories.size()) {
                    showGameCategory(args, gameCategories.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Close the drawer
        closeDrawer();
    }

    /**
     * Analytics only: one purchase event per returned SKU details entry; a failed query or null
     * list records nothing.
     */
    private void recordPurchase(Purchase purchase, BillingResult result, List skuDetailsList) {
        if ((result.getResponseCode() == 0) && (skuDetailsList != null)) {
            for (SkuDetails details : (List<SkuDetails>) skuDetailsList) {
                AnalyticsTracker.getInstance(this).trackPurchase(purchase, details);
            }
        }
    }

    /**
     * Same guard pattern as selectCurrentBoard, for the manager's current library in the library
     * spinner.
     */
    private void selectCurrentLibrary() {
        GameLibrary library = GameLibraryManager.getCurrentLibrary();
        int position = libraryAdapter.getPosition(library);
        if (position != -1 && currentSection != null && currentSection == PanelType.LIBRARIES &&
                sectionSpinner.getAdapter() == libraryAdapter && sectionSpinner.getSelectedItemPosition() != position) {
            sectionSpinner.setSelection(position);
        }
    }

    private void showGames(Bundle args) {
        clearTitle();
        setupGameSpinner(args);
    }

    /**
     * Only a successful acknowledgement writes the cache, applies the new state and posts the
     * completion message; on failure nothing is cached here, and a later inventory query can still
     * find the purchase.
     */
    private void onPurchaseAcknowledged(BillingResult result) {
        if (result.getResponseCode() == 0) {
            cachePurchase();
            scheduleStateUpdate();
            postErrorMessage(getString(StringIds.purchase_complete));
        }
    }

    /**
     * Replaces the content with a fresh opening book fragment every time it runs, then syncs the
     * spinner. It runs both when the spinner is set up and on CURRENT_BOOK_CHANGED, so a book
     * change also rebuilds the fragment.
     */
    private void selectCurrentBook() {
        // Show the opening book panel
        showOpeningBookPanel(null);

        // Select book
        int position = openingBookAdapter.getPosition(OpeningBookManager.getCurrentBook());
        if (position != -1 && currentSection != null && currentSection == PanelType.OPENING_BOOKS &&
                sectionSpinner.getAdapter() == openingBookAdapter && sectionSpinner.getSelectedItemPosition() != position) {
            sectionSpinner.setSelection(position);
        }
    }

    /**
     * Defers updatePurchaseState through postToMain so the views it changes are touched on the
     * main thread whatever thread reports the billing result.
     */
    protected void scheduleStateUpdate() {
        postToMain(this::updatePurchaseState);
    }

    private void onPopupButtonClick(View v) {
        showPopupWindow();
    }

    /**
     * Same pattern as selectCurrentBook: shows a fresh tournament fragment, then syncs the spinner
     * to the registry's current tournament.
     */
    private void selectCurrentTournament() {
        // Show the tournament panel
        showTournamentPanel(null);

        // Select tournament
        int position = tournamentAdapter.getPosition(TournamentRegistry.getCurrent());
        if (position != -1 && currentSection != null && currentSection == PanelType.TOURNAMENTS &&
                sectionSpinner.getAdapter() == tournamentAdapter && sectionSpinner.getSelectedItemPosition() != position) {
            sectionSpinner.setSelection(position);
        }
    }

    /**
     * Registering or removing a library rebuilds the panel only while it is visible, which can
     * switch between the plain title and the spinner when the count moves to or from zero.
     */
    @Override
    public void onLibraryEvent(LibraryEvent event, Object o, Object o1) {
        if (hasBeenDestroyed()) {
            return;
        }

        // Check the event
        switch (event) {
            case LIBRARY_REGISTERED:
            case LIBRARY_UNREGISTERED:
                if (currentSection == PanelType.LIBRARIES) {
                    showLibraries(null);
                }
                break;

            case CURRENT_LIBRARY_CHANGED:
                selectCurrentLibrary();
                break;

            default:
                break;
        }
    }

    /**
     * Selecting a row sets the current book with true as the second argument; the final
     * selectCurrentBook shows the fragment and aligns the spinner.
     */
    private void setupOpeningBookSpinner(Bundle args) {
        // Show the spinner bar
        showSpinnerBar();

        // Set the adapter
        sectionSpinner.setAdapter(openingBookAdapter);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                OpeningBookManager.setCurrentBook((OpeningBook) openingBookAdapter.getItem(position), true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Close the drawer
        closeDrawer();
        selectCurrentBook();
    }

    /**
     * Clears the title before switching; choosing the panel already shown only closes the drawer,
     * because switchSection would ignore it anyway.
     */
    private void onDrawerItemClick(AdapterView parent, View view, int position, long id) {
        // Check what item we have selected
        if (position >= 0 && position < sections.size()) {
            // Show the title
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
            }

            // Select the panel
            if (currentSection != sections.get(position)) {
                selectSection(sections.get(position));
            } else {
                closeDrawer();
            }
        }
    }

    /**
     * Maps each tablebase type to its fragment; any other value leaves the fragment null, and
     * showFragment then does nothing.
     */
    private void showEndgameCategory(Bundle args, LabelledOption category) {
        Fragment fragment = null;
        switch ((TablebaseType) category) {
            case GAVIOTA:
                fragment = new EndgameTablesFragment();
                break;

            case SYZYGY:
                fragment = new SyzygyTablesFragment();
                break;
        }

        // Setup arguments
        if (args == null) {
            args = new Bundle();
        }
        args.putString("CATEGORY", ((TablebaseType) category).name());
        showFragment(PanelType.ENDGAME_TABLES, fragment, args);
    }

    /**
     * Unlike libraries, the spinner path shows no fragment here; it comes from selectCurrentBook,
     * reached through setupOpeningBookSpinner.
     */
    private void showOpeningBooks(Bundle args) {
        refreshOpeningBooks();

        if (openingBookAdapter.getCount() == 0) {
            clearActionBarView();
            setTitle(PanelType.OPENING_BOOKS.getLabelRes());
            showFragment(PanelType.OPENING_BOOKS, new OpeningBookFragment(), args);
        } else {
            clearTitle();
            setupOpeningBookSpinner(args);
        }
    }

    private void onPurchaseClick(View view) {
        purchaseFromPopup();
    }

    /**
     * The variant name under CATEGORY tells GameListFragment which games to list.
     */
    private void showGameCategory(Bundle args, LabelledOption category) {
        Fragment fragment = new GameListFragment();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("CATEGORY", ((FreeChessVariant) category).name());
        showFragment(PanelType.GAMES, fragment, args);
    }

    /**
     * Keeps the popup lists in step with the cache; an attached server can bring both challenges
     * and seeks, so both are rebuilt.
     */
    @Override
    public void onCacheEvent(ServerRegistry registry, ServerEvent what, Object arg1, Object arg2) {
        if (hasBeenDestroyed()) {
            return;
        }

        // Check what type of event we have
        switch (what) {
            default:
                break;

            case CHALLENGES_UPDATED:
                refreshChallengeEntries();
                break;

            case SERVER_ATTACHED:
                refreshChallengeEntries();
                refreshSeekEntries();
                break;

            case SEEKS_UPDATED:
                refreshSeekEntries();
                break;
        }
    }

    /**
     * The flag is set even when writing the cache fails, so this session counts as purchased while
     * a later start must get the state from billing again.
     */
    private void cachePurchase() {
        try {
            writePurchaseCache(buildPurchaseKey());
        } catch (Exception e) {
            AnalyticsTracker.reportError(TAG, "Unable to cache purchase cipher", e);
        }

        // Set flag
        purchased = true;
    }

    private void onChallengePopupClick(AdapterView adapterView, View view, int position, long id) {
        handleChallengeEntry(position);
    }

    /**
     * Switches panel with no arguments.
     */
    public void selectSection(PanelType panelType) {
        switchSection(panelType, null);
    }

    /**
     * Starts from false so a missing file, an unreadable or undecryptable cipher, a wrong format
     * or any exception all leave the app unpurchased; only a record parsed as valid sets it true.
     */
    private void loadPurchaseState() {
        // Search the cache
        purchased = false;

        // First try to retrieve the stored cipher
        try {
            // Try to parse for validity
            PurchaseRecord record = parsePurchaseCache(readPurchaseCache());
            purchased = record != null && record.isValid();
        } catch (Exception e) {
            AnalyticsTracker.reportError(TAG, "Unable to determine whether purchase was made (using cache)", e);
        }
    }

    private void onSeekPopupClick(AdapterView adapterView, View view, int position, long id) {
        handleSeekEntry(position);
    }

    /**
     * Clears keep-screen-on and records the new section before building it, so helpers that
     * compare currentSection already see the new panel. The four server panels prompt for a
     * connection when no server is connected; currentSection still becomes the new panel while the
     * dialog is given the previous one. The action bar update and the analytics event follow every
     * switch.
     */
    public void switchSection(PanelType what, Bundle args) {
        PanelType previous = currentSection;
        if (previous != what) {
            // Reset GUI
            clearKeepScreenOn();
            currentSection = what;

            // Show selection
            switch (currentSection) {
                default:
                    break;

                case FREE_CHESS_SERVER:
                    showFreeChessServer(args);
                    break;

                case BOARDS:
                    showBoards(args);
                    break;

                case LIBRARIES:
                    showLibraries(args);
                    break;

                case OPENING_BOOKS:
                    showOpeningBooks(args);
                    break;

                case BOARD_SETUP:
                    showBoardSetup(args);
                    break;

                case ENDGAME_TABLES:
                    showEndgameTables(args);
                    break;

                case PLAYERS:
                    // Players, games, seeks and challenges all need a connected server; otherwise
                    // the connection dialog is shown instead of the panel.
                    if (server.isAnyServerConnected()) {
                        showPlayers(args);
                    } else {
                        // Need to prompt the user to connect to the FICS
                        new FreeServerDialog(this, chessController, this, previous).show();
                    }
                    break;

                case GAMES:
                    if (server.isAnyServerConnected()) {
                        showGames(args);
                    } else {
                        // Need to prompt the user to connect to the FICS
                        new FreeServerDialog(this, chessController, this, previous).show();
                    }
                    break;

                case SEEKS:
                    if (server.isAnyServerConnected()) {
                        showSeeks(args);
                    } else {
                        // Need to prompt the user to connect to the FICS
                        new FreeServerDialog(this, chessController, this, previous).show();
                    }
                    break;

                case CHALLENGES:
                    if (server.isAnyServerConnected()) {
                        showChallenges(args);
                    } else {
                        // Need to prompt the user to connect to the FICS
                        new FreeServerDialog(this, chessController, this, previous).show();
                    }
                    break;
                // Tournaments, like libraries and books, choose between a plain title and a
                // spinner depending on whether any exist.
                case TOURNAMENTS:
                    showTournaments(args);
                    break;

                case ENGINES:
                    showEngines(args);
                    break;
            }

            // Update action bar
            updateActionBar();

            // Now we can track the event
            AnalyticsTracker.getInstance(this).trackEventWithLabel("ui_action", "section_select", currentSection.name());
        }
    }

    /**
     * Same pattern as the challenge spinner, using the player status list and PlayersFragment.
     */
    private void setupPlayerSpinner(final Bundle args) {
        // Show the spinner bar
        showSpinnerBar();

        // Set the adapter
        sectionSpinner.setAdapter(playerCategoryAdapter);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (playerCategories != null && position < playerCategories.size()) {
                    showPlayerCategory(args, playerCategories.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Close the drawer
        closeDrawer();
    }

    /**
     * Callback for when purchases are updated
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Evaluate conditions
        if (billingResult.getResponseCode() == 0) {
            // On success each returned purchase is verified on its own, and a null list does
            // nothing; any other code, including the user cancelling, goes to showPurchaseFailed.
            if (purchases != null) {
                for (Purchase p : purchases) {
                    verifyPurchase(p);
                }
            }
        } else {
            // Show the purchase failure
            showPurchaseFailed(billingResult);
        }
    }

    /**
     * Always gives the fragment a non-null bundle before showing it under OPENING_BOOKS.
     */
    private void showOpeningBookPanel(Bundle args) {
        OpeningBookFragment fragment = new OpeningBookFragment();
        if (args == null) {
            args = new Bundle();
        }

        showFragment(PanelType.OPENING_BOOKS, fragment, args);
    }

    private void showPlayers(Bundle args) {
        clearTitle();
        setupPlayerSpinner(args);
    }

    /**
     * Callback for when sku details have been retrieved
     */
    private void onSkuDetailsLoaded(BillingResult result, List skuDetailsList) {
        // Only the first entry is used, since startPurchase asks for a single product; an empty or
        // null list launches nothing.
        if (result.getResponseCode() == 0) {
            if ((skuDetailsList != null) && (skuDetailsList.size() > 0)) {
                SkuDetails details = (SkuDetails) skuDetailsList.get(0);
                new StringBuilder().append("Resolved SKU: ").append(details);
                launchPurchaseFlow(details);
            }
        } else {
            String.format("Problem querying In-App Billing SKU: [%d] %s", result.getResponseCode(), result.getDebugMessage());
        }
    }

    /**
     * The status name under CATEGORY tells PlayersFragment which players to list.
     */
    private void showPlayerCategory(Bundle args, LabelledOption category) {
        Fragment fragment = new PlayersFragment();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("CATEGORY", ((FreeChessStatus) category).name());
        showFragment(PanelType.PLAYERS, fragment, args);
    }

    /**
     * Same pattern as the challenge spinner, using the seeker list and SeekFragment.
     */
    private void setupSeekSpinner(final Bundle args) {
        // Show the spinner bar
        showSpinnerBar();

        // Set the adapter
        sectionSpinner.setAdapter(seekCategoryAdapter);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (seekCategories != null && position < seekCategories.size()) {
                    showSeekCategory(args, seekCategories.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Close the drawer
        closeDrawer();
    }

    /**
     * Callback for when inventory is ready
     */
    private void onInventoryLoaded(String sku, BillingResult result, List purchases) {
        // Any owned purchase containing the product id with a valid signature rewrites the cache,
        // so each successful query restarts the 90-day window from now.
        if (result.getResponseCode() == 0) {
            // Iterate
            boolean found = false;
            for (Purchase p : (List<Purchase>) purchases) {
                if (p.getSkus().contains(sku) && isSignatureValid(p)) {
                    String.format("Found purchase matching SKU: %s. Purchase: %s", sku, p);
                    cachePurchase();
                    found = true;
                }
            }

            // Check if something was found
            if (!found) {
                String.format("No purchases matching SKU: %s", sku);
                loadPurchaseState();
            }

            scheduleStateUpdate();
        } else {
            // Fall back to the cached purchase state
            String.format("Problem querying In-App Billing inventory: [%d] %s", result.getResponseCode(), result.getDebugMessage());
            loadPurchaseState();
        }
    }

    /**
     * Decodes the subclass's signing key and checks the purchase's original JSON against its
     * signature; any exception counts as an invalid signature.
     */
    private boolean isSignatureValid(Purchase purchase) {
        try {
            return SignatureVerifier.verifySignature(CipherCodec.decodeKey(getSigningKey()), purchase.getOriginalJson(), purchase.getSignature());
        } catch (Exception e) {
            AnalyticsTracker.reportError(TAG, "Unable to verify purchase signature", e);
            return false;
        }
    }

    /**
     * The seeker name under CATEGORY tells SeekFragment which seeks to list.
     */
    private void showSeekCategory(Bundle args, LabelledOption category) {
        Fragment fragment = new SeekFragment();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("CATEGORY", ((SeekerType) category).name());
        showFragment(PanelType.SEEKS, fragment, args);
    }

    /**
     * Seeks use the spinner bar with an empty title.
     */
    private void showSeeks(Bundle args) {
        clearTitle();
        setupSeekSpinner(args);
    }

    /**
     * Returns the JSON string on the file's first line, or null when the file is absent,
     * unreadable or its first value is not a string, since the failed cast is caught too.
     */
    private String readPurchaseCache() {
        String cipher = null;
        File file = getFileStreamPath(cipherFile);
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(cipherFile)))) {
                JSONTokener tokenizer = new JSONTokener(reader.readLine());
                cipher = (String) tokenizer.nextValue();
            } catch (Exception e) {
                cipher = null;
            }
        }

        return cipher;
    }

    /**
     * Always gives the fragment a non-null bundle before showing it under TOURNAMENTS.
     */
    private void showTournamentPanel(Bundle args) {
        TournamentFragment fragment = new TournamentFragment();
        if (args == null) {
            args = new Bundle();
        }

        showFragment(PanelType.TOURNAMENTS, fragment, args);
    }

    /**
     * Same pattern as setupLibrarySpinner, with the tournament registry's current tournament.
     */
    private void setupTournamentSpinner(Bundle args) {
        // Show the spinner bar
        showSpinnerBar();

        // Setup spinner adapter
        sectionSpinner.setAdapter(tournamentAdapter);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TournamentRegistry.setCurrent((Tournament) tournamentAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Close the drawer
        closeDrawer();
        selectCurrentTournament();
    }

    /**
     * Passes the flag to the controller's setError; does nothing once the controller is released.
     */
    private void setServerConnectionEnabled(boolean flag) {
        if (chessController != null) {
            chessController.setError(flag);
        }
    }

    /**
     * Reloads first so the count check sees the registry as it is now.
     */
    private void showTournaments(Bundle args) {
        refreshTournaments();

        if (tournamentAdapter.getCount() == 0) {
            clearActionBarView();
            setTitle(PanelType.TOURNAMENTS.getLabelRes());
            showFragment(PanelType.TOURNAMENTS, new TournamentFragment(), args);
        } else {
            clearTitle();
            setupTournamentSpinner(args);
        }
    }

    /**
     * Names the game in a short toast after the controller reports it created.
     */
    private void showGameCreated(BaseGame game) {
        showMessage(getString(StringIds.game_created, game.toString()));
    }

    /**
     * Only sets the custom view and the flag; custom display is switched on by updateActionBar,
     * which switchSection calls after building the panel.
     */
    private void showSpinnerBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(spinnerLayout);
        }

        customViewShown = true;
    }

    /**
     * Direction is decided by comparing the logged-in name, without case, to the challenger and
     * then to the challenged; if neither matches, no dialog opens and the popup stays up.
     */
    private void handleChallengeEntry(int which) {
        if (which >= 0 && which < challengeEntries.size()) {
            // Get entry
            KeyValuePair<ChessServer, Challenge> p = challengeEntries.get(which);
            ChessServer server = p.getKey();
            Challenge conditions = p.getValue();

            // Determine what kind of challenge we have
            if (server.getUsername().equalsIgnoreCase(conditions.getChallenger())) {
                challengeDialog.showFor(server, conditions);
                popupWindow.dismiss();
            } else if (server.getUsername().equalsIgnoreCase(conditions.getChallenged())) {
                receivedChallengeDialog.showForGame(server, conditions);
                popupWindow.dismiss();
            }
        }
    }

    /**
     * A null fragment is ignored. Otherwise it replaces the content frame, the drawer row for the
     * panel is checked, the drawer closes and the menu is rebuilt.
     */
    private void showFragment(PanelType panelType, Fragment fragment, Bundle args) {
        if (fragment != null) {
            // Add the arguments
            if (args != null) {
                fragment.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction().replace(ViewIds.content_frame, fragment).commit();

            // Set the new item and close the drawer
            drawerList.setItemChecked(sections.indexOf(panelType), true);
            closeDrawer();

            // Refresh the menu
            supportInvalidateOptionsMenu();
        }
    }

    private void clearTitle() {
        setTitle("");
    }

    /**
     * Any seek row, whoever owns it, opens the seek dialog; out-of-range positions are ignored.
     */
    private void handleSeekEntry(int which) {
        if (which >= 0 && which < seekEntries.size()) {
            // Get entry
            KeyValuePair<ChessServer, Seek> p = seekEntries.get(which);
            ChessServer server = p.getKey();
            Seek conditions = p.getValue();
            seekDialog.showItem(server, conditions);
        }
    }

    /**
     * Needs drawerLayout and drawerList from setupDrawer.
     */
    private void closeDrawer() {
        drawerLayout.closeDrawer(drawerList);
    }

    /**
     * Closes the popup before purchase begins.
     */
    private void purchaseFromPopup() {
        popupWindow.dismiss();
        startPurchase(getProductId());
    }

    /**
     * Tracks the dialog being shown and the user's choice; accepting starts the purchase for the
     * subclass's product.
     */
    private void showLicenseDialog(String description) {
        AnalyticsTracker.getInstance(this).trackEvent("license_event", "license_demand_shown");
        new MessageDialog(this, chessController, StringIds.license_required_title, description, new MessageDialog.ChoiceListener() {
            @Override
            public void onConfirm() {
                AnalyticsTracker.getInstance(BaseChessActivity.this).trackEvent("license_event", "license_demand_accept");
                startPurchase(getProductId());
            }

            @Override
            public void onDecline() {
                AnalyticsTracker.getInstance(BaseChessActivity.this).trackEvent("license_event", "license_demand_decline");
            }
        }).show();
    }

    /**
     * Registering or removing a book rebuilds the panel only while it is visible; a change of
     * current book shows the book panel and syncs the spinner.
     */
    @Override
    public void onEvent(BookEvent event, Object arg1, Object arg2) {
        if (hasBeenDestroyed()) {
            return;
        }

        // Check the event
        switch (event) {
            default:
                break;

            case BOOK_REGISTERED:
            case BOOK_UNREGISTERED:
                if (currentSection == PanelType.OPENING_BOOKS) {
                    showOpeningBooks(null);
                }
                break;

            case CURRENT_BOOK_CHANGED:
                selectCurrentBook();
                break;
        }
    }

    /**
     * Purchases for other products are ignored. For this product a valid signature triggers two
     * independent async calls, a details query for analytics and the acknowledgement, and only a
     * successful acknowledgement caches the purchase; a failed check shows an error naming the
     * product.
     */
    private void verifyPurchase(Purchase purchase) {
        try {
            // Check if one of the products was purchased
            String sku = getProductId();
            if (purchase.getSkus().contains(sku)) {
                if (SignatureVerifier.verifySignature(CipherCodec.decodeKey(getSigningKey()), purchase.getOriginalJson(), purchase.getSignature())) {
                    new StringBuilder().append("Verified purchase complete: ").append(purchase);

                    // Query the details of the purchased SKUs
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(purchase.getSkus())
                            .setType("inapp")
                            .build();

                    // Dispatch query
                    billingClient.querySkuDetailsAsync(params, (result, skuList) -> recordPurchase(purchase, result, skuList));

                    // Acknowledge the purchase
                    AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgeParams, result -> onPurchaseAcknowledged(result));
                } else {
                    postErrorMessage(String.format("%s: Signature verification failed for SKU: %s", getString(StringIds.purchase_failed), sku));
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.reportError(TAG, "Unexpected error while completing purchase", e);
        }
    }

    /**
     * Flattens the cache's per-server map into pairs, skipping names the cache can no longer
     * resolve to a server and null lists; row order follows the map's key iteration. The header
     * hides when the list is empty and the popup button is re-evaluated.
     */
    private void refreshChallengeEntries() {
        // Refresh local cache
        Map<String, List<Challenge>> challenges = serverCache.getChallengesByServer();
        challengeEntries.clear();
        for (String name : challenges.keySet()) {
            // Get the server for this name, if possible
            ChessServer server = serverCache.getServer(name);
            if (server != null) {
                // Retrieve challenges
                List<Challenge> list = challenges.get(name);
                if (list != null) {
                    for (Challenge challenge : list) {
                        challengeEntries.add(new SimpleKeyValuePair<>(server, challenge));
                    }
                }
            }
        }

        // Update adapter
        challengePopupAdapter.notifyDataSetChanged();
        challengeHeaderText.setVisibility(challengeEntries.size() > 0 ? View.VISIBLE : View.GONE);

        // Update button
        updatePopupButton();
    }

    /**
     * Same flattening as refreshChallengeEntries, for seeks.
     */
    private void refreshSeekEntries() {
        // Refresh local cache
        Map<String, List<Seek>> seeks = serverCache.getSeeksByServer();
        seekEntries.clear();
        for (String name : seeks.keySet()) {
            // Get the server for this name, if possible
            ChessServer server = serverCache.getServer(name);
            if (server != null) {
                // Retrieve seeks
                List<Seek> list = seeks.get(name);
                if (list != null) {
                    for (Seek seek : list) {
                        seekEntries.add(new SimpleKeyValuePair<>(server, seek));
                    }
                }
            }
        }

        // Update adapter
        seekPopupAdapter.notifyDataSetChanged();
        seekHeaderText.setVisibility(seekEntries.size() > 0 ? View.VISIBLE : View.GONE);

        // Update button
        updatePopupButton();
    }

    /**
     * Decrypts the cipher and splits it on a literal pipe; exactly three parts are required. It is
     * valid only if the first part equals this device's ANDROID_ID and the current time lies after
     * the issue date and before the expiry date; for example a cipher written today gives valid
     * true tomorrow, and false on another device or 91 days later. Decryption or date parse errors
     * return null.
     */
    private PurchaseRecord parsePurchaseCache(String cipher) {
        // Check that we have a cipher to work with
        if (cipher == null) {
            return null;
        }

        try {
            // Decrypt the key
            String plainText = CipherCodec.decrypt(cipher);

            // Retrieve device identifier
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // Verify plain text
            if (plainText.length() > 0) {
                // Tokenize by pipe (need to quote pipe character since split accepts a regex)
                String[] parts = plainText.split(Pattern.quote("|"));

                // Copy parts
                if (parts.length == 3) {
                    String device = parts[0];
                    Date issueDate, expiryDate;

                    // Parse dates
                    issueDate = dateFormat.parse(parts[1]);
                    expiryDate = dateFormat.parse(parts[2]);
                    Date currentDate = new Date();

                    // Determine if the record is valid
                    boolean isValid = device.equals(deviceId) && issueDate != null && issueDate.before(currentDate) && expiryDate != null && expiryDate.after(currentDate);

                    // Return record
                    return new PurchaseRecord(device, issueDate, expiryDate, isValid);
                }
            }
        } catch (Exception e) {
            // Do nothing
        }

        // Cache was invalid
        return null;
    }

    /**
     * Acts only when the keep-screen-on preference is set, the same test keepScreenOn uses before
     * adding the flag.
     */
    private void clearKeepScreenOn() {
        if (Prefs.getBoolean(this, StringIds.pref_keep_screen_on, false)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Opens the sent-challenge dialog for a challenge the server reports as issued.
     */
    private void handleIssuedChallenge(ChessServer server, Challenge conditions) {
        challengeDialog.showFor(server, conditions);
    }

    @Override
    public void onServerEvent(ChessServer server, ServerEvent2 what, Object arg1, Object arg2) {
        if (hasBeenDestroyed()) {
            return;
        }

        // The server reports on its own threads (connect, login, reader); views change on the
        // main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            postToMain(() -> onServerEvent(server, what, arg1, arg2));
            return;
        }

        // arg1 carries the event payload and its type depends on the case (Challenge, Seek,
        // TakebackMessage, Fen, a game id or a message); RATING_CHANGED also uses arg2 as the time
        // control.
        switch (what) {
            default:
                break;

            // Every connection state change goes through one refresh path, so the drawer and
            // category lists match the connected servers.
            case CONNECTED:
            case ATTACHED:
            case DISCONNECTED:
            case AUTHENTICATED:
                onConnectionStateChanged(what);
                break;

            case ERROR:
                showError((Exception) arg1);
                break;

            case CHALLENGE_ISSUED:
                handleIssuedChallenge(server, (Challenge) arg1);
                break;

            case SEEK_ISSUED:
                issueSeek(server, (Seek) arg1);
                break;

            case SEEK_ACCEPTED:
                showSeekAccepted(server, (Seek) arg1);
                break;

            case SEEK_WITHDRAWN:
                showSeekWithdrawn(server, (Seek) arg1);
                break;

            case SEEK_MATCHED:
                showSeekMatched(server, (Seek) arg1);
                break;

            case ISSUED_CHALLENGE_DECLINED:
                showChallengeDeclined((Challenge) arg1);
                break;

            case ISSUED_CHALLENGE_ACCEPTED:
                showChallengeAccepted((Challenge) arg1);
                break;

            case ISSUED_CHALLENGE_PROPOSED:
                dismissChallengeDialog();
                break;

            case ISSUED_CHALLENGE_NOT_MET_CRITERIA:
                showChallengeNotMet((Challenge) arg1);
                break;

            case CHALLENGE_RECEIVED:
                handleReceivedChallenge(server, (Challenge) arg1);
                break;

            case RECEIVED_CHALLENGE_WITHDRAWN:
                showChallengeWithdrawn((Challenge) arg1);
                break;

            // The game id payload arrives boxed and is unboxed to a long here.
            case GAME_OBSERVATION_STARTED:
                showObservationStarted((long) arg1);
                break;

            case GAME_OBSERVATION_REJECTED:
                showMessage((String) arg1);
                break;

            case TAKEBACK_SENT:
                showTakebackSent((TakebackMessage) arg1);
                break;

            case TAKEBACK_ACCEPTED:
                showTakebackAccepted(server, (TakebackMessage) arg1);
                break;

            case TAKEBACK_DECLINED:
                showTakebackDeclined(server, (TakebackMessage) arg1);
                break;

            case TAKEBACK_UPDATED:
                showTakebackUpdated((TakebackMessage) arg1);
                break;

            case RATING_CHANGED:
                showRatingChanged(server, (Fen) arg1, (GameType) arg2);
                break;
        }
    }

    /**
     * Adds the keep-screen-on window flag only when the preference allows it; called only for the
     * boards panel.
     */
    private void keepScreenOn() {
        if (Prefs.getBoolean(this, StringIds.pref_keep_screen_on, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Opens the incoming-challenge dialog for a challenge just received.
     */
    private void handleReceivedChallenge(ChessServer server, Challenge conditions) {
        receivedChallengeDialog.showForGame(server, conditions);
    }

    /**
     * Shows the failure text with the library's debug message through postErrorMessage.
     */
    private void showPurchaseFailed(BillingResult result) {
        new StringBuilder().append("Purchase failed: ").append(result);
        String message = String.format("%s %s", getString(StringIds.purchase_failed), result.getDebugMessage());
        postErrorMessage(message);
    }

    /**
     * Refreshes the drawer and all four server category lists first; on a disconnect, a panel that
     * needs a server is left for BOARDS.
     */
    private void onConnectionStateChanged(ServerEvent2 type) {
        // Update drawer first
        refreshSections();
        refreshPlayerCategories();
        refreshGameCategories();
        refreshChallengeCategories();
        refreshSeekCategories();

        // Verify the status of the connection
        if (type == ServerEvent2.DISCONNECTED) {
            PanelType panel = currentSection;
            if (panel == PanelType.PLAYERS || panel == PanelType.GAMES || panel == PanelType.SEEKS || panel == PanelType.CHALLENGES) {
                selectSection(PanelType.BOARDS);
            }
        }
    }

    /**
     * Plain text is device id, issue time and expiry time joined by pipes, the layout
     * parsePurchaseCache expects, then encrypted; the checked exceptions come from the encryption
     * call.
     */
    private String buildPurchaseKey() throws UnsupportedEncodingException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Retrieve purchase data
        String plainText = String.format("%s|%s|%s", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), dateFormat.format(new Date()), dateFormat.format(calculateExpiryDate(new Date())));

        // Generate the cipher text
        String cipherText = CipherCodec.encrypt(plainText);
        return cipherText;
    }

    private void showMessage(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Adds 90 calendar days in the default calendar, so a purchase cached now expires at the same
     * clock time 90 days later.
     */
    private Date calculateExpiryDate(Date purchase) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(purchase);

        // Purchase is valid for 90 days
        cal.add(Calendar.DATE, 90);
        return cal.getTime();
    }

    /**
     * Toast naming the id of the game now being observed.
     */
    private void showObservationStarted(long gameId) {
        String message = getString(StringIds.observation_started, gameId);
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Closes the sent-challenge dialog and names the player who accepted.
     */
    private void showChallengeAccepted(Challenge challenge) {
        // Get rid of dialog
        if (challengeDialog != null) {
            challengeDialog.dismiss();
        }

        String message = getString(StringIds.challenge_accepted, challenge.getChallenged());
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Closes the sent-challenge dialog and names the player who declined.
     */
    private void showChallengeDeclined(Challenge challenge) {
        // Get rid of dialog
        if (challengeDialog != null) {
            challengeDialog.dismiss();
        }

        String message = getString(StringIds.challenge_declined, challenge.getChallenged());
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Closes the sent-challenge dialog and names the player whose criteria were not met.
     */
    private void showChallengeNotMet(Challenge challenge) {
        // Get rid of dialog
        if (challengeDialog != null) {
            challengeDialog.dismiss();
        }

        String message = getString(StringIds.challenge_criteria_not_met, challenge.getChallenged());
        showToast(message, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Injects the shared game state, or one of its sub-models, into each fragment by type; one
        // fragment can match several checks. Fragments restored by super.onCreate attach here,
        // which is why onCreate creates settingsProvider before calling super.
        super.onAttachFragment(fragment);

        // Get the game state container
        BoardPresenter presenter = settingsProvider.getGameState();

        // Check what kind of fragment it is
        if (fragment instanceof BoardHostFragment) {
            ((BoardHostFragment) fragment).setPresenter(presenter);
        }

        if (fragment instanceof GameScreenFragment) {
            ((GameScreenFragment) fragment).setSession(presenter);
        }

        if (fragment instanceof EngineAnalysisFragment) {
            ((EngineAnalysisFragment) fragment).setModel(presenter.getAnalysisModel());
        }

        if (fragment instanceof CommentFragment) {
            ((CommentFragment) fragment).setModel(presenter.getCommentModel());
        }

        if (fragment instanceof EngineInfoFragment) {
            ((EngineInfoFragment) fragment).setEngineModel(presenter.getEngineModel());
        }

        if (fragment instanceof EvaluationFragment) {
            ((EvaluationFragment) fragment).setCommentModel(presenter.getSecondaryCommentModel());
        }

        if (fragment instanceof MovesFragment) {
            ((MovesFragment) fragment).setMovesModel(presenter.getMovesModel());
        }

        // Fully qualified because the OpeningBookFragment imported at the top of the file is a
        // different class.
        if (fragment instanceof app.chess.ui.OpeningBookFragment) {
            ((app.chess.ui.OpeningBookFragment) fragment).setBookModel(presenter.getBookModel());
        }

        if (fragment instanceof GameTimerFragment) {
            ((GameTimerFragment) fragment).setTimerModel(presenter.getTimerModel());
        }

        if (fragment instanceof GameNavigatorFragment) {
            ((GameNavigatorFragment) fragment).setNavigatorModel(presenter.getNavigatorModel());
        }
    }

    /**
     * Turns controller events into progress dialogs, board selection, toasts and the license
     * prompt, ignoring anything that arrives after destruction.
     */
    @Override
    public void onGameEvent(AppSettings controller, GameEvent what, Object arg1, Object arg2) {
        if (hasBeenDestroyed()) {
            return;
        }

        // Check what type of event we have
        switch (what) {
            default:
                break;

            case ERROR:
                showError((Exception) arg1);
                break;

            // Any dialog still showing is dismissed first, so at most one indeterminate progress
            // dialog is tracked.
            case SHOW_PROGRESS:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                progressDialog = ProgressDialog.show(this, "", (String) arg1, true);
                break;

            case HIDE_PROGRESS:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;

            // Moves to BOARDS if needed, then aligns the spinner with the new active game.
            case ACTIVE_GAME_CHANGED:
                selectSection(PanelType.BOARDS);
                selectCurrentBoard();
                break;

            case GAME_CREATED:
                showGameCreated((BaseGame) arg1);
                break;

            // Only the items are replaced; the spinner selection is left to selectCurrentBoard.
            case GAMES_CHANGED:
                refreshBoardAdapter();
                break;

            case ACTIVE_GAME_STATE_CHANGED:
                boardAdapter.notifyDataSetChanged();
                break;

            case SHOW_PURCHASE_DIALOG:
                showLicenseDialog((String) arg1);
                break;
        }
    }

    /**
     * Billing is set up on every creation; the tips dialog shows only on a fresh start with the
     * preference on, not when the activity is recreated.
     */
    protected void onStartupChecks(Bundle savedInstanceState) {
        // Set up the billing manager
        setupBilling();

        // Check if we need to show the tips dialog
        boolean show = Prefs.getBoolean(this, StringIds.pref_show_tips, true);
        if (show && savedInstanceState == null) {
            DetailInfoDialog dialog = new DetailInfoDialog(this, chessController, false);
            dialog.show();
        }
    }

    /**
     * Same pattern as the book events, for tournaments and the tournaments panel.
     */
    @Override
    public void onEvent(RegistryEvent event, Object arg1, Object arg2) {
        if (hasBeenDestroyed()) {
            return;
        }

        // Check the event
        switch (event) {
            default:
                break;

            case TOURNAMENT_REGISTERED:
            case TOURNAMENT_UNREGISTERED:
                if (currentSection == PanelType.TOURNAMENTS) {
                    showTournaments(null);
                }
                break;

            case CURRENT_TOURNAMENT_CHANGED:
                selectCurrentTournament();
                break;
        }
    }

    /**
     * Clears the restricted flag on the shared game state; called when a purchase is recorded.
     */
    protected void disableSettingsFlag() {
        settingsProvider.getGameState().setRestricted(false);
    }

    /**
     * The button is shown when there is any challenge, any seek or a visible purchase prompt; it
     * is null before initSpinnerBar runs and after onDestroy.
     */
    protected void updatePopupButton() {
        if (popupButton != null) {
            boolean visible = (challengeEntries.size() > 0 || seekEntries.size() > 0 || purchaseText.getVisibility() == View.VISIBLE);
            popupButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // One request code makes the controller refresh its connections; the other makes the
        // current login fragment, if that is what the content frame holds, log in.
        switch (requestCode) {
            case 11002: {
                if (chessController != null) {
                    chessController.refreshConnections();
                }
            }
            break;

            case 11001: {
                Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.content_frame);
                if (fragment instanceof ServerLoginFragment) {
                    ((ServerLoginFragment) fragment).login();
                }
            }
            break;
        }
    }

    /**
     * As the task root, back goes to BOARDS from any other panel and asks to exit from BOARDS;
     * otherwise the default back behaviour applies.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            if (currentSection == PanelType.BOARDS) {
                ExitConfirmDialogs.createExitDialog(this, chessController).show();
            } else {
                selectSection(PanelType.BOARDS);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The drawer toggle must see configuration changes to keep its indicator right, and the action
     * bar is redrawn afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass the configuration to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);

        // Update all views as necessary
        updateActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restore debugging logging state
        EngineLog.restoreLogUri(this);

        // Initialize settings
        Prefs.setDefaults(this);
        // Registers this activity for preference changes, which onSharedPreferenceChanged handles.
        Prefs.registerListener(this, this);

        // Initialize the game library manager
        GameLibraryManager.addListener(this);

        // Initialize the opening book manager
        OpeningBookManager.addListener(this);

        // Initialize the engine registry
        EngineRegistry.initialize(this);

        // Initialize modules
        OpeningBookManager.init(this);
        TablebaseManager.init(this);
        EcoLibrary.load(this);

        // Set-up game state before any signals are handled
        settingsProvider = new GameActivityHelper(this);

        // Initialize the server service
        server = new ServerServiceManager();
        // The cache restores its own saved state from the bundle before anything reads from it.
        serverCache = new ServerDataCache(server);
        serverCache.restoreState(this, savedInstanceState);
        gameStore = new GameFactory(server);
        // Goes through the overridable factory so subclasses can provide another controller.
        chessController = createController(settingsProvider, gameStore, server);

        // Store the chess controller as a tournament registry host
        TournamentRegistry.setHost(chessController);
        TournamentRegistry.addListener(this);

        // Initialize dialogs
        challengeDialog = new OfferDetailDialog(this, chessController);
        receivedChallengeDialog = new GameInfoDialog(this, chessController);
        seekDialog = new ItemInfoDialog(this, chessController);
        // The controller and dialogs exist before super.onCreate so fragments restored during it
        // find what they need.
        super.onCreate(savedInstanceState);

        // Restore state
        chessController.restoreGames(savedInstanceState);

        // Set up service listener
        server.addServerEventListener(this);

        // Set the layout
        setContentView(LayoutIds.activity_main);

        // Initialize Ads SDK
        MobileAds.initialize(this);

        // Do init stuff for drawer
        initBoardAdapter();
        // Order matters here: the board adapter before the spinner bar that installs it, the popup
        // adapters before setupPopup binds them, the spinner layout before setupDrawer puts it in
        // the action bar, and the category adapters last.
        initLibraryAdapter();
        initOpeningBookAdapter();
        initTournamentAdapter();
        initChallengeAdapter();
        initSeekAdapter();
        initSpinnerBar();
        setupPopup();
        setupDrawer();
        initPlayerCategoryAdapter();
        initGameCategoryAdapter();
        initChallengeCategories();
        initSeekCategoryAdapter();
        initEndgameAdapter();

        // Check if we can handle any available intent
        if (!handleIntent()) {
            // See if saved instance can be used
            if (savedInstanceState != null) {
                // The section was saved by label resource id, so fromLabelRes turns it back into
                // the panel.
                selectSection(PanelType.fromLabelRes(savedInstanceState.getInt("currentSection")));
            } else {
                // Just show the boards as the initial section
                selectSection(PanelType.BOARDS);
            }
        }

        // Check for other start functions
        onStartupChecks(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Keeps the result of the superclass call and adds the main menu items on top.
        boolean retVal = super.onCreateOptionsMenu(menu);
        menuInflater.inflate(MenuIds.main, menu);
        return retVal;
    }

    /**
     * Unregisters listeners, then releases the controller, engine registry, server, cache and
     * billing client before dropping views and lists; event handlers that could still run check
     * hasBeenDestroyed first.
     */
    @Override
    public void onDestroy() {
        // Unregister settings listeners
        Prefs.unregisterListener(this, this);

        // Unregister listeners
        TournamentRegistry.removeListener(this);
        GameLibraryManager.removeListener(this);
        OpeningBookManager.removeListener(this);

        // Release game dialogs
        challengeDialog = null;
        receivedChallengeDialog = null;
        seekDialog = null;
        settingsProvider = null;

        // Perform cleanup of chess controller
        chessController.onDestroy();
        chessController = null;

        // Shutdown the engine registry
        EngineRegistry.shutdown();

        // Release the server
        server.removeServerEventListener(this);
        server = null;

        // Perform cleanup of cache
        serverCache.onDestroy();
        serverCache = null;

        // Stop the billing manager
        billingClient.endConnection();
        billingClient = null;

        // Release adapters, lists and views
        boardAdapter = null;
        libraryAdapter = null;
        openingBookAdapter = null;
        tournamentAdapter = null;
        playerCategoryAdapter = null;
        gameCategoryAdapter = null;
        challengeCategoryAdapter = null;
        seekCategoryAdapter = null;
        endgameCategoryAdapter = null;
        challengePopupAdapter = null;
        seekPopupAdapter = null;
        challengeEntries = null;
        seekEntries = null;
        gameStore = null;
        challengeCategories = null;
        gameCategories = null;
        playerCategories = null;
        seekCategories = null;
        endgameCategories = null;
        sectionSpinner = null;
        popupButton = null;
        spinnerLayout = null;
        drawerList = null;
        drawerLayout = null;
        drawerToggle = null;
        challengeHeaderText = null;
        challengePopupList = null;
        purchaseText = null;
        popupView = null;
        seekHeaderText = null;
        seekPopupList = null;
        purchaseBanner = null;
        sections = null;
        currentSection = null;
        drawerAdapter = null;
        super.onDestroy();
    }

    /**
     * Stores the new intent so the handleIntent call in onResume processes it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Let the drawer toggle handle item selection. It will return
        // true if it handled the selection
        if (drawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        }

        int itemId = menuItem.getItemId();
        // Help is shown for the current section; this branch falls through and returns false.
        if (itemId == ViewIds.menu_help) {
            new HelpDialog(this, chessController, currentSection).show();
        } else {
            if (itemId == ViewIds.menu_settings) {
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }
            if (itemId == ViewIds.menu_exit) {
                ExitConfirmDialogs.createExitDialog(this, chessController).show();
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors onResume in reverse: listeners and the activity link are removed so no events reach
     * a paused activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        clearKeepScreenOn();

        // Remove the controller listeners
        chessController.removeListener(this);
        chessController.detachActivity(this);
        chessController.onPause();
        server.onPause();
        serverCache.removeServerListener(this);
        serverCache.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the restored drawer state.
        drawerToggle.syncState();
    }

    /**
     * Re-registers everything onPause removed, re-checks purchases on every resume and handles any
     * pending or newly delivered intent.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Bind the service
        serverCache.addServerListener(this);
        serverCache.bindServices(this);
        server.onResume();
        chessController.addListener(this);
        chessController.attachActivity(this);
        chessController.onResume();

        // Refresh all inventory
        refreshInventory();
        handleIntent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store states
        outState.putBundle("chessController", chessController.saveState());
        // The controller and cache each save their own bundle; the section is stored by label
        // resource id for onCreate.
        outState.putBundle("chessServerCache", serverCache.saveState());

        // Store the current section
        outState.putInt("currentSection", currentSection.getLabelRes());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A theme change needs the activity recreated; the board display keys below only reload
        // the shared game state's preferences.
        if (key.equals(getString(StringIds.pref_theme))) {
            recreate();
        }

        if (key.equals(getString(StringIds.pref_piece_set)) || key.equals(getString(StringIds.pref_board_colors)) || key.equals(getString(StringIds.pref_show_coordinates))
                || key.equals(getString(StringIds.pref_highlight_last_move)) || key.equals(getString(StringIds.pref_show_legal_moves)) || key.equals(getString(StringIds.pref_animate_moves))
                || key.equals(getString(StringIds.pref_move_notation)) || key.equals(getString(StringIds.pref_board_orientation)) || key.equals(getString(StringIds.pref_show_captured))) {
            settingsProvider.getGameState().reloadPreferences();
        }
    }

    /**
     * Updates view component flags based on whether purchase was made
     */
    protected void updatePurchaseViews() {
        // Flag: Hide all components that indicate a purchase must be made
        purchaseText.setVisibility(View.GONE);
        // Everything is hidden first and shown again only when no purchase is recorded, then the
        // popup button is re-evaluated.
        purchaseBanner.setVisibility(View.GONE);

        // Check purchase flag
        if (!purchased) {
            purchaseText.setVisibility(View.VISIBLE);
            purchaseBanner.setVisibility(View.VISIBLE);
        }

        // Update button
        updatePopupButton();
    }

    /**
     * Default factory used by onCreate; subclasses may override it to supply a different
     * controller.
     */
    protected AppSettings createController(GameActivityHelper stateContainer, GameFactory gameStore, ServerManager server) {
        return new GameController(this, stateContainer, gameStore, server, false);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        this.title = title;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(this.title);
    }

    /**
     * Product id that the inventory check, purchase verification and purchase flow all compare
     * against.
     */
    protected abstract String getProductId();

    /**
     * Title shown in the action bar while the drawer is open.
     */
    protected abstract String getDrawerTitle();

    /**
     * Encoded key handed to CipherCodec.decodeKey before signature checks.
     */
    protected abstract byte[] getSigningKey();

    // Getters / setters
    public AppSettings getChessController() {

        // Null after onDestroy.
        return chessController;
    }


}
