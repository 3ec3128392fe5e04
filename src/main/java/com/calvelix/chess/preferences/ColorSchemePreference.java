/*
 * Edits the light and dark square colors of the chess board in a preference dialog. Users pick
 * from eight fixed presets plus any number of custom schemes. The whole state is kept as one
 * string: the selected scheme's id, followed by one "#rrggbb,#rrggbb" light/dark pair for each
 * custom scheme, in list order. loadSchemes rebuilds the list and selection from that string, and
 * serializeSchemes writes it back. The static helpers read and update the same string without a
 * dialog. Spinner, hue, saturation/value, toggle and checkbox callbacks all go through
 * selectScheme and the update methods, and they edit the selected scheme's color arrays in place.
 */
package com.calvelix.chess.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.calvelix.chess.views.ColorCheckerViewer;
import com.calvelix.chess.views.ColorHueSelector;
import com.calvelix.chess.views.ColorSaturationValueSelector;

import app.chess.Prefs;
import app.chess.ViewIds;
import app.chess.LayoutIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.ui.adapters.ColorPairSpinnerAdapter;

import colors.ColorScheme;

public class ColorSchemePreference extends DialogPreference
{
	/**
	 * Each color is a hue, saturation and value triplet, read in that order by updateSelectors.
	 * The colored presets share the same saturation and value and differ only in hue, and the gray
	 * preset has zero saturation.
	 */
	private static final ColorScheme[] PRESETS = {
		new ColorScheme("DEFAULT",  "Default",   false, new float[]{211.75f, 0.45022f, 0.90588f}, new float[]{211.75f, 0.54589f, 0.81176f}),
		new ColorScheme("GRAY",     "Gray",      false, new float[]{360.00f, 0.00000f, 0.91000f}, new float[]{360.00f, 0.00000f, 0.80000f}),
		new ColorScheme("RED",      "Red",       false, new float[]{360.00f, 0.45022f, 0.90588f}, new float[]{360.00f, 0.54589f, 0.81176f}),
		new ColorScheme("VIOLET",   "Violet",    false, new float[]{300.00f, 0.45022f, 0.90588f}, new float[]{300.00f, 0.54589f, 0.81176f}),
		new ColorScheme("BLUE",     "Blue",      false, new float[]{240.00f, 0.45022f, 0.90588f}, new float[]{240.00f, 0.54589f, 0.81176f}),
		new ColorScheme("CYAN",     "Cyan",      false, new float[]{180.00f, 0.45022f, 0.90588f}, new float[]{180.00f, 0.54589f, 0.81176f}),
		new ColorScheme("GREEN",    "Green",     false, new float[]{120.00f, 0.45022f, 0.90588f}, new float[]{120.00f, 0.54589f, 0.81176f}),
		new ColorScheme("YELLOW",   "Yellow",    false, new float[]{ 60.00f, 0.45022f, 0.90588f}, new float[]{ 60.00f, 0.54589f, 0.81176f})
	};

	/**
	 * Chooses which of the selected scheme's two color arrays the selectors show and edit; it
	 * follows the toggle button.
	 */
	private boolean useAlternate;
	private Spinner spinner;
	private ColorPairSpinnerAdapter adapter;
	private ColorCheckerViewer checkerViewer;
	private ColorHueSelector hueSelector;
	private CheckBox customCheckBox;
	private ToggleButton colorToggle;
	private ColorSaturationValueSelector saturationValueSelector;

	private final List<ColorScheme> schemes;
	private boolean customSelected;
	/**
	 * The number of custom schemes in the list, used to number the next one; for example, after
	 * two customs the next is CUSTOM_3.
	 */
	private int customCount;

	private ColorScheme selectedScheme;


	public ColorSchemePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		useAlternate = false;
		customSelected = false;
		customCount = 0;
		schemes = new ArrayList<>();

		setDialogLayoutResource(LayoutIds.colorSchemeDialog);

		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
	}

	private boolean applyIfCustom()
	{
		// Refreshes both the checker preview and the selectors, but only while the custom checkbox
		// is on, the selected scheme is custom and it matches the current toggle side.
		if (customSelected && selectedScheme.isCustom() && selectedScheme.matches(useAlternate)) {
			updateCheckerViewer();
			updateSelectors();
			return true;
		}
		return false;
	}

	private void refreshPreview(float[] color)
	{
		// A preset is first copied into a new, selected custom scheme, so the color values below
		// are written into the copy and never into the shared PRESETS objects.
		addCurrentAsCustom(true, true);

		float[] values = (useAlternate ? selectedScheme.getAlternateColors() : selectedScheme.getNormalColors());
		// Copies into the scheme's own array in place, as many values as that array holds, so the
		// incoming color must be at least that long.
		System.arraycopy(color, 0, values, 0, values.length);
		saturationValueSelector.setColor(values);

		if (!applyIfCustom()) {
			updateCheckerViewer();
		}
	}

	private void updateSelectors()
	{
		float[] color = (useAlternate ? selectedScheme.getAlternateColors() : selectedScheme.getNormalColors());
		float hue = color[0];
		float saturation = color[1];
		float value = color[2];

		hueSelector.setHue(hue, false);
		// The saturation/value selector gets a copy, so changes it makes to that array do not
		// reach the scheme until its listener reports them.
		saturationValueSelector.setColor(color.clone());
		saturationValueSelector.setSaturation(saturation);
		saturationValueSelector.setValue(value);
	}

	private void updateCheckerViewer()
	{
		checkerViewer.setLightColor(selectedScheme.getLightColor());
		checkerViewer.setDarkColor(selectedScheme.getDarkColor());
	}

	private void addCustomScheme(int lightColor, int darkColor, boolean select, boolean update)
	{
		// The pre-increment names the new scheme with the next number; for example, with
		// customCount 1 this makes "CUSTOM_2" / "Custom 2".
		ColorScheme scheme = new ColorScheme("CUSTOM_" + ++customCount, "Custom " + customCount, true, lightColor, darkColor);
		schemes.add(scheme);
		// The adapter only exists once the dialog view has been created.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (select) {
			selectScheme(scheme, update);
		}
	}

	private void addCustomScheme(float[] lightColor, float[] darkColor, boolean select, boolean update)
	{
		ColorScheme scheme = new ColorScheme("CUSTOM_" + ++customCount, "Custom " + customCount, true, lightColor, darkColor);
		schemes.add(scheme);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (select) {
			selectScheme(scheme, update);
		}
	}

	private void addCurrentAsCustom(boolean select, boolean update)
	{
		if (!selectedScheme.isCustom()) {
			addCustomScheme(selectedScheme.getAlternateColors(), selectedScheme.getNormalColors(), select, update);
		}
	}

	private void removeCustomScheme(ColorScheme scheme)
	{
		// After removal the remaining customs are renumbered 1..n in list order and the count
		// drops by one. For example, removing Custom 2 of three turns Custom 3 into Custom 2, and
		// the next scheme added becomes Custom 3.
		if (schemes.contains(scheme) && scheme.isCustom()) {
			schemes.remove(scheme);
			int index = 0;
			--customCount;
			for (ColorScheme item : schemes) {
				if (item.isCustom()) {
					item.setIndex(++index);
				}
			}

			// Called only from the adapter's remove callback, so the adapter exists here.
			adapter.notifyDataSetChanged();
			if (selectedScheme == scheme) {
				selectScheme(schemes.get(0), true);
			}
		}
	}

	public static List<ColorScheme> getSchemes(Context context, int key)
	{
		String schemes = Prefs.getString(context, key, "DEFAULT");
		List<ColorScheme> result = new ArrayList<>(Arrays.asList(PRESETS));
		String[] items = schemes.split(",");
		// Custom colors come in pairs after the id, so the count of items must be odd and over
		// one. For example, "CUSTOM_1,#aabbcc,#112233" has three items and gives one custom
		// scheme. index is bumped only after both colors parse, so a bad pair is skipped without
		// using a number.
		if ((items.length > 0) && ((items.length > 1) && (((items.length - 1) % 2) == 0))) {
			int index = 1;
			for (int i = 1; i < items.length; i += 2) {
				try {
					int light = Color.parseColor(items[i]);
					int dark = Color.parseColor(items[i + 1]);
					result.add(new ColorScheme("CUSTOM_" + index, "Custom " + index++, true, light, dark));
				} catch (Exception ignored) {
					// Ignored
				}
			}
		}

		return result;
	}

	public static ColorScheme getSelectedScheme(Context context, int key)
	{
		String schemes = Prefs.getString(context, key, "DEFAULT");
		return parseScheme(schemes);
	}

	private static String serializeSchemes(Iterable<ColorScheme> schemes, ColorScheme selected)
	{
		StringBuilder str = new StringBuilder();
		str.append(selected.getId());
		for (ColorScheme scheme : schemes) {
			if (scheme.isCustom()) {
				// The mask drops the alpha byte and %06x writes six lowercase hex digits; for
				// example, 0xFF336699 is written as "#336699".
				str.append(String.format(",#%06x,#%06x", (scheme.getLightColor() & 0xFFFFFF), (scheme.getDarkColor() & 0xFFFFFF)));
			}
		}

		return str.toString();
	}

	private static ColorScheme parseScheme(String data)
	{
		String[] items = data.split(",");
		if (items.length > 0) {
			for (ColorScheme scheme : PRESETS) {
				if (scheme.getId().equals(items[0])) {
					return scheme;
				}
			}

			if (items[0].startsWith("CUSTOM_")) {
				try {
					// CUSTOM_n points at its pair by position, starting at item 2n-1. For example,
					// CUSTOM_2 reads items 3 and 4. Any preset miss, parse failure or missing pair
					// falls through to the first preset.
					int index = Integer.parseInt(items[0].replace("CUSTOM_", ""));
					int startIndex = index * 2 - 1;
					if (startIndex + 1 < items.length) {
						int light = Color.parseColor(items[startIndex]);
						int dark = Color.parseColor(items[startIndex + 1]);
						return new ColorScheme("CUSTOM_" + index, "Custom " + index, true, light, dark);
					}
				} catch (Exception ignored) {
					// Ignored
				}
			}
		}

		return PRESETS[0];
	}

	private ColorScheme findSchemeById(String id)
	{
		for (ColorScheme scheme : schemes) {
			if (scheme.getId().equals(id)) {
				return scheme;
			}
		}

		return null;
	}

	private void resetSchemes()
	{
		schemes.clear();
		Collections.addAll(schemes, PRESETS);
		customCount = 0;
	}

	private void loadSchemes(String serializedSchemes)
	{
		resetSchemes();

		// Clearing the selection first makes the selectScheme calls below assign even when the
		// same object was selected before, because selectScheme ignores a repeat of the current
		// scheme.
		selectedScheme = null;
		if (serializedSchemes != null) {
			String[] items = serializedSchemes.split(",");
			if (items.length > 0) {
				if ((items.length > 1) && (((items.length - 1) % 2) == 0)) {
					for (int i = 1; i < items.length; i += 2) {
						try {
							int light = Color.parseColor(items[i]);
							int dark = Color.parseColor(items[i + 1]);
							// Each pair that parses is added through addCustomScheme, which
							// renumbers it from 1 in the order parsed. A malformed pair is
							// skipped.
							addCustomScheme(light, dark, false, false);
						} catch (Exception ignored) {
							// Ignored
						}
					}
				}

				ColorScheme selected = findSchemeById(items[0]);
				// An id that is not in the rebuilt list falls back to the first preset.
				selectScheme((selected == null) ? schemes.get(0) : selected, true);

			}
		} else {
			selectScheme(schemes.get(0), true);
		}
	}

	public static void saveSelectedScheme(Context context, int key, ColorScheme scheme)
	{
		// Keeps the stored custom pairs and rewrites only the leading selected id.
		List<ColorScheme> schemes = getSchemes(context, key);
		String value = serializeSchemes(schemes, scheme);
		Prefs.putString(context, key, value);
	}

	private void selectScheme(ColorScheme scheme, boolean update)
	{
		// Selecting the current scheme again is a no-op. This stops the loop where
		// spinner.setSelection triggers onItemSelected, which calls back here.
		if (selectedScheme != scheme) {
			selectedScheme = scheme;
			if (spinner != null) {
				int index = schemes.indexOf(selectedScheme);
				spinner.setSelection(index);
			}

			if ((customCheckBox != null) && update) {
				// customSelected is set before setChecked, so onCustomCheckChanged sees no change
				// and does not act on this echo.
				customSelected = selectedScheme.isChecked();
				customCheckBox.setChecked(customSelected);
			}
		}
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		// Reloads from the stored value each time the dialog opens, so edits from a cancelled
		// session are dropped. This runs after onCreateDialogView, so the views used by
		// selectScheme and the update methods already exist.
		loadSchemes(getPersistedString(null));
		updateCheckerViewer();
		updateSelectors();
	}

	@Override
	protected View onCreateDialogView()
	{
		View view = super.onCreateDialogView();

		// Spinner
		adapter = new ColorPairSpinnerAdapter(getContext(), schemes, this::removeCustomScheme, false);
		spinner = view.findViewById(ViewIds.colorSchemeSpinner);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				selectScheme(schemes.get(position), true);
				updateSelectors();
				updateCheckerViewer();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				selectScheme(schemes.get(0), true);
				updateSelectors();
				updateCheckerViewer();
			}
		});

		// Checker Box Viewer
		ColorCheckerViewer viewer = view.findViewById(ViewIds.colorChecker);
		checkerViewer = viewer;

		// Selectors
		ColorHueSelector selector = view.findViewById(ViewIds.colorHueSelector);
		hueSelector = selector;
		hueSelector.setListener((value, finished) -> onHueChanged(value, finished));

		ColorSaturationValueSelector valueSelector = view.findViewById(ViewIds.colorSaturationValueSelector);
		saturationValueSelector = valueSelector;
		saturationValueSelector.setListener((b) -> onSaturationChanged(b));

		ToggleButton toggleButton = view.findViewById(ViewIds.colorToggle);
		colorToggle = toggleButton;
		colorToggle.setOnClickListener((v) -> onToggleChanged(v));

		CheckBox checkBox = view.findViewById(ViewIds.colorCustomCheckBox);
		customCheckBox = checkBox;
		customCheckBox.setOnCheckedChangeListener((b, c) -> onCustomCheckChanged(b, c));

		return view;
	}

	private void onHueChanged(float value, boolean finished)
	{
		// Hue is only passed to the saturation/value selector; the scheme's colors change only
		// through that selector's listener.
		saturationValueSelector.setHue(value, finished);
	}

	private void onSaturationChanged(float[] color)
	{
		refreshPreview(color);
	}

	private void onToggleChanged(View v)
	{
		useAlternate = colorToggle.isChecked();
		updateSelectors();
	}

	private void onCustomCheckChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The guard ignores a callback that matches the current state, such as the echo from
		// selectScheme.
		if (customSelected != isChecked) {
			customSelected = isChecked;
			addCurrentAsCustom(true, false);
			applyIfCustom();
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// Only OK persists; Cancel leaves the stored string as it was.
		if (positiveResult) {
			String data = serializeSchemes(schemes, selectedScheme);
			persistString(data);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		if (restorePersistedValue) {
			loadSchemes(getPersistedString(null));
		} else {
			String data = (String) defaultValue;
			// The default comes from the XML attribute through onGetDefaultValue, and it is
			// persisted so later loads find it.
			loadSchemes(data);
			persistString(data);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference is reloaded from storage in onBindDialogView, so only the base
		// state needs saving.
		if (isPersistent()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.serializedSchemes = serializeSchemes(schemes, selectedScheme);

		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// An exact class match is needed; any other state belongs to the base class.
		if ((state == null) || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		loadSchemes(myState.serializedSchemes);
	}

	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);
		if (getContext() instanceof Activity) {
			Resources resources = getContext().getResources();
			int orientation = resources.getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				DisplayMetrics metrics = resources.getDisplayMetrics();
				// In landscape the dialog is fixed at 500 dp wide; for example, at density 2.0
				// that is 1000 px.
				int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500.0f, metrics);

				Window window = getDialog().getWindow();
				if (window != null) {
					window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
		}
	}

	private static class SavedState extends BaseSavedState
	{
		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
				}

				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};

		String serializedSchemes;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(serializedSchemes);
		}

		public SavedState(Parcel in) {
			super(in);
			serializedSchemes = in.readString();
		}
	}
}
