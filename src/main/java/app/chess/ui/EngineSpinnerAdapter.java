/*
 * Adapts a list of EngineInfo to a spinner, drawing each row as a colour swatch next to the engine
 * name. The closed spinner and its drop-down use two different row layouts. Each row's ViewHolder
 * records which layout it came from, so a recycled view is reused only for the same kind, and a
 * new row is inflated otherwise. getView and getDropDownView both fill rows through bindItem.
 */
package app.chess.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.chess.ViewIds;
import app.chess.LayoutIds;
import app.ui.panels.EngineInfo;

import java.util.List;

public class EngineSpinnerAdapter extends ArrayAdapter<EngineInfo> {
	/**
	 * ArrayAdapter keeps this list as its data, so whoever changes the list must call
	 * notifyDataSetChanged afterwards.
	 */
	public EngineSpinnerAdapter(final Context context, final List<EngineInfo> players) {
		super(context, LayoutIds.engineSpinnerItem, players);
	}

	private void bindItem(final EngineInfo engine, final ViewHolder holder) {
		// The engine's colour supplies the icon resource used as the swatch background, so
		// getColor() must not return null here.
		holder.colorView.setBackgroundResource(engine.getColor().getIconRes());
		holder.label.setText(engine.getName());
	}

	@Override
	public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final EngineInfo engine = getItem(position);
		final ViewHolder holder;

		// Rebuilds when there is no holder or the holder came from a closed-spinner row, for
		// example when the spinner passes its selected-item view as convertView.
		if (convertView == null || convertView.getTag() == null || !((ViewHolder) convertView.getTag()).dropDown) {
			convertView = inflater.inflate(LayoutIds.engineSpinnerDropdownItem, parent, false);
			holder = new ViewHolder(convertView);
			holder.dropDown = true;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null entry skips binding and returns the row as it is.
		if (engine != null) {
			bindItem(engine, holder);
		}

		return convertView;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final EngineInfo engine = getItem(position);
		final ViewHolder holder;

		// Mirror of getDropDownView: here it is a drop-down row that must not be reused.
		if (convertView == null || convertView.getTag() == null || ((ViewHolder) convertView.getTag()).dropDown) {
			convertView = inflater.inflate(LayoutIds.engineSpinnerItem, parent, false);
			holder = new ViewHolder(convertView);
			holder.dropDown = false;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (engine != null) {
			bindItem(engine, holder);
		}

		return convertView;
	}

	/**
	 * Caches a row's two child views so rebinding a recycled row needs no further findViewById
	 * calls.
	 */
	public static class ViewHolder {
		public View colorView;
		public TextView label;
		// Whether the row was inflated for the drop-down list; rows are reused only for the same kind.
		public boolean dropDown;

		public ViewHolder(final View view) {
			colorView = view.findViewById(ViewIds.engineColor);
			label = view.findViewById(ViewIds.engineName);
		}
	}
}
