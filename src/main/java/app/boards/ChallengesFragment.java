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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.chess.KeyValuePair;
import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.SimpleKeyValuePair;
import app.chess.ViewIds;

import app.chess.main.BaseChessActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.category.ServerType;

import app.ui.adapters.DatedPairAdapter;

import app.chess.server.ChessServer;
import app.chess.server.GameListCallback;
import app.chess.server.ServerEvent2;
import app.chess.server.ServerEventListener;

import model.Challenge;

/**
 * Lists the challenges of the one server chosen by the CATEGORY argument. The list is filtered by
 * that category and sorted by challenger name.
 */
public class ChallengesFragment extends BaseFragment implements
        ServerEventListener {
    private static final String TAG = ChallengesFragment.class.getSimpleName();
    private final List<KeyValuePair<ChessServer, Challenge>> challenges = new ArrayList<>();
    private final List<KeyValuePair<ChessServer, Challenge>> filteredChallenges = new ArrayList<>();
    private DatedPairAdapter adapter;
    private boolean stopped = false;
    private ListView challengesList;
    private TextView emptyView;
    private ChessServer selectedConnection;

    private ServerType getCategory() {
        Bundle args;

        args = getArguments();

        // FREE_CHESS applies only when there is no arguments bundle at all. A bundle without
        // CATEGORY, or with an unknown name, makes valueOf throw.
        return args != null ? ServerType.valueOf(args.getString("CATEGORY")) :
                ServerType.FREE_CHESS;
    }

    private void onItemClick(AdapterView parent, View view, int position, long id) {
        Activity activity = getActivity();

        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    private void handleChallengeEvent(ServerEvent2 event) {
        // Events that arrive after onDestroy are ignored.
        if (stopped) {
            return;
        }

        switch (event) {
            case CHALLENGE_ISSUED:
            case CHALLENGE_RECEIVED:
            case ISSUED_CHALLENGE_ACCEPTED:
            case ISSUED_CHALLENGE_DECLINED:
            case ISSUED_CHALLENGE_NOT_MET_CRITERIA:
            case ISSUED_CHALLENGE_PROPOSED:
            case ISSUED_CHALLENGE_WITHDRAWN:
            case RECEIVED_CHALLENGE_ACCEPTED:
            case RECEIVED_CHALLENGE_DECLINED:
            case RECEIVED_CHALLENGE_WITHDRAWN:
                refreshChallenges();
                break;
        }
    }

    /**
     * Case-sensitive ordering, so "bob" sorts after "Zed".
     */
    private static int compareByName(KeyValuePair e1, KeyValuePair e2) {
        KeyValuePair<ChessServer, Challenge> c1 = (KeyValuePair<ChessServer, Challenge>) e1;
        KeyValuePair<ChessServer, Challenge> c2 = (KeyValuePair<ChessServer, Challenge>) e2;

        return c1.getValue().getChallenger().compareTo(c2.getValue().getChallenger());
    }

    private void fetchChallenges(ChessServer connection) {
        // Each callback checks isAdded, because the reply can arrive after the fragment has left
        // its activity.
        connection.requestChallenges(new GameListCallback<Iterable<Challenge>>(handler, 30000L) {
            @Override
            protected void onEmpty(ChessServer connection) {
                if (isAdded()) {
                    showToast(String.format("You must connect to %s to view challenges.",
                            connection.getServerName()), Toast.LENGTH_SHORT);
                }
            }

            @Override
            protected void onError(ChessServer connection, Exception exc) {
                if (isAdded()) {
                    hideProgressLater();
                    showToast(String.format("Unable to refresh challenges: %s", exc.getMessage()), Toast.LENGTH_SHORT);
                }
            }

            @Override
            protected void onStart(ChessServer connection) {
                if (isAdded()) {
                    showProgressLater("Refreshing challenges. Please wait...");
                }
            }

            @Override
            protected void onResult(ChessServer connection, Iterable<Challenge> challenges) {
                if (isAdded()) {
                    hideProgressLater();
                    updateChallenges(connection, challenges);
                }
            }
        });
    }

    private void refreshChallenges() {
        ChessServer connection = getConnection();

        if (connection != null) {
            fetchChallenges(connection);
        }
    }

    private void updateChallenges(ChessServer connection, Iterable<Challenge> updatedChallenges) {
        // Checked positions refer to the old list, so they are cleared before it is replaced.
        challengesList.clearChoices();
        challenges.clear();

        for (Challenge challenge : updatedChallenges) {
            challenges.add(new SimpleKeyValuePair<>(connection, challenge));
        }

        // A null filter keeps every challenge of the category.
        filterChallenges(null);
    }

    private void filterChallenges(String filter) {
        if (isAdded()) {
            ServerType type = getCategory();

            filteredChallenges.clear();

            for (KeyValuePair<ChessServer, Challenge> entry : challenges) {
                if (type.matchesServer(entry.getKey(), entry.getValue())) {
                    if (filter == null ||
                            (entry.getValue().getChallenger().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase())
                                    || ((Challenge) entry.getValue()).getChallenged().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase()))) {
                        filteredChallenges.add(entry);
                    }
                }
            }

            // Sorting happens after filtering, so only kept entries are ordered.
            Collections.sort(filteredChallenges, (o1, o2) -> compareByName(o1, o2));
            // The adapter wraps filteredChallenges itself, so it only needs telling that the
            // contents changed.
            adapter.notifyDataSetInvalidated();
            // Shows the empty view when nothing survives the filter.
            emptyView.setVisibility((filteredChallenges.size() == 0) ? View.VISIBLE : View.GONE);
            Activity activity = getActivity();

            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();

        if (activity != null) {
            Context context = activity.getApplicationContext();
            // The adapter is created only when attached; onCreateView hands it to the list, which
            // stays without an adapter otherwise.
            adapter = new DatedPairAdapter(context, filteredChallenges);
        }
    }

    /**
     * The first server found is cached for the fragment's lifetime. It stays null while services
     * is null and is looked up again on the next call.
     */
    protected ChessServer getConnection() {
        if (selectedConnection != null) {
            return selectedConnection;
        }

        ServerType category = getCategory();

        if (services != null) {
            selectedConnection = services.getConnectionManager().findServerByClass(category.getServerClass());
        }

        return selectedConnection;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (getActivity() instanceof BaseChessActivity &&
                !((BaseChessActivity) getActivity()).isDrawerOpen()) {
            inflater.inflate(MenuIds.challengesMenu, menu);
            MenuItem withdrawMenuItem = menu.findItem(ViewIds.menuWithdrawChallenge);
            MenuItem acceptMenuItem = menu.findItem(ViewIds.menuAcceptChallenge);
            MenuItem declineMenuItem = menu.findItem(ViewIds.menuDeclineChallenge);
            withdrawMenuItem.setVisible(false);
            acceptMenuItem.setVisible(false);
            declineMenuItem.setVisible(false);

            // The checked position is checked against the count, since it may refer to a list that
            // has since shrunk.
            if (challengesList != null && challengesList.getCheckedItemPosition() != ListView.INVALID_POSITION &&
                    challengesList.getCheckedItemPosition() < challengesList.getCount()) {
                KeyValuePair<ChessServer, Challenge> selectedChallenge;
                selectedChallenge = (KeyValuePair<ChessServer, Challenge>)
                        challengesList.getItemAtPosition(challengesList.getCheckedItemPosition());
                ChessServer connection = selectedChallenge.getKey();
                Challenge challenge = selectedChallenge.getValue();
                boolean usernameMatch;

                // Names are compared ignoring case. The challenger may withdraw; the opponent may
                // accept or decline; anyone else gets none of these.
                usernameMatch = connection.getUsername().equalsIgnoreCase(challenge.getChallenger());

                if (usernameMatch) {
                    withdrawMenuItem.setVisible(true);
                } else {
                    usernameMatch = connection.getUsername().equalsIgnoreCase(challenge.getChallenged());

                    if (usernameMatch) {
                        acceptMenuItem.setVisible(true);
                        declineMenuItem.setVisible(true);
                    }
                }
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(LayoutIds.fragmentChallenges, container, false);
        challengesList = fragmentView.findViewById(ViewIds.challengesList);
        emptyView = fragmentView.findViewById(ViewIds.challengesEmpty);
        challengesList.setAdapter(adapter);
        challengesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        challengesList.setOnItemClickListener((parent, view, position, id) -> ChallengesFragment.this.onItemClick(parent, view, position, id));
        emptyView.setVisibility(View.GONE);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Challenge selectedChallenge = null;

        if (challengesList != null && challengesList.getCheckedItemPosition() != ListView.INVALID_POSITION) {
            // The list holds server and challenge pairs.
            selectedChallenge = ((KeyValuePair<ChessServer, Challenge>)
                    challengesList.getItemAtPosition(challengesList.getCheckedItemPosition())).getValue();
        }

        if (item.getItemId() == ViewIds.menuAcceptChallenge) {
            // Acts only on the connection cached by getConnection; before that lookup nothing is
            // sent.
            if (selectedConnection != null && selectedChallenge != null) {
                analytics.trackEvent("challenge_event", "accept");
                selectedConnection.acceptChallenge(selectedChallenge);
            }

            return true;
        } else if (item.getItemId() == ViewIds.menuDeclineChallenge) {
            if (selectedConnection != null && selectedChallenge != null) {
                analytics.trackEvent("challenge_event", "decline");
                selectedConnection.rejectChallenge(selectedChallenge);
            }

            return true;
        } else if (item.getItemId() == ViewIds.menuWithdrawChallenge) {
            if (selectedConnection != null && selectedChallenge != null) {
                analytics.trackEvent("challenge_event", "withdraw");
                selectedConnection.onChallengeReceived(selectedChallenge);
            }

            return true;
        } else if (item.getItemId() == ViewIds.menuRefreshChallenges) {
            analytics.trackEvent("challenge_event", "refresh");
            refreshChallenges();
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (services != null) {
            services.removeObserver(this);
        }
        // Drops any pending progress display while the screen is not in front.
        hideProgressLater();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (services != null) {
            services.addObserver(this);
        }
        // Reloads on every resume, so the list is fresh when the screen returns.
        refreshChallenges();
    }

    @Override
    public void onServerEvent(ChessServer connection, ServerEvent2 event, Object oldValue, Object newValue) {
        // Handling is posted to the list's UI thread, because refreshing changes views.
        challengesList.post(() -> ChallengesFragment.this.handleChallengeEvent(event));
    }

    @Override
    protected String getScreenName() {
        return "CHALLENGES";
    }
}
