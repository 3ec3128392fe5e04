/*
 * Lists the stored schemes in a spinner, preselects the saved one by id, and on OK saves the
 * scheme at the spinner's position. onCreate fills schemes before the buttons get their listeners,
 * and the adapter is built on that same list, so spinner positions index it directly.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.calvelix.chess.preferences.ColorSchemePreference;

import app.chess.AppSettings;
import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.ui.adapters.ColorPairSpinnerAdapter;

import colors.ColorScheme;

import java.util.List;

/**
 * Picks the board's square colours among the schemes of the colour scheme preference (presets and
 * the custom pairs stored with it) and stores the choice there.
 */
public class ColorSchemeDialog extends BaseDialog {

	private List<ColorScheme> schemes;
	private Spinner schemeSpinner;

	public ColorSchemeDialog(Context context, AppSettings settings) {
		super(context, settings);
	}

	private void onOkClicked(View v) {
		// The spinner position indexes schemes because the adapter shows that same list.
		ColorSchemePreference.saveSelectedScheme(getContext(), StringIds.COLOR_SCHEME, schemes.get(schemeSpinner.getSelectedItemPosition()));
		dismiss();
	}

	private void onCancelClicked(View v) {
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.dialog_color_scheme);
		setTitle(StringIds.color_scheme_title);
		schemeSpinner = findViewById(ViewIds.color_scheme_spinner);
		Button okButton = findViewById(ViewIds.color_scheme_ok);
		Button cancelButton = findViewById(ViewIds.color_scheme_cancel);

		schemes = ColorSchemePreference.getSchemes(getContext(), StringIds.COLOR_SCHEME);
		schemeSpinner.setAdapter(new ColorPairSpinnerAdapter(getContext(), schemes, null, false));
		String selectedId = ColorSchemePreference.getSelectedScheme(getContext(), StringIds.COLOR_SCHEME).getId();
		// Schemes are matched by id. With no match the spinner stays on its first item; if ids
		// repeat, the last match is selected because the loop does not stop.
		for (int i = 0; i < schemes.size(); i++) {
			if (schemes.get(i).getId().equals(selectedId)) {
				schemeSpinner.setSelection(i);
			}
		}

		okButton.setOnClickListener(this::onOkClicked);
		cancelButton.setOnClickListener(this::onCancelClicked);
	}
}
