/*
 * Lists the game summaries of the current game library and lets the user filter them by text, sort
 * them by a column, pick one, open it, and import a new library file. Summaries are loaded on a
 * background thread by loadLibrary. postRefresh then hands control back to the main thread, where
 * updateList copies them into allGames and filterGames builds the visibleGames subset that
 * GameListAdapter draws. The sort order lives in sortOrder: onResume reads it from preferences,
 * SortMenuProvider writes it, and each sort click runs loadCurrentLibrary again. onResume
 * registers this fragment as a library listener and onPause removes it, so CURRENT_LIBRARY_CHANGED
 * events reach it only between those two calls.
 */
package app.boards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;

import app.chess.DrawableIds;
import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.main.BaseChessActivity;
import app.dialog.FileDetailsDialog;
import app.library.GameLibrary;
import app.library.GameLibraryManager;
import app.library.LibraryEvent;
import app.library.LibraryEventListener;
import app.library.LibrarySource;
import app.pgn.GameComparator;
import app.pgn.GameInfo;
import app.pgn.GameRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows the list of games from the current game library
 */
public class LibraryFragment extends BaseFragment implements
        Toolbar.OnMenuItemClickListener, LibraryEventListener {
    /**
     * Supplies the sort submenu attached to the sort action item in setupMenu. Each choice toggles
     * sortOrder, stores it in preferences and reloads the list.
     */
    public class SortMenuProvider extends ActionProvider implements
            MenuItem.OnMenuItemClickListener {

        public SortMenuProvider(Context context) {
            super(context);
        }

        /**
         * Returning true makes the menu ask for a submenu, which onPrepareSubMenu fills each time
         * it is opened.
         */
        @Override
        public boolean hasSubMenu() {
            return true;
        }

        /**
         * No custom action view is needed; the item shows only as a menu entry that opens the
         * submenu.
         */
        @Override
        public View onCreateActionView() {
            return null;
        }

        @Override
        public void onPrepareSubMenu(SubMenu menu) {
            // The submenu is rebuilt on every opening, so clearing it first keeps the six entries
            // from being added again.
            menu.clear();

            MenuItem eventItem = menu
                    .add(0, ViewIds.U8, 0, StringIds.N8)
                    .setOnMenuItemClickListener(this);
            MenuItem siteItem = menu.add(0, ViewIds.V8, 0,
                    StringIds.O8).setOnMenuItemClickListener(this);
            MenuItem dateItem = menu.add(0, ViewIds.S8, 0,
                    StringIds.L8).setOnMenuItemClickListener(this);
            MenuItem whiteItem = menu.add(0, ViewIds.W8, 0,
                    StringIds.P8).setOnMenuItemClickListener(
                    this);
            MenuItem blackItem = menu.add(0, ViewIds.R8, 0,
                    StringIds.K8).setOnMenuItemClickListener(
                    this);
            MenuItem eloItem = menu.add(0, ViewIds.T8, 0,
                    StringIds.M8).setOnMenuItemClickListener(this);

            // Only the item matching the current order gets an icon, DrawableIds.y for the
            // ascending variants and DrawableIds.A for the descending ones; with no saved order
            // (null) no item is marked.
            if (sortOrder != null) {
                switch (sortOrder) {
                case EVENT_ASC:
                    eventItem.setIcon(DrawableIds.y);
                    break;
                case EVENT_DESC:
                    eventItem.setIcon(DrawableIds.A);
                    break;
                case SITE_ASC:
                    siteItem.setIcon(DrawableIds.y);
                    break;
                case SITE_DESC:
                    siteItem.setIcon(DrawableIds.A);
                    break;
                case DATE_ASC:
                    dateItem.setIcon(DrawableIds.y);
                    break;
                case DATE_DESC:
                    dateItem.setIcon(DrawableIds.A);
                    break;
                case WHITE_PLAYER_ASC:
                    whiteItem.setIcon(DrawableIds.y);
                    break;
                case WHITE_PLAYER_DESC:
                    whiteItem.setIcon(DrawableIds.A);
                    break;
                case BLACK_PLAYER_ASC:
                    blackItem.setIcon(DrawableIds.y);
                    break;
                case BLACK_PLAYER_DESC:
                    blackItem.setIcon(DrawableIds.A);
                    break;
                case ELO_ASC:
                    eloItem.setIcon(DrawableIds.y);
                    break;
                case ELO_DESC:
                    eloItem.setIcon(DrawableIds.A);
                    break;
                }
            }
        }

        /**
         * Clicking the column that is already sorted flips its direction; clicking any other
         * column starts a new order.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final int menuId = item.getItemId();
            // Event, site, white and black start ascending, e.g. from DATE_DESC a click on event
            // gives EVENT_ASC, and a second click gives EVENT_DESC.
            if (menuId == ViewIds.U8) {
                sortOrder = sortOrder == GameInfo.SortOrder.EVENT_ASC ? GameInfo.SortOrder.EVENT_DESC
                        : GameInfo.SortOrder.EVENT_ASC;
            }

            else if (menuId == ViewIds.V8) {
                sortOrder = sortOrder == GameInfo.SortOrder.SITE_ASC ? GameInfo.SortOrder.SITE_DESC
                        : GameInfo.SortOrder.SITE_ASC;
            }

            else if (menuId == ViewIds.S8) {
                // Date starts descending instead: from null a click gives DATE_DESC, the next
                // gives DATE_ASC, then DATE_DESC again.
                sortOrder = sortOrder == GameInfo.SortOrder.DATE_DESC ? GameInfo.SortOrder.DATE_ASC
                        : GameInfo.SortOrder.DATE_DESC;
            }

            else if (menuId == ViewIds.W8) {
                sortOrder = sortOrder == GameInfo.SortOrder.WHITE_PLAYER_ASC ? GameInfo.SortOrder.WHITE_PLAYER_DESC
                        : GameInfo.SortOrder.WHITE_PLAYER_ASC;
            }

            else if (menuId == ViewIds.R8) {
                sortOrder = sortOrder == GameInfo.SortOrder.BLACK_PLAYER_ASC ? GameInfo.SortOrder.BLACK_PLAYER_DESC
                        : GameInfo.SortOrder.BLACK_PLAYER_ASC;
            } else if (menuId == ViewIds.T8) {
                // Elo also starts descending, toggling between ELO_DESC and ELO_ASC.
                sortOrder = sortOrder == GameInfo.SortOrder.ELO_DESC ? GameInfo.SortOrder.ELO_ASC
                        : GameInfo.SortOrder.ELO_DESC;
            }

            // Save the sort order
            if (sortOrder != null) {
                // The enum name is stored so onResume can restore it through SortOrder.fromName on
                // the next visit.
                Prefs.putString(requireActivity(),
                        StringIds.m7, sortOrder.name());
            }

            // Reloads through loadCurrentLibrary so the new order is applied: updateList runs if
            // summaries are loaded, otherwise a background load starts.
            loadCurrentLibrary();
            return true;
        }
    }

    /**
     * Draws one row per game. It is backed by visibleGames, the same list filterGames fills in
     * place, so the row count follows each filter and sort.
     */
    public class GameListAdapter extends
            ArrayAdapter<GameInfo> {
        public GameListAdapter(Context context, List<GameInfo> objects) {
            super(context, LayoutIds.f0, objects);
        }

        /**
         * Wraps the black rating in parentheses, e.g. "2450" gives "(2450)"; an empty string or
         * "0" gives "" so unrated players show nothing. getBlackElo must not be null, since
         * length() is called on it directly.
         */
        private String formatBlackElo(final GameInfo game) {
            if (game.getBlackElo().length() > 0
                    && !game.getBlackElo().equals("0")) {
                return "("
                        + game.getBlackElo() + ")";
            } else {
                return "";
            }
        }

        /**
         * A null result becomes empty and shows nothing; otherwise it is wrapped in parentheses,
         * e.g. "1-0" gives "(1-0)".
         */
        private String formatResult(final GameInfo game) {
            String gameResult = game.getFinalResult() != null ? game
                    .getFinalResult() : "";
            // Both spellings of a draw are shown with the one-half character, so "1/2-1/2" and
            // "1/2" both end up as "(½-½)".
            if (gameResult.equals("1/2-1/2")
                    || gameResult.equals("1/2")) {
                gameResult = "\u00BD-\u00BD";
            }

            return gameResult.length() > 0 ? "("
                    + gameResult + ")" : gameResult;
        }

        /**
         * Same rule as formatBlackElo for the white rating: "0" or empty shows nothing, anything
         * else is shown in parentheses. getWhiteElo must not be null.
         */
        private String formatWhiteElo(GameInfo game) {
            if (game.getWhiteElo().length() > 0
                    && !game.getWhiteElo().equals("0")) {
                return "("
                        + game.getWhiteElo() + ")";
            } else {
                return "";
            }
        }

        /**
         * Reads the game straight from visibleGames at the given position and fills the row
         * through a ViewHolder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get inflater to inflate game layout
            final LayoutInflater inflater = LayoutInflater
                    .from(getContext());

            // The game for the view
            final GameInfo game = visibleGames
                    .get(position);

            // A recycled view is reused only if its tag is a ViewHolder; any other view is
            // replaced by a freshly inflated row, so the cast in the else branch cannot fail.
            final ViewHolder holder;
            if (convertView == null || convertView.getTag() == null
                    || !(convertView.getTag() instanceof ViewHolder)) {
                // Inflate the row view
                convertView = inflater
                        .inflate(LayoutIds.f0, parent,
                                false);
                holder = new ViewHolder(convertView);

                // Add tag
                convertView.setTag(holder);
            } else {
                // Get the view row
                holder = (ViewHolder) convertView.getTag();
            }

            // Set the widgets
            holder.eventView.setText(game.getEvent());
            // Every field is set on each call, because a recycled row still holds the text of the
            // game it showed before.
            holder.dateView.setText(game.getDateString());
            holder.siteView.setText(game.getSite());
            holder.whitePlayerView.setText(game.getWhite());
            holder.blackPlayerView.setText(game.getBlack());
            holder.whiteEloView.setText(formatWhiteElo(game));
            holder.blackEloView.setText(formatBlackElo(game));
            holder.resultView.setText(formatResult(game));

            return convertView;
        }

        /**
         * Caches the row's eight TextViews, found once by id when the row is inflated, so
         * rebinding a recycled row does not look them up again.
         */
        public class ViewHolder {
            public TextView eventView;
            public TextView dateView;
            public TextView siteView;
            public TextView whitePlayerView;
            public TextView blackPlayerView;
            public TextView whiteEloView;
            public TextView blackEloView;
            public TextView resultView;

            public ViewHolder(View view) {
                eventView = view
                        .findViewById(ViewIds.N5);
                dateView = ((TextView) view
                        .findViewById(ViewIds.L5));
                siteView = ((TextView) view
                        .findViewById(ViewIds.Q5));
                whitePlayerView = ((TextView) view
                        .findViewById(ViewIds.S5));
                blackPlayerView = ((TextView) view
                        .findViewById(ViewIds.K5));
                whiteEloView = ((TextView) view
                        .findViewById(ViewIds.R5));
                blackEloView = ((TextView) view
                        .findViewById(ViewIds.J5));
                resultView = ((TextView) view
                        .findViewById(ViewIds.P5));
            }
        }
    }

    private static final String TAG = LibraryFragment.class
            .getSimpleName();

    // Members
    private TextView emptyView;

    private ListView gameListView;

    private GameListAdapter adapter;
    /**
     * Checked by refreshIfResumed; onDestroy sets it, so a refresh posted after destruction does
     * nothing.
     */
    private boolean isPaused = false;

    private Toolbar toolbar;

    // Game backing collections
    private final List<GameInfo> allGames = new ArrayList<GameInfo>();

    /**
     * Filtered and sorted subset of allGames shown in the list; filterGames rebuilds it and the
     * adapter reads it directly.
     */
    private final List<GameInfo> visibleGames = new ArrayList<GameInfo>();

    /**
     * Null means no sort was chosen, and visibleGames keeps the order of allGames.
     */
    private GameInfo.SortOrder sortOrder = null;

    /**
     * Lets the user pick any openable document of any MIME type through the system picker.
     */
    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Request code 1 is the one onActivityResult checks to recognize the picker result.
        startActivityForResult(intent, 1);
    }

    /**
     * Runs on the thread started by startLoad, so it must not touch views; only postRefresh and
     * the toast and progress helpers are called here.
     */
    private void loadLibrary(final boolean forceRefresh) {
        try {
            // Load the game summaries
            GameLibraryManager.refreshSummaries(getContext(), forceRefresh);
            // Reached only if refreshSummaries did not throw, so a failed load leaves the list as
            // it was.
            postRefresh();
        } catch (Exception e) {
            // The error message is formatted into the load-failure string and shown as a short
            // toast.
            showShortToast(getString(StringIds.G3,
                    e.getMessage()));
        } finally {
            // Runs on success and failure, so the progress shown by startLoad is always dismissed.
            hideProgressLater();
        }
    }

    /**
     * Called when the import dialog from onActivityResult is dismissed; a cancelled dialog
     * registers nothing and starts no load.
     */
    private void onImportDialogDismissed(GameLibrary library,
            DialogInterface dialog) {
        final FileDetailsDialog importDialog = (FileDetailsDialog) dialog;
        if (!importDialog.isCancelled()) {

            // Save library
            GameLibraryManager.registerLibrary(getActivity(),
                    library);

            // Start the load
            startLoad(false);
        }
    }

    /**
     * A tap only records the game as current and does not open it; opening needs a long press or
     * the open menu item.
     */
    private void onGameClick(@SuppressWarnings("unused") AdapterView<?> parent,
                             @SuppressWarnings("unused") View view, int position, @SuppressWarnings("unused") long id) {
        // Set the selections
        if (position >= 0 && position < gameListView.getCount()) {
            // The bounds check above keeps getItemAtPosition from being asked for a row outside
            // the list.
            GameInfo summary = (GameInfo) gameListView
                    .getItemAtPosition(position);
            GameLibraryManager.setCurrentGame(summary);
        }

        // Refresh the menu items
        final Activity activity = getActivity();
        // Rebuilding the menu runs setupMenu again, which shows the open item now that a row is
        // checked.
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * A long press opens the game at once. It returns true only when a game was found there, so
     * otherwise the press is left to default handling.
     */
    private boolean onGameLongClick(@SuppressWarnings("unused") AdapterView<?> parent,
            @SuppressWarnings("unused") View view, int position, @SuppressWarnings("unused") long id) {
        // Start the game
        if (position >= 0 && position < gameListView.getCount()) {
            GameInfo summary = (GameInfo) gameListView
                    .getItemAtPosition(position);
            if (summary != null) {
                this.openGame(summary);
                return true;
            }
        }

        // Return false
        return false;
    }

    /**
     * Posted to the main thread by postRefresh after a background load.
     */
    private void refreshIfResumed() {
        if (isPaused) {
            return;
        }

        // Update the list view
        updateList();
    }

    /**
     * Does nothing when no library is current. forceRefresh is passed on to
     * GameLibraryManager.refreshSummaries; the refresh menu item passes true and the other callers
     * pass false.
     */
    private void startLoad(final boolean forceRefresh) {
        // Get the current library
        final GameLibrary library = GameLibraryManager
                .getCurrentLibrary();
        // The progress message includes the library name; loadLibrary hides it when the load ends.
        if (library != null) {
            // Show a progress dialog for initial loading
            showProgressLater(getString(
                    StringIds.H3, library.getName()));

            // The thread to load the summaries
            final Thread thread = new Thread(
                    () -> { loadLibrary(forceRefresh); }, "game-library-load");
            // A new thread is started on each call, so the refresh item, an import and
            // loadCurrentLibrary can each start their own load.
            thread.start();
        }
    }

    /**
     * The background load cannot update views itself, so it posts refreshIfResumed to the
     * main-thread handler.
     */
    private void postRefresh() {
        // On the main thread, refresh the view if not paused
        handler.post(this::refreshIfResumed);
    }

    /**
     * Opens a game located in the current game library.
     */
    private void openGame(final GameInfo game) {
        // Null game or no current library means nothing happens and no message is shown.
        if (game != null && GameLibraryManager.getCurrentLibrary() != null) {
            // Get the current library
            final GameLibrary library = GameLibraryManager
                    .getCurrentLibrary();

            // Report analytics
            analytics.trackEvent("library_event",
                    "open_game");

            // Read the game record
            GameRecord gameRecord;
            try {
                gameRecord = GameLibraryManager.readGame(getContext(),
                        library.getUri(), game);
                // A null record is turned into an exception carrying the library path, so the
                // catch below shows that path in the error message.
                if (gameRecord == null) {
                    throw new Exception(library.getUri()
                            .getPath());
                }

                // Open the game
                services.openPgnGame(gameRecord);
            } catch (Exception e) {
                // Any read or open failure is reported as a message instead of propagating to the
                // caller.
                showMessageLater(getString(StringIds.I3,
                        e.getMessage()));
            }
        }
    }

    /**
     * Loads a new library if specified by the current arguments and then updates the view.
     */
    private void loadCurrentLibrary() {
        // Load a new library if specified by the args
        final Bundle args = getArguments();
        // When the fragment was created with a "uri_path" argument, that URI is registered as a
        // library. This runs on every call, including from onResume, a sort click and library
        // events.
        if (args != null && args.containsKey("uri_path")) {
            final Uri libraryUri = Uri.parse(args
                    .getString("uri_path"));
            final GameLibrary gl = new GameLibrary(
                    LibrarySource.SD_CARD,
                    getActivity().getContentResolver(), libraryUri);
            // Registration happens before the current-library check below, so a library from the
            // arguments is the one that gets loaded or listed.
            GameLibraryManager.registerLibrary(getActivity(), gl);
        }

        // Make sure there is a library
        if (GameLibraryManager.getCurrentLibrary() != null) {
            // Already loaded summaries are shown at once; otherwise a background load fills them
            // first and then calls updateList through postRefresh.
            if (GameLibraryManager.isSummariesLoaded()) {
                updateList();
            } else {
                startLoad(false);
            }
        }
    }

    /**
     * Rebuilds visibleGames from allGames. The isAdded check keeps it from running while the
     * fragment is detached, such as when a search submit arrives late.
     */
    private void filterGames(String match) {
        if (!isAdded())
            return;

        // Clear the visible games
        visibleGames.clear();

        // Get the matching string
        final String matchStr = match != null ? match.toLowerCase(Locale
                .getDefault()) : null;

        // For each game
        for (GameInfo game : allGames) {

            // If match not requested then just add game
            if (matchStr == null) {
                // A null match, as passed by updateList, shows every game; a non-null query
                // filters by it.
                visibleGames.add(game);
            }

            // Otherwise
            else if (game.getEvent().toLowerCase(Locale.getDefault())
                    .contains(matchStr)
                    || game.getWhite().toLowerCase(Locale.getDefault())
                            .contains(matchStr)
                    || game.getBlack().toLowerCase(Locale.getDefault())
                            .contains(matchStr)) {
                // Matching is a case-insensitive substring test in the default locale on event,
                // white and black only, e.g. query "open" keeps a game whose event is "Spring
                // Open". Site and date are not searched.
                visibleGames.add(game);
            }
        }

        // If sort order specified
        if (sortOrder != null) {
            // Sorting happens after filtering, so only the visible subset is reordered and
            // allGames keeps the loaded order.
            Collections.sort(visibleGames, new GameComparator(sortOrder));
        }

        // Notify data set change
        adapter.notifyDataSetInvalidated();

        // Show the empty view if there are no visible games
        emptyView.setVisibility(visibleGames.size() == 0 ? View.VISIBLE
                : View.GONE);

        // Refresh menu items
        final Activity activity = getActivity();
        // The menu is rebuilt so the open item reflects the new list.
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Called on the main thread after a load, or directly when summaries are already loaded. It
     * clears the checked row before repopulating so a stale check does not point at a different
     * game.
     */
    private void updateList() {
        // Clear checkable items. Should remove any checks
        gameListView.clearChoices();

        // Clear the games and repopulate
        allGames.clear();
        // If summaries are not loaded, allGames stays empty and the empty view is shown.
        if (GameLibraryManager.isSummariesLoaded()) {
            allGames.addAll(GameLibraryManager.getSummaries());
        }

        // Populate visible games
        filterGames(null);

        // Select the current game
        int selectedPos = -1;
        // The loop does not stop at the first match, so if the same object appears twice the later
        // row is selected.
        for (int i = 0; i < visibleGames.size(); i++) {
            // Compared by reference, so only the same GameInfo instance that was set as current
            // matches, not an equal copy.
            if (visibleGames.get(i) == GameLibraryManager
                    .getCurrentGame()) {
                selectedPos = i;
            }
        }

        // Select the item, or clear the current game if it is not listed
        if (selectedPos != -1) {
            // Checking the row keeps getCheckedItemPosition in sync for the open menu item, and
            // setSelection scrolls it into view.
            gameListView.setItemChecked(selectedPos, true);
            gameListView.setSelection(selectedPos);
        } else {
            // When the current game is no longer listed it is cleared, so later actions do not act
            // on a game missing from the list.
            GameLibraryManager.setCurrentGame(null);
        }
    }

    /**
     * Configures either the toolbar menu or the inflated options menu; both come from the same
     * MenuIds.i resource, so the same ids are expected.
     */
    @SuppressWarnings("deprecation")
    private void setupMenu(Menu menu) {
        // Get the menu items
        final MenuItem sortItem = menu.findItem(ViewIds.m7);
        final MenuItem refreshItem = menu.findItem(ViewIds.k7);
        menu.findItem(ViewIds.i7);
        final MenuItem openItem = menu.findItem(ViewIds.j7);
        final MenuItem searchItem = menu.findItem(ViewIds.l7);

        // A new SortMenuProvider is attached on each call, so the submenu always reads the current
        // sortOrder.
        MenuItemCompat.setActionProvider(sortItem, new SortMenuProvider(getActivity()));

        // Set enable states
        refreshItem.setVisible(GameLibraryManager
                .getCurrentLibrary() != null);

        // Determine the checked game position
        final int selectedPos = gameListView != null ? gameListView
                .getCheckedItemPosition() : -1;
        // Open is visible only when a valid row is checked, the same rule onOptionsItemSelected
        // uses to pick the game to open.
        openItem
                .setVisible(selectedPos >= 0
                        && selectedPos < gameListView.getCount());

        // Set the listener
        ((SearchView) searchItem.getActionView())
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    // Submitting collapses the search field and filters by the query; each submit
                    // replaces the previous filter rather than narrowing it.
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        searchItem.collapseActionView();
                        filterGames(query);
                        return true;
                    }

                    // Typing does not filter; returning false leaves the text change to the
                    // SearchView's default handling.
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
    }

    /**
     * setHasOptionsMenu is called first so the fragment takes part in building the options menu.
     * The adapter is created here, before onCreateView attaches it to the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call super
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Create adapter
        adapter = new GameListAdapter(getActivity(), visibleGames);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the navigation drawer is open, no items are set up for this screen.
        final BaseChessActivity host = getChessActivity();
        if (host != null && !host.isDrawerOpen()) {
            // With a toolbar, set up its menu
            if (toolbar != null) {
                // With a toolbar, the menu inflated in onCreateView is set up, and the options
                // menu passed in is left alone.
                setupMenu(toolbar.getMenu());
            }

            // Otherwise inflate and set up the options menu
            else {
                // Without a toolbar, the menu is inflated into the activity's options menu.
                inflater.inflate(MenuIds.i, menu);
                setupMenu(menu);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutIds.e0,
                container, false);

        // Save views
        gameListView = view.findViewById(ViewIds.O5);
        emptyView = view.findViewById(ViewIds.M5);

        // Set the toolbar
        toolbar = view.findViewById(ViewIds.c8);
        // The menu is cleared before inflating so a recreated view does not show the items twice.
        // Toolbar clicks go through onMenuItemClick to onOptionsItemSelected.
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(MenuIds.i);
            toolbar.setOnMenuItemClickListener(this);
        }

        // Assign adapter
        gameListView.setAdapter(adapter);
        // Single choice mode keeps at most one row checked, which getCheckedItemPosition reads in
        // setupMenu and onOptionsItemSelected.
        gameListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        gameListView
                .setOnItemClickListener(this::onGameClick);
        gameListView
                .setOnItemLongClickListener(this::onGameLongClick);

        // Return the view
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops refreshIfResumed from updating views when a background load finishes after the
        // fragment is destroyed.
        isPaused = true;
    }

    /**
     * Handles both toolbar clicks, through onMenuItemClick, and options menu clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Determine the checked game. Use the item at the checked position
        final int selectedPos = gameListView != null ? gameListView
                .getCheckedItemPosition() : -1;
        // The selected game is the checked row, or null when none is checked or the position is
        // out of range; openGame ignores null.
        final GameInfo selectedGame = selectedPos >= 0
                && selectedPos < gameListView.getCount() ? (GameInfo) gameListView
                .getItemAtPosition(selectedPos) : null;

        // Process the events
        final int menuId = item.getItemId();
        // Refresh forces a reload by passing true to startLoad.
        if (menuId == ViewIds.k7) {
            analytics.trackEvent(
                    "library_event", "refresh");
            startLoad(true);
            return true;
        } else if (menuId == ViewIds.i7) {
            analytics.trackEvent(
                    "library_event", "load");
            // Importing continues in onActivityResult once the picker returns.
            openDocumentPicker();
            return true;
        } else if (menuId == ViewIds.j7) {
            // Exceptions from opening are shown through showException instead of being thrown to
            // the menu framework.
            try {
                openGame(selectedGame);
            } catch (Exception e) {
                showException(e);
            }
            return true;
        }
        // Unhandled ids return false so other menu handlers can process them.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hide progress
        hideProgressLater();

        // Remove this as a listener
        GameLibraryManager.removeListener(this);
    }

    /**
     * The sort order is read before loadCurrentLibrary so the first list built on resume is
     * already sorted. The listener is added after the load is started.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Get the sort order
        sortOrder = GameInfo.SortOrder
                .fromName(Prefs.getString(requireActivity(),
                StringIds.m7,
                        null));

        // Start the load
        loadCurrentLibrary();

        // Add this as a listener
        GameLibraryManager.addListener(this);
    }

    @Override
    public void onLibraryEvent(LibraryEvent event, Object arg1, Object arg2) {
        // Other library events are ignored; a change of current library reloads or re-lists
        // through loadCurrentLibrary.
        if (event == LibraryEvent.CURRENT_LIBRARY_CHANGED) {
            loadCurrentLibrary();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handle menu clicks
        return onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Context context = getContext();

        // Code 1 is the request started by openDocumentPicker; other codes and a cancelled picker
        // do nothing.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The document selected by the user won't be returned in the
                // intent. Instead, a
                // URI to that document will be contained in the return intent
                final Uri uri = data.getData();
                // Read permission is made persistable so the library URI can still be read after
                // the app restarts.
                if (context != null && uri != null) {
                    // Create a permanent URI
                    context.getContentResolver()
                            .takePersistableUriPermission(
                                    uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Create a game library
                    final GameLibrary library = new GameLibrary(
                            LibrarySource.SD_CARD, getActivity()
                                    .getContentResolver(), uri);

                    // Show the details dialog. When it is finished this
                    // fragment can re-query the library
                    final Dialog dialog = new FileDetailsDialog(
                            getActivity(), services,
                            library);
                    // The dialog decides whether the import happens: onImportDialogDismissed
                    // registers and loads the library only if it was not cancelled.
                    dialog.setOnDismissListener(
                            dialogInterface -> onImportDialogDismissed(library, dialogInterface));
                    dialog.show();
                }
            }
        }
    }

    /**
     * The screen name reported for this fragment.
     */
    @Override
    protected String getScreenName() {
        return "PGN_LIBRARY";
    }
}
