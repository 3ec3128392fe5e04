/*
 * Shows the games in progress on the chess server that matches this fragment's category, lets the
 * user narrow them by player name, and lets them observe one. The server connection is looked up
 * at creation, or taken from a later SERVER_ATTACHED event. Each resume, refresh menu item or
 * attach asks that server for its game list, and the result fills allGames. filterGames then
 * copies the entries that pass both the category test and the name filter into filteredGames and
 * sorts them. GameAdapter draws its rows straight from filteredGames. A game is observed either by
 * a long press or through the menu item that appears once a row is checked.
 */
package app.boards;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.chess.LabelText;
import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.main.BaseChessActivity;
import app.chess.server.ChessServer;
import app.chess.server.GameListCallback;
import app.chess.server.ServerManager;
import app.chess.server.ServerManagerEvent;
import app.chess.server.ServerManagerListener;
import app.category.FreeChessVariant;
import model.Game;
import model.GameConfig;
import chess.TimeControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GameListFragment extends BaseFragment implements ServerManagerListener, Toolbar.OnMenuItemClickListener {
    private static final String TAG = GameListFragment.class.getSimpleName();

    /**
     * Set at the end of onDestroy. Runnables posted before the listener was removed can still run
     * after that point, and handleServerEvent checks this flag to ignore them.
     */
    private boolean destroyed = false;

    private TextView emptyView;
    private GameAdapter adapter;
    private ListView listView;
    private ChessServer connection;
    /**
     * Every game from the last server reply, unfiltered. It is replaced wholesale by setGames.
     */
    private final List<Game> allGames = new ArrayList<>();
    /**
     * Backing list of the adapter: the subset of allGames that passes the filters, in name order.
     * It is mutated in place, so the adapter keeps the same reference.
     */
    private final List<Game> filteredGames = new ArrayList<>();
    private Toolbar toolbar;

    /**
     * Reads the category name from the "CATEGORY" argument. Without arguments it defaults to
     * standard free chess. An argument that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private FreeChessVariant getGameCategory() {
        Bundle args = getArguments();
        return args != null ? FreeChessVariant.valueOf(args.getString("CATEGORY")) : FreeChessVariant.FREE_CHESS_STANDARD;
    }

    /**
     * A tap only checks the row, because the list is in single choice mode. Invalidating the menu
     * makes setupMenu run again, and it now sees a checked position and shows the observe item.
     */
    private void onGameClick(AdapterView adapter, View view, int index, long id) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * A long press observes the game at once. Returning true consumes the gesture so no click
     * follows; false is returned when the index is out of range or the services, connection or
     * game is missing.
     */
    private boolean onGameLongClick(AdapterView adapter, View view, int index, long id) {
        if (index >=0 && index < listView.getCount()) {
            Game game = (Game) listView.getItemAtPosition(index);

            if (services != null && connection != null && game != null) {
                services.observeGame(connection, game);
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on the handler, after onServerManagerEvent posted it. Every SERVER_ATTACHED whose
     * server class matches replaces the connection and reloads the list, even when a connection
     * already exists. All other events are ignored.
     */
    private void handleServerEvent(ServerManagerEvent event, Object data, Object server) {
        if (this.destroyed) {
            return;
        }

        switch (event) {
            case SERVER_ATTACHED: {
                Class<? extends ChessServer> serverClass = getGameCategory().getServerClass();

                // The server comes as the second argument; the first is its name.
                if (server != null && server.getClass().equals(serverClass)) {
                    connection = (ChessServer) server;
                    refreshGames();
                }

                break;
            }

            default:
        }
    }

    /**
     * Orders games by white player name with String.compareTo, which is case sensitive, so "Zed"
     * sorts before "adam" because uppercase letters have lower char values.
     */
    private static int compareGames(Game g1, Game g2) {
        return g1.getWhiteName().compareTo(g2.getWhiteName());
    }

    private void requestGames(TimeControl timeControl) {
        if (connection != null) {
            // The anonymous callback is built with this fragment's handler. Its four hooks cover
            // the request started, nothing yet received, the list arrived, and failure.
            GameListCallback<Iterable<Game>> callback = new GameListCallback<Iterable<Game>>(handler, 30000L) {
                @Override
                protected void onStart(ChessServer connection) {
                    // Each callback touches the UI only when isAdded() holds.
                    if (isAdded()) {
                        showToast(getString(StringIds.games_requested_from, connection.getServerName()), Toast.LENGTH_SHORT);
                    }
                }

                @Override
                protected void onEmpty(ChessServer connection) {
                    if (isAdded()) {
                        showProgressLater(getString(StringIds.games_loading));
                    }
                }

                @Override
                protected void onResult(ChessServer connection, Iterable<Game> games) {
                    if (isAdded()) {
                        // Hides the progress shown by onEmpty before setGames replaces the list.
                        hideProgressLater();
                        setGames(games);
                    }
                }

                @Override
                protected void onError(ChessServer connection, Exception error) {
                    // Hides the progress before the isAdded check, so it is hidden even when the
                    // fragment has been detached.
                    hideProgressLater();

                    if (isAdded()) {
                        showMessageLater(getString(StringIds.games_load_failed, connection.getServerName(), error.getMessage()));
                    }
                }
            };

            // Does nothing when no connection has been found yet; the list then loads once
            // SERVER_ATTACHED supplies one.
            connection.requestGameList(timeControl, callback);
        }
    }

    private void refreshGames() {
        // The time control asked of the server comes from the category's getVariant, so each
        // category fetches only its own kind of game.
        TimeControl timeControl = getGameCategory().getVariant();
        requestGames(timeControl);
    }

    /**
     * A null filter keeps every game that passes the category test; an empty string does too,
     * because contains("") is true. Otherwise a game is kept when either player's lowercased name
     * contains the lowercased filter, so "ali" matches "Alice" as white or black.
     */
    private void filterGames(String filter) {
        if (isAdded()) {
            FreeChessVariant category = getGameCategory();

            filteredGames.clear();

            for (Game game : allGames) {
                if (category.matchesFilter(connection, game)) {
                    if (filter == null ||
                            game.getWhiteName().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase()) ||
                            game.getBlackName().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase())) {
                        filteredGames.add(game);
                    }
                }
            }

            // The filtered games are sorted before the adapter is told its data changed, so
            // rows come out in name order.
            Collections.sort(filteredGames, GameListFragment::compareGames);
            adapter.notifyDataSetChanged();
            // The empty text appears only when no game passed, for example when the server list
            // was empty or the search matched nobody.
            emptyView.setVisibility(filteredGames.size() == 0 ? View.VISIBLE : View.GONE);
            Activity activity = getActivity();
            if (activity != null) {
                // Re-running setupMenu keeps the observe item in step with the checked position
                // after the rows change.
                activity.invalidateOptionsMenu();
            }
        }
    }

    private void setGames(Iterable<Game> games) {
        if (listView != null) {
            // The checked position indexes the old rows, so it is cleared before the data it
            // points into is replaced.
            listView.clearChoices();
        }

        allGames.clear();

        for (Game game : games) {
            allGames.add(game);
        }

        // Passing null drops any earlier search text, so a fresh list shows every game of the
        // category.
        filterGames(null);
    }

    private void setupMenu(Menu menu) {
        MenuItem searchGames = menu.findItem(ViewIds.menu_search_games);
        MenuItem observeGame = menu.findItem(ViewIds.menu_observe_game);
        // Stays -1, meaning nothing checked, when the list view has not been created yet.
        int position = -1;

        observeGame.setVisible(false);

        if (listView != null) {
            position = listView.getCheckedItemPosition();
        }

        if (position >= 0 && position < listView.getCount()) {
            observeGame.setVisible(true);
        }

        // The search box filters only on submit. onQueryTextChange returns false and does nothing,
        // so typing alone leaves the list as it is. Submitting collapses the box and applies the
        // query.
        SearchView searchView = (SearchView) searchGames.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchGames.collapseActionView();
                filterGames(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the fragment is already flagged as having an options
        // menu while it is created.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // The adapter is bound to filteredGames itself, so later clear and add calls on that
            // list plus notifyDataSetChanged are all the adapter needs.
            adapter = new GameAdapter(getActivity().getApplicationContext(), filteredGames);
        }

        services.getConnectionManager().addManagerListener(this);
        // Picks up a server that is already attached. When none is, connection stays null until a
        // SERVER_ATTACHED event matches the category's class.
        connection = services.getConnectionManager().findServerByClass(getGameCategory().getServerClass());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Menu items are set up only inside a BaseChessActivity whose drawer is closed. When the
        // layout has its own toolbar, that toolbar's menu, already inflated in onCreateView, is
        // configured instead of inflating into the activity's menu.
        if (getActivity() instanceof BaseChessActivity) {
            if ((getActivity() != null) && !((BaseChessActivity) getActivity()).isDrawerOpen()) {
                if (toolbar != null) {
                    setupMenu(toolbar.getMenu());
                } else {
                    menuInflater.inflate(MenuIds.games, menu);
                    setupMenu(menu);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragment_games, parent, false);

        listView = rootView.findViewById(ViewIds.game_list);
        emptyView = rootView.findViewById(ViewIds.game_empty_text);
        toolbar = rootView.findViewById(ViewIds.fragment_toolbar);
        if (toolbar != null) {
            // Clearing before inflating keeps the items from being added twice when the view is
            // created again.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(MenuIds.games);
            toolbar.setOnMenuItemClickListener(this);
        }

        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener((adapter, view, index, id) -> onGameClick(adapter, view, index, id));
        listView.setOnItemLongClickListener((adapter, view, index, id) -> onGameLongClick(adapter, view, index, id));
        // Hidden until the first filter pass decides whether any game is shown.
        emptyView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The listener is removed before destroyed is set. Events already posted to the handler
        // are then dropped by the destroyed check.
        services.getConnectionManager().removeManagerListener(this);
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Game selectedGame = null;
        int selectedIndex = -1;

        if (listView != null) {
            // Same bounds check as setupMenu, so a stale checked position past the end yields no
            // selected game.
            selectedIndex = listView.getCheckedItemPosition();
        }

        if (selectedIndex >= 0 && selectedIndex < listView.getCount()) {
            selectedGame = (Game) listView.getItemAtPosition(selectedIndex);
        }

        int itemId = item.getItemId();

        if (itemId == ViewIds.menu_observe_game) {
            if (services != null && connection != null && selectedGame != null) {
                analytics.trackEvent("game_event", "observe");
                services.observeGame(connection, selectedGame);
            }

            return true;
        } else if (itemId == ViewIds.menu_refresh_games) {
            analytics.trackEvent("game_event", "refresh");
            refreshGames();
            return true;
        }

        // Items other than observe and refresh return false and are left to other handlers.
        // Observe returns true even when nothing was observed.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgressLater();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again every time the fragment resumes, not only once.
        refreshGames();
    }

    @Override
    public void onServerManagerEvent(ServerManager root, ServerManagerEvent event, Object data, Object sender) {
        // Server manager events are posted to the handler rather than handled on the caller's
        // thread, which is why handleServerEvent must check destroyed.
        handler.post(() -> handleServerEvent(event, data, sender));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Toolbar items are routed through the same handling as options menu items.
        return onOptionsItemSelected(item);
    }

    @Override
    protected String getScreenName() {
        return "GAMES";
    }

    public class GameAdapter extends ArrayAdapter<Game> {
        public GameAdapter(Context context, List<Game> games) {
            super(context, LayoutIds.game_list_item, games);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            Context context = getContext();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Reads filteredGames, the same list the adapter was built on, so position indexes the
            // sorted, filtered rows.
            Game game = filteredGames.get(position);

            GameViewHolder holder;
            // A recycled row is reused only when its tag is a GameViewHolder; any other row is
            // inflated fresh and gets a new holder as its tag.
            if (rowView == null || rowView.getTag() == null ||
                    !(rowView.getTag() instanceof GameViewHolder)) {
                rowView = inflater.inflate(LayoutIds.game_list_item, parent, false);
                holder = new GameViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (GameViewHolder) rowView.getTag();
            }

            GameConfig gameConfig = game.getConfig();

            holder.whitePlayer.setText(game.getWhiteName());
            holder.whiteRating.setText(LabelText.formatOptionalInt(context, game.getWhiteRating()));
            // The clock value is divided by 1000 before formatting, so 90000 becomes 90.
            holder.whiteClock.setText(LabelText.formatDuration(context, game.getPosition().getWhiteClock().getThird() / 1000L));
            holder.blackPlayer.setText(game.getBlackName());
            holder.blackRating.setText(LabelText.formatOptionalInt(context, game.getBlackRating()));
            holder.blackClock.setText(LabelText.formatDuration(context, game.getPosition().getBlackClock().getThird() / 1000L));
            holder.variant.setText(LabelText.getSpeedName(context, gameConfig.getTimeControl()));
            holder.ratedLabel.setText(LabelText.getBooleanLabel(context, gameConfig.isRated()));
            holder.speedMode.setText(LabelText.formatTimeControl(context, gameConfig.isTimed(), gameConfig.getMinutes(), gameConfig.getIncrement()));

            return rowView;
        }

        /**
         * Caches the nine text views of a row so getView does not look them up on every bind.
         */
        public class GameViewHolder {
            public TextView whitePlayer;
            public TextView whiteRating;
            public TextView whiteClock;
            public TextView blackPlayer;
            public TextView blackRating;
            public TextView blackClock;
            public TextView variant;
            public TextView ratedLabel;
            public TextView speedMode;

            public GameViewHolder(View rowView) {
                whitePlayer = rowView.findViewById(ViewIds.game_white_player);
                whiteRating = rowView.findViewById(ViewIds.game_white_rating);
                whiteClock = rowView.findViewById(ViewIds.game_white_clock);
                blackPlayer = rowView.findViewById(ViewIds.game_black_player);
                blackRating = rowView.findViewById(ViewIds.game_black_rating);
                blackClock = rowView.findViewById(ViewIds.game_black_clock);
                variant = rowView.findViewById(ViewIds.game_variant);
                ratedLabel = rowView.findViewById(ViewIds.game_rated_label);
                speedMode = rowView.findViewById(ViewIds.game_time_control);
            }
        }
    }
}
