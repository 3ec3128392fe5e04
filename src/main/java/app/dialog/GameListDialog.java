/*
 * Lists the game's engine players with single choice and offers two actions for the tapped one.
 * Tapping a row stores that role and re-checks both buttons against the game's canSetEngineLevel
 * and canReplaceEngine. The first button closes this dialog and opens a DifficultyDialog for the
 * role, and the second opens an EngineSelectDialog instead. Rows are filled from getEngineKeys in
 * onCreate and drawn by the nested GameAdapter.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.chess.AppSettings;
import app.chess.LabelText;
import app.chess.R;

import app.chess.game.BaseGame;

import app.engine.EngineRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameListDialog extends BaseDialog {
    private Button primaryButton;
    private Button secondaryButton;

    /**
     * Roles backing the list adapter, in getEngineKeys order; a row position indexes straight into
     * it.
     */
    private final List<EngineRole> games = new ArrayList<>();

    private final BaseGame session;
    /**
     * Last tapped role, or null. Both action buttons stay disabled while it is null, so their
     * click listeners only run with a role set.
     */
    private EngineRole selected = null;

    public GameListDialog(Context context, AppSettings prefs, BaseGame session) {
        super(context, prefs);
        this.session = session;
    }

    private final View.OnClickListener newGameListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes this dialog before opening the next, so only the follow-up dialog stays on
            // screen; the same session and role are handed on.
            dismiss();
            DifficultyDialog dlg = new DifficultyDialog(getContext(), settings);
            dlg.showFor(session, selected);
        }
    };

    private final View.OnClickListener setupListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            EngineSelectDialog dlg = new EngineSelectDialog(getContext(), settings);
            dlg.showFor(session, selected);
        }
    };

    private final AdapterView.OnItemClickListener itemSelectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A position outside the list clears the selection instead of indexing past the end.
            if ((position >= 0) && (position < games.size())) {
                // Save current engine player
                select( games.get(position) );
            }
            else {
                // Deselect
                clearSelection();
            }
        }
    };

    private void clearSelection()
    {
        selected = null;
        refreshButtons();
    }

    private void select(EngineRole role)
    {
        selected = role;
        refreshButtons();
    }

    /**
     * Uses both button fields, so it can only run after onCreate has bound them. Each button is
     * enabled only when a role is selected and the game allows that action for it.
     */
    private void refreshButtons()
    {
        primaryButton.setEnabled((selected != null) && session.canSetEngineLevel(selected));
        secondaryButton.setEnabled((selected != null) && session.canReplaceEngine(selected));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_engine_list);
        setTitle(R.string.dlg_players);

        ArrayAdapter<EngineRole> adapter = new GameAdapter(getContext(), games);

        primaryButton = findViewById(R.id.buttonLevelUp);
        secondaryButton = findViewById(R.id.buttonSetupGame);

        primaryButton.setOnClickListener(newGameListener);
        secondaryButton.setOnClickListener(setupListener);

        ListView listView = findViewById(R.id.listViewGames);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(itemSelectListener);

        // Fill the list
        games.addAll(session.getEngineKeys());
        // The list was filled after the adapter was attached, so this refresh is needed for the
        // rows to appear.
        adapter.notifyDataSetChanged();

        // Nothing is selected yet, so both buttons start disabled.
        refreshButtons();
    }

    public class GameAdapter extends ArrayAdapter<EngineRole> {
        public GameAdapter(Context context, List<EngineRole> list) {
            super(context, R.layout.lvi_engine_game, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from( getContext() );

            EngineRole item = getItem(position);
            ViewHolder holder;

            // Reuses a recycled row only when its tag is a ViewHolder; otherwise a fresh row is
            // inflated and tagged, so later calls skip the findViewById lookups.
            if (convertView == null || (convertView.getTag() == null) || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = inflater.inflate(R.layout.lvi_engine_game, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A null item leaves the row as inflated or as last bound, with no texts set.
            if (item == null) {
                return convertView;
            }

            holder.title.setText( LabelText.getPlayerRoleName(getContext(), item) );
            holder.subtitle.setText(session.getEngineName(item));
            if(session.canSetEngineLevel(item))
            {
                holder.badge.setVisibility(View.VISIBLE);
                // With current level 4 the badge reads "(<engine_level text> 4)", formatted in the
                // default locale. Roles whose level cannot be set get GONE, so the badge takes no
                // space.
                holder.badge.setText(String.format(Locale.getDefault(), "(%s %d)", getContext().getString(R.string.engine_level), session.getEngineCurrentLevel(item)));
            }
            else
            {
                holder.badge.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView title;
            public TextView subtitle;
            public TextView badge;

            public ViewHolder(View ctrl) {
                this.title = ctrl.findViewById(R.id.engineGameItemTextTitle);
                this.subtitle = ctrl.findViewById(R.id.engineGameItemTextSub);
                this.badge = ctrl.findViewById(R.id.engineGameItemTextBadge);
            }
        }
    }
}
