package app.boards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;

import com.calvelix.chess.activities.NewTournamentActivity;

import app.chess.ClipboardUtil;
import app.chess.DrawableIds;
import app.chess.GameAction;
import app.chess.LayoutIds;
import app.chess.LocalizedException;
import app.chess.MenuIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.chess.main.BaseChessActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.pgn.GameRecord;
import app.pgn.PgnWriter;

import chess.GameResult;

import app.match.ChessTournament;
import app.match.EngineResult;
import app.match.EngineSummary;
import app.match.MatchConfig;
import app.match.MatchEvent;
import app.match.MatchListener;
import app.match.RegistryEvent;
import app.match.RegistryListener;
import app.match.Tournament;
import app.match.TournamentAction;
import app.match.TournamentMatch;
import app.match.TournamentRegistry;

/**
 * Shows the tournament that TournamentRegistry holds as current. It listens to the registry for a
 * change of current tournament and to the tournament itself for match events. Its menu lives
 * either on the fragment's own toolbar or in the activity's options menu.
 */
public class TournamentFragment extends BaseFragment implements
        Toolbar.OnMenuItemClickListener, RegistryListener, MatchListener {
    private static final String TAG = TournamentFragment.class.getSimpleName();
    private Tournament tournament;
    private final List<TournamentMatch> pairings = new ArrayList<>();
    private ListView pairingsList;
    private StandingsAdapter standingsAdapter;
    private Toolbar toolbar;
    private LinearLayout tournamentInfoLayout;
    private TextView emptyView;
    private TextView tournamentNameView;
    private TextView playersCountView;
    private TextView gamesCountView;
    private TextView playerOneView;
    private TextView playerTwoView;

    /**
     * Every item is hidden first. Items are shown again only when the host is a BaseChessActivity
     * with its drawer closed, so an open drawer or a missing tournament leaves nothing visible.
     */
    private void updateMenuItems(Menu menu) {
        menu.findItem(ViewIds.menuNewTournament);
        MenuItem playTournamentMenuItem = menu.findItem(ViewIds.menuPlayTournament);
        MenuItem pauseTournamentMenuItem = menu.findItem(ViewIds.menuPauseTournament);
        MenuItem cancelTournamentMenuItem = menu.findItem(ViewIds.menuCancelTournament);
        MenuItem closeTournamentMenuItem = menu.findItem(ViewIds.menuCloseTournament);
        MenuItem openGameItem = menu.findItem(ViewIds.menuOpenGame);
        MenuItem overflowMenuItem = menu.findItem(ViewIds.menuTournamentOverflow);
        // A new provider is attached on each call; its submenu is built only when opened.
        MenuItemCompat.setActionProvider(overflowMenuItem, new OverflowMenuProvider(getActivity()));

        playTournamentMenuItem.setVisible(false);
        pauseTournamentMenuItem.setVisible(false);
        cancelTournamentMenuItem.setVisible(false);
        closeTournamentMenuItem.setVisible(false);
        openGameItem.setVisible(false);
        overflowMenuItem.setVisible(false);

        if (getActivity() instanceof BaseChessActivity && !((BaseChessActivity) getActivity()).isDrawerOpen()) {
            // -1 stands for no list and fails the range check below.
            int selectedIndex = pairingsList != null ? pairingsList.getCheckedItemPosition() : -1;

            // The checked position can outlive a shrinking list, so it is checked against the
            // current count.
            if (selectedIndex >= 0 && selectedIndex < pairingsList.getCount()) {
                TournamentMatch selectedGame = (TournamentMatch) pairingsList.getItemAtPosition(selectedIndex);
                openGameItem.setVisible(true);
            } else {
                openGameItem.setVisible(false);
            }

            if (tournament != null) {
                // Play, pause, cancel and close follow the tournament's own rules through
                // canApply, so the menu never offers an action the current state rejects.
                playTournamentMenuItem.setVisible(tournament.isAllowed(TournamentAction.PLAY));
                pauseTournamentMenuItem.setVisible(tournament.isAllowed(TournamentAction.PAUSE));
                cancelTournamentMenuItem.setVisible(tournament.isAllowed(TournamentAction.CANCEL));
                closeTournamentMenuItem.setVisible(tournament.isAllowed(TournamentAction.CLOSE));
                // The overflow items (PGN export, copy results) read tournament data, so the
                // overflow is shown only when a tournament exists.
                overflowMenuItem.setVisible(true);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void updateView() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (tournament != null) {
            emptyView.setVisibility(View.GONE);
            tournamentInfoLayout.setVisibility(View.VISIBLE);
            // Each refresh registers this fragment with the tournament; setTournament removes it
            // from the previous tournament before switching.
            tournament.addListener(this);
            tournamentNameView.setText(tournament.getRules().describe(activity));
            // Shows played out of total, e.g. 3 of 10 played shows "3/10".
            playersCountView.setText(String.format("%d/%d", tournament.getPlayedCount(), tournament.getTotalCount()));
            gamesCountView.setText(String.format("%d/%d", tournament.getPlayedGameCount(), tournament.getTotalGameCount()));

            // No current pairing means no match is in progress; both name fields then show the
            // not-available text.
            if (tournament.getCurrentPlayer() != null) {
                TournamentMatch pairing = tournament.getCurrentPlayer();

                playerOneView.setText(pairing.getWhiteEngine().getName());
                playerTwoView.setText(pairing.getBlackEngine().getName());
            } else {
                playerOneView.setText(activity.getString(StringIds.notAvailable));
                playerTwoView.setText(activity.getString(StringIds.notAvailable));
            }

            standingsAdapter.setStandings(tournament.getEngines());
        } else {
            emptyView.setVisibility(View.VISIBLE);
            tournamentInfoLayout.setVisibility(View.GONE);
        }

        // Asks for the menu to be rebuilt, so its visibility follows the state just shown.
        activity.invalidateOptionsMenu();
    }

    /**
     * The old tournament must be detached before the field is replaced, or it would keep calling
     * back into this fragment. Null is allowed and shows the empty view.
     */
    private void setTournament(Tournament tournament) {
        if (this.tournament != null) {
            this.tournament.removeListener(this);
        }
        this.tournament = tournament;
        updateView();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declared before super.onCreate so the fragment takes part in options menu creation.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        new PairingAdapter(getActivity(), pairings);
        // The registry listener spans the whole fragment lifetime, including view re-creation, and
        // is removed in onDestroy.
        TournamentRegistry.addListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With its own toolbar the menu was already inflated in onCreateView and only needs
        // updating; otherwise the menu is inflated into the activity's menu here.
        super.onCreateOptionsMenu(menu, inflater);
        Activity activity = getActivity();

        if (activity instanceof BaseChessActivity && !((BaseChessActivity) activity).isDrawerOpen()) {
            if (toolbar != null) {
                updateMenuItems(toolbar.getMenu());
            } else {
                inflater.inflate(MenuIds.tournamentMenu, menu);
                updateMenuItems(menu);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(LayoutIds.fragmentTournament, container, false);

        emptyView = fragmentView.findViewById(ViewIds.tournamentEmpty);
        tournamentInfoLayout = fragmentView.findViewById(ViewIds.tournamentInfo);
        tournamentNameView = fragmentView.findViewById(ViewIds.tournamentName);
        playersCountView = fragmentView.findViewById(ViewIds.tournamentPlayersCount);
        gamesCountView = fragmentView.findViewById(ViewIds.tournamentGamesCount);
        playerOneView = fragmentView.findViewById(ViewIds.tournamentPlayerOne);
        playerTwoView = fragmentView.findViewById(ViewIds.tournamentPlayerTwo);
        standingsAdapter = new StandingsAdapter(getActivity());

        final ListView standingsListView = fragmentView.findViewById(ViewIds.tournamentStandings);
        standingsListView.setAdapter(standingsAdapter);

        toolbar = fragmentView.findViewById(ViewIds.toolbar);

        if (toolbar != null) {
            // Cleared first so a re-created view does not duplicate the menu items.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(MenuIds.tournamentMenu);
            toolbar.setOnMenuItemClickListener(this);
        }

        // Must run after all views are looked up, because updateView writes into them.
        setTournament(TournamentRegistry.getCurrent());
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both the registry and the tournament listeners are dropped, so no callback reaches a
        // destroyed fragment.
        TournamentRegistry.removeListener(this);
        if (tournament != null) {
            tournament.removeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedIndex = pairingsList != null ? pairingsList.getCheckedItemPosition() : -1;
        TournamentMatch selectedGame = null;

        if (selectedIndex >= 0 && selectedIndex < pairingsList.getCount()) {
            selectedGame = (TournamentMatch) pairingsList.getItemAtPosition(selectedIndex);
        }

        if (item.getItemId() == ViewIds.menuNewTournament) {
            analytics.trackEvent("tournament_event", "new");
            Intent intent = new Intent("com.calvelix.chess.activities.NewTournamentActivity.NEW_TOURNAMENT", null,
                    getActivity(), NewTournamentActivity.class);

            // Request code 1 is matched in onActivityResult to register the new tournament.
            startActivityForResult(intent, 1);

            return true;
        }

        if (item.getItemId() == ViewIds.menuPlayTournament) {
            analytics.trackEvent("tournament_event", "play");

            if (tournament != null) {
                tournament.execute(TournamentAction.PLAY);
            }

            return true;
        }

        if (item.getItemId() == ViewIds.menuPauseTournament) {
            analytics.trackEvent("tournament_event", "pause");

            if (tournament != null) {
                tournament.execute(TournamentAction.PAUSE);
            }

            return true;
        }

        if (item.getItemId() == ViewIds.menuCancelTournament) {
            analytics.trackEvent("tournament_event", "cancel");

            if (tournament != null) {
                tournament.execute(TournamentAction.CANCEL);
            }

            return true;
        }

        if (item.getItemId() == ViewIds.menuCloseTournament) {
            analytics.trackEvent("tournament_event", "close");

            if (tournament != null) {
                tournament.execute(TournamentAction.CLOSE);
            }

            return true;
        }

        if (item.getItemId() == ViewIds.menuOpenGame) {
            analytics.trackEvent("tournament_event", "open_game");
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onEvent(MatchEvent event, Object oldValue, Object newValue) {
        switch (event) {
            case MATCH_COMPLETED:
                break;
            case MATCH_STARTED:
                break;
            case STATUS_CHANGED:
                break;
        }

        updateView();
    }

    @Override
    protected String getScreenName() {
        return "TOURNAMENT";
    }

    @Override
    public void onEvent(RegistryEvent event, Object oldValue, Object newValue) {
        // Only a change of current tournament matters here; the new one replaces the old one
        // through setTournament.
        if (event == RegistryEvent.CURRENT_TOURNAMENT_CHANGED) {
            setTournament(TournamentRegistry.getCurrent());
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Toolbar clicks go through the same handler as activity menu clicks.
        return onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: a new tournament was defined
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The new tournament's definition comes back as a bundle under the activity's return
            // key.
            Bundle extras = data.getExtras();
            Bundle configData;
            MatchConfig config;

            configData = extras.getBundle("com.calvelix.chess.activities.NewTournamentActivity.RETURN_TOURNAMENT_DEFINITION");
            config = new MatchConfig(getActivity(), configData);

            try {
                // requireContext throws when the fragment is not attached. A LocalizedException
                // during registration is shown to the user instead of being thrown on.
                TournamentRegistry.register(requireContext(), new ChessTournament(getActivity(),
                        services, config));
            } catch (LocalizedException exc) {
                showErrorMessage(exc);
            }
        }

        // 2: a target document for the PGN export was chosen
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Writes one game record per match, in the tournament's order, to the document the
            // user picked. The overflow menu that starts this export is only visible while a
            // tournament is set.
            Uri uri = data.getData();
            List<GameRecord> records = new ArrayList<>();

            for (TournamentMatch player : tournament.getPlayers()) {
                records.add(player.getGame());
            }

            try {
                PgnWriter.writeGames(getActivity(), records, uri);
                showShortToastRes(StringIds.pgnExported);
            } catch (IOException exc) {
                showException(exc);
            }
        }
    }

    /**
     * Returning no action view while reporting a submenu makes the menu item open a submenu, which
     * onPrepareSubMenu fills.
     */
    public class OverflowMenuProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {
        public OverflowMenuProvider(Context context) {
            super(context);
        }

        @Override
        public View onCreateActionView() {
            return null;
        }

        @Override
        public boolean hasSubMenu() {
            return true;
        }

        @Override
        public void onPrepareSubMenu(SubMenu subMenu) {
            // Called each time the submenu opens, so it is cleared to avoid adding the items
            // twice.
            subMenu.clear();

            subMenu.add(Menu.NONE, ViewIds.menuExportPgn, Menu.NONE,
                    StringIds.exportPgn).setIcon(DrawableIds.menuItemIcon).setOnMenuItemClickListener(this);

            subMenu.add(Menu.NONE, ViewIds.menuCopyResults, Menu.NONE,
                    StringIds.copyResults).setIcon(DrawableIds.menuItemIcon).setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == ViewIds.menuExportPgn) {
                if (services.checkFeatureAllowed(getActivity(), GameAction.EXPORT_PGN, true)) {
                    // The user picks where the PGN file goes; the result comes back under request
                    // code 2.
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, 2);
                    analytics.trackEvent("tournament_event", "export_pgn");
                }
            } else if (menuItem.getItemId() == ViewIds.menuCopyResults) {
                if (services.checkFeatureAllowed(getActivity(), GameAction.COPY_RESULTS_CLIPBOARD, true)) {
                    analytics.trackEvent("tournament_event", "copy_results_clipboard");
                    // Copies the same text that the standings list shows, for all rows.
                    ClipboardUtil.copyText(getContext(), getContext().getString(StringIds.clipboardLabel), standingsAdapter.getResultsText());
                    showToast(getString(StringIds.resultsCopied), Toast.LENGTH_SHORT);
                }
            }

            // The click counts as handled even when the action is not allowed.
            return true;
        }
    }

    public static class StandingsAdapter extends ArrayAdapter<EngineSummary> {
        public StandingsAdapter(Context context) {
            super(context, LayoutIds.tournamentStandingItem, new ArrayList<>());
        }

        @SuppressLint("DefaultLocale")
        private String formatStanding(EngineSummary standing, int position) {
            StringBuilder builder = new StringBuilder();

            // Position is 0-based, so row 0 prints "1.". The name is left-justified to 26
            // characters and is not cut when longer. For example, a score of 2.5 out of 4 prints
            // "2.5/4.0".
            builder.append(String.format("%2d. %-26s %.1f/%.1f", position + 1, standing.getEngine().getName(),
                    standing.getScore(), standing.getGameCount()));

            for (EngineResult result : standing.getResults()) {
                // Each opponent gets its own score line, followed by one symbol per game in
                // parentheses.
                builder.append(String.format("\n- %-28s %.1f/%.1f", result.getEngine().getName(),
                        result.getScore(), result.getGameCount()));
                builder.append("\n  (");

                for (GameResult game : result.getGames()) {
                    builder.append(game.getSymbol());
                }

                builder.append(")");
            }

            return builder.toString();
        }

        public String getResultsText() {
            StringBuilder builder = new StringBuilder();

            // A null entry is skipped, but numbering still uses its index, so numbers match the
            // list rows.
            for (int i = 0; i < getCount(); i++) {
                EngineSummary standing = getItem(i);

                if (standing != null) {
                    builder.append(formatStanding(standing, i));
                    builder.append("\n\n");
                }
            }

            return builder.toString();
        }

        /**
         * Replaces the whole list rather than merging, so engines that are gone disappear.
         */
        public void setStandings(Iterable<EngineSummary> standings) {
            clear();

            for (EngineSummary standing : standings) {
                add(standing);
            }

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            EngineSummary standing = getItem(position);
            ViewHolder holder;

            // A recycled row is reused only when it carries this adapter's ViewHolder.
            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(LayoutIds.tournamentStandingItem, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            // A null entry leaves the row's earlier text in place.
            if (standing == null) {
                return convertView;
            }

            holder.text.setText(formatStanding(standing, position));
            return convertView;
        }

        public static class ViewHolder {
            public TextView text;

            public ViewHolder(View view) {
                text = view.findViewById(ViewIds.standingText);
            }
        }
    }

    /**
     * Non-static so it can reach the fragment's getString for the pairing number format.
     */
    public class PairingAdapter extends ArrayAdapter<TournamentMatch> {
        public PairingAdapter(Context context, List<TournamentMatch> pairings) {
            super(context, LayoutIds.tournamentPairingItem, pairings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            TournamentMatch pairing = (TournamentMatch) getItem(position);
            ViewHolder holder;

            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(LayoutIds.tournamentPairingItem, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            if (pairing == null) {
                return convertView;
            }

            holder.number.setText(TournamentFragment.this.getString(StringIds.pairingNumberFormat, pairing.getRound()));
            // The status text is blanked so a recycled row does not show another pairing's status.
            holder.status.setText("");
            holder.playerOne.setText(pairing.getWhiteEngine().getName());
            holder.playerTwo.setText(pairing.getBlackEngine().getName());
            return convertView;
        }

        public class ViewHolder {
            public TextView number;
            public TextView status;
            public TextView playerOne;
            public TextView playerTwo;

            public ViewHolder(View view) {
                number = view.findViewById(ViewIds.pairingNumber);
                status = view.findViewById(ViewIds.pairingStatus);
                playerOne = view.findViewById(ViewIds.pairingPlayerOne);
                playerTwo = view.findViewById(ViewIds.pairingPlayerTwo);
            }
        }
    }
}
