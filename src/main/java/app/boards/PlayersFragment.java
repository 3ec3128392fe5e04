/*
 * Lists the players of the chess server named by the category argument, lets the user filter them
 * by name or username, and shows per-time-control rating columns plus one column that the user
 * cycles between ratings and status. refreshPlayers asks connection for a list, and the
 * GameListCallback hands the result to showPlayers, which copies it into allPlayers. filterPlayers
 * then rebuilds filteredPlayers, the list PlayerAdapter draws. updateViews reads the server's time
 * controls into availableTimeControls, which decides both the rating columns rows show and the
 * rating modes setRatingMode accepts. Server events are posted to handler, and menu actions act on
 * the row checked in the single-choice list.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.chess.LabelText;
import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.chess.main.BaseChessActivity;

import app.category.FreeChessStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.chess.server.ChessServer;
import app.chess.server.GameListCallback;
import app.chess.server.ServerManager;
import app.chess.server.ServerManagerEvent;
import app.chess.server.ServerManagerListener;

import app.dialog.ChallengeDialog;

import chess.PlayerStatus;

import model.Fen;
import model.GameType;
import model.PlayerListType;

public class PlayersFragment extends BaseFragment implements ServerManagerListener, Toolbar.OnMenuItemClickListener {
    private static final String TAG = PlayersFragment.class.getSimpleName();
    /**
     * Stays null until a server of the category's class is found in onCreate or arrives through a
     * SERVER_ATTACHED event.
     */
    private ChessServer connection;
    private TextView standardView;
    private TextView blitzView;
    private TextView lightningView;
    private TextView untimedView;
    /**
     * Its presence in the layout changes the mode cycle: with it, cycling from UNTIMED goes back
     * to STANDARD instead of STATUS, and updateViews never starts in STATUS.
     */
    private TextView statusView;
    /**
     * When the layout has no rating label, rating modes are off: setRatingMode returns at once and
     * rows leave their rating column untouched.
     */
    private TextView ratingLabel;
    private TextView emptyView;
    private ListView listView;
    private PlayerAdapter adapter;
    /**
     * Set in onDestroy so server events already posted to handler are ignored.
     */
    private boolean viewDestroyed = false;
    /**
     * Keeps the whole last fetched list, so a new search can filter it again without another
     * fetch.
     */
    private final List<Fen> allPlayers = new ArrayList<>();
    /**
     * The adapter was built on this same list object, so it is cleared and refilled in place and
     * then notifyDataSetChanged is called.
     */
    private final List<Fen> filteredPlayers = new ArrayList<>();
    /**
     * Chooses what the rows' single rating column shows; PlayerAdapter reads it in ratingText each
     * time a row is drawn.
     */
    private RatingMode ratingMode = RatingMode.STATUS;
    /**
     * Cleared and refilled by updateViews from the server's challenge list; empty when there is no
     * connection.
     */
    private final Set<GameType> availableTimeControls = new HashSet<>();
    private Toolbar toolbar;

    /**
     * The CATEGORY argument must hold a FreeChessStatus constant name; valueOf throws for an
     * unknown or missing name, and only a fragment without arguments falls back to
     * FREE_CHESS_AVAILABLE.
     */
    private FreeChessStatus getCategory() {
        Bundle arguments = getArguments();
        return (arguments != null)
                ? FreeChessStatus.valueOf(arguments.getString("CATEGORY"))
                : FreeChessStatus.FREE_CHESS_AVAILABLE;
    }

    /**
     * Each rating mode needs its time control in availableTimeControls; NONE and STATUS are always
     * accepted.
     */
    private boolean isModeAvailable(RatingMode mode) {
        switch (mode) {
            case UNTIMED_RATING:
                return isTimeControlAvailable(GameType.UNTIMED);
            case LIGHTNING_RATING:
                return isTimeControlAvailable(GameType.LIGHTNING);
            case BLITZ_RATING:
                return isTimeControlAvailable(GameType.BLITZ);
            case STANDARD_RATING:
                return isTimeControlAvailable(GameType.STANDARD);
            default:
                return true;
        }
    }

    private  boolean isTimeControlAvailable(GameType timeControl) {
        return availableTimeControls.contains(timeControl);
    }

    /**
     * The list is single-choice, so a click checks the row; rebuilding the options menu lets
     * setupMenu show the actions for the new row.
     */
    private void onRowClicked(AdapterView adapterView, View view, int position, long id) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Returns false, leaving the long press unconsumed, when the position is outside the list,
     * services or connection is missing, or the server refuses the player; otherwise it opens the
     * challenge dialog and consumes the press.
     */
    private boolean onRowLongClicked(AdapterView adapterView, View view, int position, long id)
    {
        if (position < 0 || position >= listView.getCount()) {
            return false;
        }
        Fen item = (Fen) listView.getItemAtPosition(position);
        if (services == null || connection == null || item == null || !connection.isPlayerAllowed(item)) {
            return false;
        }
        FragmentActivity activity = getActivity();
        ChallengeDialog dialog = new ChallengeDialog(activity, services);
        dialog.showFor(connection, item);
        return true;
    }

    /**
     * Runs only through onServerManagerEvent's post, so it executes on the handler's thread. Events
     * still queued after onDestroy are dropped by the viewDestroyed check.
     */
    private void handleServerEvent(ServerManagerEvent event, Object message, Object server) {
        if (viewDestroyed) {
            return;
        }
        switch (event) {
            case SERVER_ATTACHED: {
                // Only a server of the class this category uses is adopted; servers of other
                // classes attaching are ignored.
                // The server comes as the second argument; the first is its name.
                if (server != null && server.getClass().equals(getCategory().getServerClass())) {
                    this.connection = (ChessServer) server;
                    updateViews();
                    refreshPlayers();
                }
                break;
            }
        }
    }

    /**
     * Players whose status is NOT_AVAILABLE sort after all others; within each group players
     * compare by name when both have one, else by username when both have one, else as equal.
     * Example: an available Zoe sorts before an unavailable Adam, while two available players Adam
     * and Zoe sort by name.
     */
    private static int comparePlayers(Fen o1, Fen o2)
    {
        if (o1.getStatus() == PlayerStatus.NOT_AVAILABLE && o2.getStatus()!= PlayerStatus.NOT_AVAILABLE) {
            return 1;
        }
        if (o2.getStatus() == PlayerStatus.NOT_AVAILABLE && o1.getStatus()!= PlayerStatus.NOT_AVAILABLE) {
            return -1;
        }
        if (o1.getName() != null && o2.getName() != null) {
            return o1.getName().compareTo(o2.getName());
        }
        if (o1.getUsername() != null && o2.getUsername() != null) {
            return o1.getUsername().compareTo(o2.getUsername());
        }
        return 0;

    }

    /**
     * Does nothing without a connection. Each callback method checks isAdded, because results can
     * come back after the fragment was removed; together they show and hide the progress dialog
     * and report empty or failed results.
     */
    private void fetchPlayers(PlayerListType listType) {
        if (connection != null) {
            GameListCallback<Iterable<Fen>> callback = new GameListCallback<Iterable<Fen>>(handler, 30000L) {

                @Override
                protected void onStart(ChessServer server) {
                    if (PlayersFragment.this.isAdded()) {
                        showProgressLater(getString(StringIds.PLAYERS_LOADING));
                    }
                }

                @Override
                protected void onResult(ChessServer server, Iterable<Fen> response) {
                    if (PlayersFragment.this.isAdded()) {
                        hideProgressLater();
                        showPlayers(response);
                    }
                }

                @Override
                protected void onEmpty(ChessServer server) {
                    if (PlayersFragment.this.isAdded()) {
                        // An empty result only shows a toast naming the server; the list keeps
                        // what it showed before.
                        showToast(getString(StringIds.PLAYERS_EMPTY, server.getServerName()), Toast.LENGTH_SHORT);
                    }
                }

                @Override
                protected void onError(ChessServer server, Exception error) {
                    if (PlayersFragment.this.isAdded()) {
                        hideProgressLater();
                        // The error text combines the server name and the exception's message and
                        // is shown in a dialog rather than a toast.
                        showMessageLater(getString(StringIds.PLAYERS_ERROR, server.getServerName(), error.getMessage()));
                    }
                }
            };
            connection.requestPlayers(listType, callback);
        }
    }

    /**
     * Steps STANDARD, BLITZ, LIGHTNING, UNTIMED, then STATUS when the layout has no status column
     * or STANDARD when it has one; STATUS moves to STANDARD and NONE stays. setRatingMode calls
     * back here for a mode whose time control is missing, so such modes are passed over. Example
     * with only BLITZ offered and no status column: from BLITZ, LIGHTNING and UNTIMED are skipped
     * and STATUS is chosen; from STATUS, STANDARD is skipped and BLITZ is chosen.
     */
    private void cycleRatingMode() {
        if (ratingMode == RatingMode.NONE) {
            return;
        }
        switch (ratingMode) {
            case STANDARD_RATING:
                setRatingMode(RatingMode.BLITZ_RATING);
                break;
            case BLITZ_RATING:
                setRatingMode(RatingMode.LIGHTNING_RATING);
                break;
            case LIGHTNING_RATING:
                setRatingMode(RatingMode.UNTIMED_RATING);
                break;
            case UNTIMED_RATING:
                setRatingMode((statusView != null) ? RatingMode.STANDARD_RATING : RatingMode.STATUS);
                break;
            default:
                setRatingMode(RatingMode.STANDARD_RATING);
                break;
        }
    }

    /**
     * The category decides which list type is requested from the server.
     */
    private void refreshPlayers() {
        FreeChessStatus category = getCategory();
        fetchPlayers(category.getStatus());
    }

    /**
     * Rebuilds availableTimeControls, shows only the columns the server offers and picks the
     * starting rating mode; each view is null-checked, but adapter must already exist from
     * onCreate.
     */
    private void updateViews() {
        availableTimeControls.clear();
        if (connection != null) {
            for (GameType timeControl : connection.getChallengeList()) {
                availableTimeControls.add(timeControl);
            }
        }
        if (standardView != null) {
            standardView.setVisibility(isTimeControlAvailable(GameType.STANDARD) ? View.VISIBLE : View.GONE);
        }
        if (blitzView != null) {
            blitzView.setVisibility(isTimeControlAvailable(GameType.BLITZ) ? View.VISIBLE : View.GONE);
        }
        if (lightningView != null) {
            lightningView.setVisibility(isTimeControlAvailable(GameType.LIGHTNING) ? View.VISIBLE : View.GONE);
        }
        if (untimedView != null) {
            untimedView.setVisibility(isTimeControlAvailable(GameType.UNTIMED) ? View.VISIBLE : View.GONE);
        }
        // Rows re-read availableTimeControls when redrawn, so their rating columns follow the new
        // set.
        adapter.notifyDataSetChanged();
        if (ratingLabel != null) {
            FreeChessStatus category = getCategory();
            // STATUS is the start mode only for the ALL list in a layout without a separate status
            // column; otherwise STANDARD is asked for when any time control exists, and
            // setRatingMode moves on to the first available one, e.g. with only LIGHTNING offered,
            // STANDARD and BLITZ are skipped.
            if (category.getStatus()== PlayerListType.ALL && statusView == null) {
                setRatingMode(RatingMode.STATUS);
            } else {
                setRatingMode(availableTimeControls.size() > 0 ? RatingMode.STANDARD_RATING : RatingMode.NONE);
            }
        } else {
            // Without a rating label setRatingMode returns at once, so ratingMode keeps its value;
            // rows only read it when the label exists.
            setRatingMode(RatingMode.NONE);
        }
    }

    /**
     * Stores the mode before checking it, so cycleRatingMode steps on from the unavailable mode;
     * once a mode is available it sets the header label and makes every row redraw.
     */
    private void setRatingMode(RatingMode mode) {
        if (ratingLabel == null) {
            return;
        }
        ratingMode = mode;
        if (!isModeAvailable(ratingMode)) {
            cycleRatingMode();
            return;
        }
        switch (ratingMode) {
            case STANDARD_RATING:
                ratingLabel.setText(StringIds.STANDARD_LABEL);
                break;
            case BLITZ_RATING:
                ratingLabel.setText(StringIds.BLITZ_LABEL);
                break;
            case LIGHTNING_RATING:
                ratingLabel.setText(StringIds.LIGHTNING_LABEL);
                break;
            case UNTIMED_RATING:
                ratingLabel.setText(StringIds.UNTIMED_LABEL);
                break;
            case STATUS:
                ratingLabel.setText(StringIds.STATUS_LABEL);
                break;
            default:
                ratingLabel.setText("");
                break;
        }
        adapter.notifyDataSetInvalidated();
    }

    /**
     * NONE leaves the rating header blank and rows get an empty rating; STATUS shows each player's
     * status text in the rating column.
     */
    private enum RatingMode {
        NONE,
        STANDARD_RATING,
        BLITZ_RATING,
        LIGHTNING_RATING,
        UNTIMED_RATING,
        STATUS
    }

    /**
     * A null filter keeps every player; otherwise a player stays when the username or name
     * contains the filter, ignoring case, e.g. li keeps username Alice. If the category does not
     * match the current connection, no player is kept. The result is sorted with comparePlayers,
     * the empty view shows when nothing is left, and the menu is rebuilt so setupMenu re-evaluates
     * the actions.
     */
    private void filterPlayers(String filter) {
        if (isAdded()) {
            FreeChessStatus category = getCategory();
            filteredPlayers.clear();
            for (Fen player : allPlayers) {
                if (category.matchesServer(connection) && (
                        (filter == null)
                                || ((player.getUsername() != null) && player.getUsername().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase()))
                                || ((player.getName() != null) && player.getName().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase())))) {
                    filteredPlayers.add(player);
                }
            }
            Collections.sort(filteredPlayers, (o1, o2) -> comparePlayers(o1, o2));
            adapter.notifyDataSetChanged();
            emptyView.setVisibility((filteredPlayers.size() == 0) ? View.VISIBLE : View.GONE);
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * The four player actions are shown only when there is a connection and the server's check for
     * the checked player passes; with no checked row the checks get a null player. The mode toggle
     * needs the rating label. A submitted search collapses the search field and filters the list;
     * typing alone does not filter.
     */
    private void setupMenu(Menu menu) {
        menu.findItem(ViewIds.refreshPlayers);
        MenuItem addToFavouritesItem = menu.findItem(ViewIds.addPlayerToFavourites);
        MenuItem removeFromFavouritesItem = menu.findItem(ViewIds.removePlayerFromFavourites);
        MenuItem observeItem = menu.findItem(ViewIds.observePlayer);
        MenuItem challengeItem = menu.findItem(ViewIds.challengePlayer);
        MenuItem toggleModeItem = menu.findItem(ViewIds.playerListMode);
        MenuItem searchItem = menu.findItem(ViewIds.playerSearch);
        int position = (listView != null) ? listView.getCheckedItemPosition() : -1;
        // When listView is null position is -1, so the short-circuit keeps listView.getCount from
        // being called.
        Fen item = ((position >= 0) && (position < listView.getCount()))
                ? (Fen) listView.getItemAtPosition(position)
                : null;
        addToFavouritesItem.setVisible(connection != null && connection.isChallengeAllowed(item));
        removeFromFavouritesItem.setVisible(connection != null && connection.isGameAllowed(item));
        observeItem.setVisible(connection != null && connection.isSeekAllowed(item));
        challengeItem.setVisible(connection != null && connection.isPlayerAllowed(item));
        toggleModeItem.setVisible(ratingLabel != null);
        ((SearchView) searchItem.getActionView())
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        searchItem.collapseActionView();
                        filterPlayers(s);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        return false;
                    }
                });
    }

    /**
     * Clears the checked row first, since a position would point into the old list. Passing null
     * to filterPlayers shows the whole new list, dropping any earlier search.
     */
    private void showPlayers(Iterable<Fen> players) {
        listView.clearChoices();
        allPlayers.clear();
        for (Fen player : players) {
            allPlayers.add(player);
        }
        filterPlayers(null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Must follow super.onCreate, which creates the handler and sets services used on the next
        // lines.
        super.onCreate(savedInstanceState);
        Context context = requireActivity().getApplicationContext();
        // The adapter gets filteredPlayers itself, so filterPlayers changes what it shows.
        adapter = new PlayerAdapter(context, filteredPlayers);
        // services is only set for a BaseChessActivity host, so this fragment requires one; the
        // listener is removed again in onDestroy.
        services.getConnectionManager().addManagerListener(this);
        // May be null if the server is not attached yet; handleServerEvent sets it once it is.
        connection = services.getConnectionManager().findServerByClass(getCategory().getServerClass());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Nothing is added while the drawer is open or outside a BaseChessActivity. When the
        // layout has its own toolbar, its menu is configured instead of inflating into the
        // activity's menu.
        if (!(getActivity() instanceof BaseChessActivity) || (((BaseChessActivity)getActivity()).isDrawerOpen())) {
            return;
        }
        if (toolbar != null) {
            setupMenu(toolbar.getMenu());
        } else {
            inflater.inflate(MenuIds.PLAYERS_MENU, menu);
            setupMenu(menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.PLAYERS_FRAGMENT, parent, false);
        listView = view.findViewById(ViewIds.players_list);
        emptyView = view.findViewById(ViewIds.players_empty_view);
        toolbar = view.findViewById(ViewIds.players_toolbar);
        if (toolbar != null) {
            // Clearing first keeps items from adding up, since inflateMenu appends to the existing
            // menu and the view can be created again.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(MenuIds.PLAYERS_MENU);
            toolbar.setOnMenuItemClickListener(this);
        }
        listView.setAdapter(adapter);
        // Single choice is what makes getCheckedItemPosition usable in setupMenu and onOptionsItemSelected.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener((parent2, itemView, position, id) -> onRowClicked(parent2,itemView,position,id));
        listView.setOnItemLongClickListener((adapterView, itemView, position, id) -> onRowLongClicked(adapterView,itemView, position, id));
        emptyView.setVisibility(View.GONE);
        standardView = view.findViewById(ViewIds.timeControlStandard);
        blitzView = view.findViewById(ViewIds.timeControlBlitz);
        lightningView = view.findViewById(ViewIds.timeControlLightning);
        untimedView = view.findViewById(ViewIds.timeControlUntimed);
        statusView = view.findViewById(ViewIds.playerStatus);
        ratingLabel = view.findViewById(ViewIds.labelRating);
        // Runs after the views are found so column visibility and the rating label are set from
        // the start.
        updateViews();
        return view;
    }

    @Override
    public void onDestroy() {
        // Must run before super.onDestroy, because the base class sets services to null there.
        services.getConnectionManager().removeManagerListener(this);
        super.onDestroy();
        // Set after the listener is removed, so no new event arrives and any already posted is
        // dropped by handleServerEvent.
        viewDestroyed = true;
    }

    /**
     * Each action uses the row checked in the list and does nothing without one or without a
     * connection. Every handled item returns true even when its conditions fail; only unknown ids
     * return false. The favourite actions also require connection.isSeeking and the player's
     * current favourite state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ListView listView = this.listView;
        int position = (listView != null) ? listView.getCheckedItemPosition() : -1;
        Fen player = ((position >= 0) && (position < listView.getCount())) ? (Fen) listView.getItemAtPosition(position) : null;
        int itemId = item.getItemId();
        if (itemId == ViewIds.addPlayerToFavourites) {
            if (services != null && connection != null && player != null && connection.isSeeking() && !player.isFavourite()) {
                analytics.trackEvent("player_event", "add_favourite");
                connection.checkUsername(player.getUsername());
            }
            return true;
        }
        if (itemId == ViewIds.removePlayerFromFavourites) {
            if (services != null && connection != null && player != null && connection.isSeeking() && player.isFavourite()) {
                analytics.trackEvent("player_event", "remove_favourite");
                connection.isUserOnline(player.getUsername());
            }
            return true;
        }
        if (itemId == ViewIds.observePlayer) {
            if (services != null && connection != null && player != null) {
                analytics.trackEvent("player_event", "observe");
                connection.sendChat(player.getUsername());
            }
            return true;
        }
        if (itemId == ViewIds.challengePlayer) {
            if (services != null && connection != null && player != null) {
                analytics.trackEvent("player_event", "challenge");
                FragmentActivity activity = getActivity();
                ChallengeDialog dialog = new ChallengeDialog(activity, services);
                dialog.showFor(connection, player);
            }
            return true;
        }
        if (itemId == ViewIds.playerListMode) {
            analytics.trackEvent("player_event", "switch_list_mode");
            cycleRatingMode();
            return true;
        }
        if (itemId == ViewIds.refreshPlayers) {
            analytics.trackEvent("player_event", "refresh");
            refreshPlayers();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgressLater();
    }


    /**
     * Each onResume re-reads the server's time controls and requests a fresh list.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateViews();
        refreshPlayers();
    }

    /**
     * An inner class, so rows can read the fragment's ratingMode, availableTimeControls,
     * ratingLabel and statusView each time they are drawn.
     */
    public class PlayerAdapter extends ArrayAdapter<Fen> {
        public PlayerAdapter(Context ctx, List<Fen> players) {
            super(ctx, LayoutIds.PLAYER_ROW, players);
        }

        /**
         * Ratings of zero or below print as -, e.g. 0 gives - and 1500 gives 1500; the other three
         * text methods follow the same rule.
         */
        private String standardText(Fen player) {
            return player.getStandardRating() > 0 ? Integer.toString(player.getStandardRating()) : "-";
        }

        private String blitzText(Fen player) {
            return player.getBlitzRating() > 0 ? Integer.toString(player.getBlitzRating()) : "-";
        }

        private String lightningText(Fen player) {
            return player.getLightningRating() > 0 ? Integer.toString(player.getLightningRating()) : "-";
        }

        private String untimedText(Fen player) {
            return player.getUntimedRating() > 0 ? Integer.toString(player.getUntimedRating()) : "-";
        }

        private String ratingText(Fen player) {
            switch (ratingMode) {
                case STANDARD_RATING:
                    return standardText(player);
                case BLITZ_RATING:
                    return blitzText(player);
                case LIGHTNING_RATING:
                    return lightningText(player);
                case UNTIMED_RATING:
                    return untimedText(player);
                case STATUS:
                    return LabelText.getStatusName(getContext(), player);
                default:
                    return "";
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final Fen player = filteredPlayers.get(position);
            ViewHolder holder;
            if ((convertView!=null) && (convertView.getTag()!=null) && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
                ret = convertView;
            } else {
                ret = inflater.inflate(LayoutIds.PLAYER_ROW, parent, false);
                holder = new ViewHolder(ret);
                ret.setTag(holder);
            }
            if (player.getName() == null || player.getName().equals("")) {
                holder.nameView.setText(player.getUsername());
            } else if (player.getUsername() == null || player.getUsername().equals("")) {
                holder.nameView.setText(player.getName());
            } else {
                holder.nameView.setText(String.format("%s (%s)",player.getName(), player.getUsername()));
            }
            boolean showStandard = isTimeControlAvailable(GameType.STANDARD);
            boolean showBlitz = isTimeControlAvailable(GameType.BLITZ);
            boolean showLightning = isTimeControlAvailable(GameType.LIGHTNING);
            boolean showUntimed = isTimeControlAvailable(GameType.UNTIMED);
            if (holder.standardRatingView != null) {
                // A hidden column's text is not updated; the view is only set to GONE.
                if (showStandard) {
                    holder.standardRatingView.setText(standardText(player));
                }
                holder.standardRatingView.setVisibility(showStandard ? View.VISIBLE : View.GONE);
            }
            if (holder.blitzRatingView != null) {
                if (showBlitz) {
                    holder.blitzRatingView.setText(blitzText(player));
                }
                holder.blitzRatingView.setVisibility(showBlitz ? View.VISIBLE : View.GONE);
            }
            if(holder.lightningRatingView != null) {
                if (showLightning) {
                    holder.lightningRatingView.setText(lightningText(player));
                }
                holder.lightningRatingView.setVisibility(showLightning ? View.VISIBLE : View.GONE);
            }
            if (holder.untimedRatingView != null) {
                if (showUntimed) {
                    holder.untimedRatingView.setText(untimedText(player));
                }
                holder.untimedRatingView.setVisibility(showUntimed ? View.VISIBLE : View.GONE);
            }
            // The rating column is filled only when the fragment layout has the rating header and
            // the row has the view for it.
            if (ratingLabel != null && holder.ratingLabelView != null) {
                holder.ratingLabelView.setText(ratingText(player));
            }
            if (statusView != null && holder.statusView != null) {
                holder.statusView.setText(LabelText.getStatusName(getContext(),player));
            }
            return ret;
        }

        /**
         * Fields are null when the row layout lacks that view; getView checks the rating and
         * status views before using them.
         */
        public class ViewHolder {
            public TextView nameView;
            public TextView standardRatingView;
            public TextView blitzRatingView;
            public TextView lightningRatingView;
            public TextView untimedRatingView;
            public TextView statusView;
            public TextView ratingLabelView;

            public ViewHolder(View view) {
                nameView = view.findViewById(ViewIds.playerName);
                standardRatingView = view.findViewById(ViewIds.standardRating);
                blitzRatingView = view.findViewById(ViewIds.blitzRating);
                lightningRatingView = view.findViewById(ViewIds.lightningRating);
                untimedRatingView = view.findViewById(ViewIds.untimedRating);
                statusView = view.findViewById(ViewIds.status);
                ratingLabelView = view.findViewById(ViewIds.labelRating);
            }
        }

    }

    @Override
    public void onServerManagerEvent(ServerManager serverManager, final ServerManagerEvent event,
                                  final Object data, Object oldData)
    {
        // Posting moves handling onto handler's thread whatever thread the server manager calls
        // from; data and oldData become handleServerEvent's message and server arguments.
        handler.post(() -> handleServerEvent(event, data, oldData));
    }

    /**
     * Toolbar menu clicks go through the same handling as onOptionsItemSelected.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return onOptionsItemSelected(menuItem);
    }

    @Override
    protected String getScreenName() {
        // This name is what trackScreen reports on each resume.
        return "PLAYERS";
    }

}
