/*
 * Lists BaseGame items for a spinner, grouped by EngineKind. setItems rebuilds the contents: games
 * are bucketed by EngineKind.classify, the buckets are emitted in EngineKind declaration order,
 * and each bucket is sorted by toString. The drop-down view shows a group header on the first game
 * of each kind, plus an action button that passes the game at that row's position to the
 * AppSettings given at construction, through setActiveGame. The closed view shows the game's name
 * and an icon whose visibility follows canInteract.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.category.EngineKind;
import app.chess.AppSettings;
import app.chess.LayoutIds;
import app.chess.ViewIds;
import app.chess.game.BaseGame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SectionedSpinnerAdapter
extends ArrayAdapter<BaseGame> {
    /**
     * Receives the game chosen through the action button on a drop-down row.
     */
    private final AppSettings listener;

    public SectionedSpinnerAdapter(Context context, AppSettings appSettings) {
        // The adapter starts empty, and setItems fills it.
        super(context, 17367043, new ArrayList<BaseGame>());
        this.listener = appSettings;
    }

    /**
     * Orders games by their toString text using String.compareTo, which is case-sensitive.
     */
    private static int compareByName(BaseGame lhs, BaseGame rhs) {
        return lhs.toString().compareTo(rhs.toString());
    }

    public void setItems(Iterable<BaseGame> iterable) {
        Map<EngineKind, List<BaseGame>> hashMap = new HashMap<>();
        for (BaseGame baseGame : iterable) {
            List<BaseGame> list;
            EngineKind engineKind = EngineKind.classify(baseGame);
            if (!hashMap.containsKey(engineKind)) {
                hashMap.put(engineKind, new ArrayList<>());
            }
            if ((list = hashMap.get(engineKind)) == null) continue;
            list.add(baseGame);
        }
        // Clearing happens only after every game has been classified, so an exception during
        // classify leaves the old contents in place.
        this.clear();
        // Example: games "b" and "c" of the first declared kind and "a" of a later kind end up in
        // the order b, c, a. Kinds with no games add nothing.
        for (EngineKind engineKind : EngineKind.values()) {
            List<BaseGame> list;
            if (!hashMap.containsKey(engineKind) || (list = hashMap.get(engineKind)) == null) continue;
            Collections.sort(list, (lhs, rhs) -> compareByName(lhs, rhs));
            Iterator<BaseGame> iterator = list.iterator();
            while (iterator.hasNext()) {
                BaseGame baseGame = iterator.next();
                this.add(baseGame);
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
        BaseGame baseGame = this.getItem(position);
        if (baseGame == null) {
            return view;
        }
        EngineKind engineKind = EngineKind.classify(baseGame);
        // A header shows at position 0 and wherever the kind differs from the previous item's
        // kind, so the grouping done in setItems is what gives each kind one header.
        boolean showHeader = position == 0;
        if (position > 0) {
            boolean differsFromPrevious = engineKind != EngineKind.classify(this.getItem(position - 1));
            showHeader = differsFromPrevious;
        }
        SectionItemHolder sectionItemHolder;
        if (view != null && view.getTag() != null && view.getTag() instanceof SectionItemHolder) {
            sectionItemHolder = (SectionItemHolder)view.getTag();
        } else {
            view = layoutInflater.inflate(LayoutIds.SECTION_SPINNER_DROPDOWN_ITEM, viewGroup, false);
            sectionItemHolder = new SectionItemHolder(view);
            view.setTag(sectionItemHolder);
        }
        if (showHeader) {
            sectionItemHolder.groupHeader.setText(engineKind.getLabel(this.getContext()));
            // The icon is updated only on header rows. On other rows the whole header row is gone,
            // so any earlier icon state stays out of sight.
            sectionItemHolder.iconView.setVisibility(baseGame.canInteract() ? View.GONE : View.VISIBLE);
            sectionItemHolder.rowView.setVisibility(View.VISIBLE);
        } else {
            sectionItemHolder.rowView.setVisibility(View.GONE);
        }
        sectionItemHolder.titleView.setText(baseGame.toString());
        // The position is stored on the button so the shared click handler knows which game was
        // picked. It is set again on every bind because a recycled row may now show another
        // position.
        sectionItemHolder.actionButton.setTag(Integer.valueOf(position));
        sectionItemHolder.actionButton.setVisibility(baseGame.isComplete() ? 0 : 8);
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
        BaseGame baseGame = this.getItem(position);
        if (baseGame == null) {
            return view;
        }
        SectionHeaderHolder sectionHeaderHolder;
        if (view != null && view.getTag() != null && view.getTag() instanceof SectionHeaderHolder) {
            sectionHeaderHolder = (SectionHeaderHolder)view.getTag();
        } else {
            view = layoutInflater.inflate(LayoutIds.SECTION_SPINNER_ITEM, viewGroup, false);
            sectionHeaderHolder = new SectionHeaderHolder(view);
            view.setTag(sectionHeaderHolder);
        }
        sectionHeaderHolder.titleView.setText(baseGame.toString());
        sectionHeaderHolder.iconView.setVisibility(baseGame.canInteract() ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Non-static so that the click handler can reach the adapter's items and listener.
     */
    public class SectionItemHolder {
        public LinearLayout rowView;
        public TextView groupHeader;
        public TextView titleView;
        public ImageView iconView;
        public ImageButton actionButton;

        public SectionItemHolder(View view) {
            this.rowView = view.findViewById(ViewIds.ROW_VIEW);
            this.groupHeader = view.findViewById(ViewIds.GROUP_HEADER_TEXT);
            this.titleView = view.findViewById(ViewIds.ITEM_TITLE_TEXT);
            this.iconView = view.findViewById(ViewIds.ICON_VIEW);
            this.actionButton = view.findViewById(ViewIds.ACTION_BUTTON);
            // The handler is attached once for each inflated row, and the position tag set at bind
            // time tells it which item to use.
            this.actionButton.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View view) {
            if (view.getTag() != null && view.getTag() instanceof Integer) {
                int position = (Integer)view.getTag();
                // A stale tag outside the current range, for example after setItems shrank the
                // list, is ignored.
                if (position < 0 || position >= SectionedSpinnerAdapter.this.getCount()) {
                    return;
                }
                SectionedSpinnerAdapter.this.listener.setActiveGame(SectionedSpinnerAdapter.this.getItem(position));
            }
        }
    }

    /**
     * Holds the title and icon views of the closed spinner view.
     */
    public static class SectionHeaderHolder {
        public TextView titleView;
        public ImageView iconView;

        public SectionHeaderHolder(View view) {
            this.titleView = view.findViewById(ViewIds.HEADER_TITLE_TEXT);
            this.iconView = view.findViewById(ViewIds.ICON_VIEW);
        }
    }
}
