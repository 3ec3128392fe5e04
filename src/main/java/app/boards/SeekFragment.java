/*
 * Lists the open seeks on the server that matches this fragment's category, and lets the user
 * accept other players' seeks or withdraw their own. While resumed, the fragment is registered as
 * a server event observer. Seek events are posted to the list view and then replace, add or remove
 * entries in the shared seeks list, which backs SeekAdapter directly. After each change,
 * updateSeekList keeps the user's checked seek and its position in step, and the menu is rebuilt
 * to offer accept or withdraw for that seek. A long press on a row accepts or withdraws at once.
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.chess.LabelText;
import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.ViewIds;
import app.chess.main.BaseChessActivity;
import app.chess.server.ChessServer;
import app.chess.server.ServerEvent2;
import app.chess.server.ServerEventListener;
import app.chess.server.ServerManager;
import app.chess.server.ServerManagerEvent;
import app.chess.server.ServerManagerListener;
import app.category.SeekerType;
import model.Seek;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SeekFragment extends BaseFragment implements ServerEventListener, ServerManagerListener, Toolbar.OnMenuItemClickListener {
    /**
     * Default-locale date and time formats, built once and shared by every instance for the row
     * timestamps.
     */
    private static final DateFormat dateFormat = SimpleDateFormat.getDateInstance();
    private static final DateFormat timeFormat = SimpleDateFormat.getTimeInstance();

    private boolean destroyed = false;
    /**
     * True only between a startListening call that found a connection and the next stopListening,
     * so stopListening acts only after a start.
     */
    private boolean listening = false;

    private ListView listView;
    private TextView emptyView;
    private SeekAdapter adapter;
    private ChessServer connection;
    /**
     * Backing list of the adapter, mutated in place. It holds only seeks that passed the
     * category's matchesServer test.
     */
    private final List<Seek> seeks = new ArrayList<Seek>();
    /**
     * The seek the user last tapped, paired with its row index in selectedPosition; -1 means no
     * selection.
     */
    private Seek selectedSeek = null;
    private int selectedPosition = -1;
    private Toolbar toolbar;

    /**
     * Drops seeks that fail the category's matchesServer test and returns whether the seek was
     * added. Duplicates are not checked, so a seek received twice appears twice.
     */
    private boolean addSeek(ChessServer connection, Seek seek, boolean updateScreen) {
        boolean result = false;
        SeekerType category = getSeekCategory();

        if (category.matchesServer(connection, seek)) {
            seeks.add(seek);
            updateSeekList(updateScreen);
            result = true;
        }

        return result;
    }

    /**
     * Adds each seek with the screen update off, so the list redraws once at the end instead of
     * once per seek. The selection check in updateSeekList still runs for each added seek.
     */
    private void setSeeks(ChessServer connection, List<Seek> seeks, boolean updateScreen) {
        this.seeks.clear();

        for (Seek seek : seeks) {
            addSeek(connection, seek, false);
        }

        updateSeekList(updateScreen);
    }

    /**
     * Defaults to FREE_CHESS_SEEKERS when there are no arguments. A "CATEGORY" argument that names
     * no constant makes valueOf throw IllegalArgumentException.
     */
    private SeekerType getSeekCategory() {
        Bundle args = getArguments();
        return args != null ? SeekerType.valueOf(args.getString("CATEGORY")) : SeekerType.FREE_CHESS_SEEKERS;
    }

    /**
     * Records the tapped seek and its index, then rebuilds the menu so the accept or withdraw item
     * matches that seek.
     */
    private void onSeekClick(AdapterView adapter, View view, int index, long id) {
        if (index >=0 && index < listView.getCount()) {
            selectedSeek = (Seek) listView.getItemAtPosition(index);
            selectedPosition = index;
        }

        Activity activity = getActivity();

        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * The seek's user name is compared with the connection's, ignoring case. The user's own seek
     * is declined, meaning withdrawn, and anyone else's is accepted. Returning true consumes the
     * press.
     */
    private boolean onSeekLongClick(AdapterView adapter, View view, int index, long id) {
        if (index >=0 && index < listView.getCount()) {
            Seek seek = (Seek) listView.getItemAtPosition(index);

            if (connection != null && seek != null) {
                if (seek.getUsername().equalsIgnoreCase(connection.getUsername())) {
                    connection.declineSeek(seek);
                } else {
                    connection.acceptSeek(seek);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Runs on the list view's thread after onServerEvent posted it. A full list replaces all seeks
     * and a single seek is appended. Accepted, withdrawn and matched seeks are all removed the
     * same way, by id.
     */
    private void handleSeekEvent(ServerEvent2 event, ChessServer connection, Object data) {
        if (this.destroyed) {
            return;
        }

        switch (event) {
            case SEEK_LIST_RECEIVED: {
                // Unchecked cast: the event's data is taken to be a List of Seek for this event
                // type.
                setSeeks(connection, (List<Seek>) data, true);
                break;
            }

            case SEEK_RECEIVED: {
                addSeek(connection, (Seek) data, true);
                break;
            }

            case SEEK_ACCEPTED:
            case SEEK_WITHDRAWN:
            case SEEK_MATCHED: {
                removeSeek(connection, (Seek) data);
                break;
            }

            default:
        }
    }

    private void handleServerEvent(ServerManagerEvent event, Object data, Object server) {
        if (this.destroyed) {
            return;
        }

        switch (event) {
            case SERVER_ATTACHED: {
                // Only the first matching server is kept; later attaches are ignored while a
                // connection exists.
                if (connection == null) {
                    Class<? extends ChessServer> serverClass = getSeekCategory().getServerClass();

                    // getClass().equals rejects subclasses, so only an instance of exactly the
                    // category's server class is accepted.
                    // The server comes as the second argument; the first is its name.
                    if (server != null && server.getClass().equals(serverClass)) {
                        connection = (ChessServer) server;
                        startListening();
                    }
                }

                break;
            }

            default:
        }
    }

    /**
     * Without updateScreen, only the selection is checked, so callers can batch changes and redraw
     * once. Nothing happens while the fragment is detached.
     */
    private void updateSeekList(boolean updateScreen) {
        Activity activity = getActivity();
        if (isAdded() && activity != null) {
            if (updateScreen) {
                emptyView.setVisibility(seeks.size() == 0 ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }

            // The menu is rebuilt only when a selection existed on entry.
            if (selectedPosition != -1) {
                // When the list shrank past the old index, for example from 4 seeks to 2 with
                // position 3 selected, the selection is dropped.
                if (selectedPosition >= adapter.getCount()) {
                    selectedSeek = null;
                    selectedPosition = -1;
                    listView.clearChoices();
                } else {
                    Object item = adapter.getItem(selectedPosition);
                    // Compares by reference. When the row at the old index now holds another seek
                    // but the selected one is still in the list, for example it moved from index 2
                    // to 1, the check moves to its new index. A seek that is gone clears the
                    // selection.
                    if (item != selectedSeek) {
                        if (seeks.contains(selectedSeek)) {
                            selectedPosition = seeks.indexOf(selectedSeek);
                            listView.clearChoices();
                            listView.setItemChecked(selectedPosition, true);
                        } else {
                            selectedSeek = null;
                            selectedPosition = -1;
                            listView.clearChoices();
                        }
                    }
                }

                activity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Matches on getId(), so the seek carried by the event need not be the same object as the one
     * in the list. Only the first seek with that id is removed, and nothing is redrawn when none
     * matches.
     */
    private void removeSeek(ChessServer connection, Seek seek) {
        Seek match = null;

        for (Seek s : seeks) {
            if (s.getId() == seek.getId()) {
                match = s;
                break;
            }
        }

        if (match != null) {
            seeks.remove(match);
            updateSeekList(true);
        }
    }

    /**
     * Sets listening only when a connection exists.
     */
    private void startListening() {
        if (connection != null) {
            connection.onConnectionLost();
            listening = true;
        }
    }

    /**
     * Acts only after startListening succeeded, and leaves listening true if the connection has
     * since become null.
     */
    private void stopListening() {
        if (listening) {
            if (connection != null) {
                connection.requestChallengeList();
                listening = false;
            }
        }
    }

    /**
     * Both items start hidden. A selected seek whose user name equals the connection's, ignoring
     * case, shows withdraw; any other selected seek shows accept.
     */
    private void updateMenuVisibility(Menu menu) {
        MenuItem acceptSeek = menu.findItem(ViewIds.menu_accept_seek);
        MenuItem withdrawSeek = menu.findItem(ViewIds.menu_withdraw_seek);

        acceptSeek.setVisible(false);
        withdrawSeek.setVisible(false);

        if (selectedSeek != null) {
            if (selectedSeek.getUsername().equalsIgnoreCase(connection.getUsername())) {
                withdrawSeek.setVisible(true);
            } else {
                acceptSeek.setVisible(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // requireActivity throws IllegalStateException when the fragment is not attached. services
        // is replaced by the activity's chess controller only inside a BaseChessActivity.
        Activity activity = requireActivity();
        if (activity instanceof BaseChessActivity) {
            services = ((BaseChessActivity) activity).getChessController();
        }

        // The adapter shares the seeks list, so every change to it needs only notifyDataSetChanged
        // to show.
        adapter = new SeekAdapter(activity.getApplicationContext(), seeks);
        services.getConnectionManager().addManagerListener(this);
        // Picks up an already attached server. Otherwise connection stays null until
        // SERVER_ATTACHED supplies one and starts listening.
        connection = services.getConnectionManager().findServerByClass(getSeekCategory().getServerClass());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Menu items are set up only in a BaseChessActivity with its drawer closed. A fragment
        // toolbar, filled in onCreateView, is configured instead of inflating into the activity's
        // menu.
        if (getActivity() instanceof BaseChessActivity) {
            final FragmentActivity activity = getActivity();
            if (activity != null && !((BaseChessActivity) activity).isDrawerOpen()) {
                if (toolbar != null) {
                    updateMenuVisibility(toolbar.getMenu());
                } else {
                    inflater.inflate(MenuIds.seeks, menu);
                    updateMenuVisibility(menu);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragment_seeks, parent, false);

        listView = rootView.findViewById(ViewIds.seek_list);
        emptyView = rootView.findViewById(ViewIds.seek_empty_text);

        toolbar = rootView.findViewById(ViewIds.fragment_toolbar);
        if (toolbar != null) {
            // Clears before inflating so the items are not added twice when the view is created
            // again.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(MenuIds.seeks);
            toolbar.setOnMenuItemClickListener(this);
        }

        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener((adapter, view, index, id) -> onSeekClick(adapter, view, index, id));
        listView.setOnItemLongClickListener((adapter, view, index, id) -> onSeekLongClick(adapter, view, index, id));
        listView.setAdapter(adapter);
        emptyView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Posted events that run after this point are dropped by the destroyed checks in both
        // handlers.
        services.getConnectionManager().removeManagerListener(this);
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With nothing selected, no item acts.
        if (selectedSeek == null) {
            return false;
        }

        int itemId = item.getItemId();

        if (itemId == ViewIds.menu_withdraw_seek) {
            if (connection != null && selectedSeek != null) {
                // The ownership checks repeat those of updateMenuVisibility, so withdraw only ever
                // declines the user's own seek and accept never acts on it.
                if (selectedSeek.getUsername().equalsIgnoreCase(connection.getUsername())) {
                    analytics.trackEvent("seeker_event", "withdraw");
                    connection.declineSeek(selectedSeek);
                }
            }
        } else if (itemId == ViewIds.menu_accept_seek) {
            if (connection != null && selectedSeek != null) {
                if (!selectedSeek.getUsername().equalsIgnoreCase(connection.getUsername())) {
                    analytics.trackEvent("seeker_event", "accept");
                    connection.acceptSeek(selectedSeek);
                }
            }
        }

        return false;
    }

    @Override
    public void onPause() {
        // The observer is removed and listening stopped on every pause, so seek events are handled
        // only while the fragment is resumed.
        super.onPause();
        if (services != null) {
            services.removeObserver(this);
            stopListening();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (services != null) {
            // Registers for server events again; onServerEvent then receives them until the next
            // pause.
            services.addObserver(this);
            startListening();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onServerManagerEvent(ServerManager root, ServerManagerEvent event, Object data, Object sender) {
        // Posting to the handler defers the work, which is why handleServerEvent checks destroyed.
        handler.post(() -> handleServerEvent(event, data, sender));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public void onServerEvent(ChessServer connection, ServerEvent2 event, Object data, Object sender) {
        // Posted through the list view so the list is changed where its views are drawn. This
        // relies on listView existing, which holds while the observer is registered between resume
        // and pause.
        listView.post(() -> handleSeekEvent(event, connection, data));
    }

    @Override
    protected String getScreenName() {
        return "SEEKERS";
    }

    public class SeekAdapter extends ArrayAdapter<Seek> {
        public SeekAdapter(Context context, List<Seek> seeks) {
            super(context, LayoutIds.seek_list_item, seeks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Reads the shared seeks list, the same one the adapter was built on.
            Seek seek = seeks.get(position);

            SeekViewHolder holder;
            // A recycled row is reused only when its tag is a SeekViewHolder; otherwise a new row
            // is inflated and tagged.
            if (rowView == null || rowView.getTag() == null ||
                    !(rowView.getTag() instanceof SeekViewHolder)) {
                rowView = inflater.inflate(LayoutIds.seek_list_item, parent, false);
                holder = new SeekViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (SeekViewHolder) rowView.getTag();
            }

            holder.opponent.setText(seek.getUsername());
            // The rating is wrapped in parentheses, and the field is left empty when the seek has
            // no rating.
            holder.rating.setText(seek.getRating() != null ? "(" + LabelText.formatOptionalInt(getContext(), seek.getRating()) + ")" : "");
            holder.color.setText(LabelText.getColorName(getContext(), seek.getColor(), false));
            holder.variant.setText(LabelText.getSpeedName(getContext(), seek.getTimeControl()));
            // Unrated seeks show an empty label instead of a "no" label.
            holder.ratedLabel.setText(seek.isRated() ? LabelText.getBooleanLabel(getContext(), seek.isRated()) : "");
            holder.timeControl.setText(LabelText.formatTimeControl(getContext(), seek.isTimed(), seek.getMinutes(), seek.getIncrement()));

            // Seeks older than a day show their date, newer ones their time
            if (System.currentTimeMillis() - seek.getCreated().getTime() > 24 * 60 * 60 * 1000) {
                holder.date.setText(dateFormat.format(seek.getCreated()));
            } else {
                holder.date.setText(timeFormat.format(seek.getCreated()));
            }

            return rowView;
        }

        /**
         * Caches the seven text views of a seek row so getView does not look them up on every
         * bind.
         */
        public class SeekViewHolder {
            public TextView opponent;
            public TextView rating;
            public TextView color;
            public TextView variant;
            public TextView ratedLabel;
            public TextView timeControl;
            public TextView date;

            public SeekViewHolder(View rowView) {
                opponent = rowView.findViewById(ViewIds.seek_player);
                rating = rowView.findViewById(ViewIds.seek_rating);
                color = rowView.findViewById(ViewIds.seek_color);
                variant = rowView.findViewById(ViewIds.seek_variant);
                ratedLabel = rowView.findViewById(ViewIds.seek_rated_label);
                timeControl = rowView.findViewById(ViewIds.seek_time_control);
                date = rowView.findViewById(ViewIds.seek_date);
            }
        }
    }
}
