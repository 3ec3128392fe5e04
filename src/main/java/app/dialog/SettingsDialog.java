/*
 * A checkbox screen whose boxes each write one boolean preference as soon as they change. Four of
 * the boxes also ask the host game to refresh. One box reads and writes a key chosen by the kind
 * of game: analysis, timed or other. Initial states come from the stored preferences, each with
 * its own default, before any listener is attached.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.chess.game.AnalysisChessGame;
import app.chess.game.BaseGame;

import app.chess.AppSettings;
import app.chess.LayoutIds;
import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;

public class SettingsDialog extends BaseDialog {

	private final BaseGame host;

	public SettingsDialog(Context context, AppSettings settings, BaseGame host){
		super(context, settings);
		this.host = host;
	}

	private void onCloseClick(View v){
		dismiss();
	}

	private void saveFirstToggle(CompoundButton v, boolean checked) {
		// Written as soon as the box changes; there is no separate save step.
		Prefs.putBoolean(getContext(), StringIds.f6, checked);
	}

	private void saveSecondToggle(CompoundButton v, boolean checked) {
		Prefs.putBoolean(getContext(), StringIds.Y5, checked);
	}

	private void saveThirdToggle(CompoundButton v, boolean checked) {
		Prefs.putBoolean(getContext(), StringIds.c6, checked);
	}

	private void saveFourthToggle(CompoundButton v, boolean checked) {
		Prefs.putBoolean(getContext(), StringIds.b6, checked);
	}

	private void saveFifthToggle(CompoundButton v, boolean checked) {
		Prefs.putBoolean(getContext(), StringIds.w6, checked);
	}

	private void onAllToggled(CompoundButton v, boolean checked){
		setAllOptions(checked);
	}

	private void saveSeventhToggle(CompoundButton v, boolean checked) {
		// Unlike the first five toggles, these four also refresh the host so the change shows at
		// once.
		Prefs.putBoolean(getContext(), StringIds.d6, checked);
		host.refreshAll();
	}

	private void saveEighthToggle(CompoundButton v, boolean checked) {
		Prefs.putBoolean(getContext(), StringIds.a6, checked);
		host.refreshAll();
	}

	private void saveNinthToggle(CompoundButton v, boolean checked) {
		Prefs.putBoolean(getContext(), StringIds.Z5, checked);
		host.refreshAll();
	}

	private void saveTenthToggle(CompoundButton v, boolean checked) {
		Prefs.putBoolean(getContext(), StringIds.e6, checked);
		host.refreshAll();
	}

	/**
	 * The analysis key is written only for an analysis game and the timed key only for a timed
	 * game, but the D6 key is always written; for example, a timed non-analysis game updates F6
	 * and D6.
	 */
	private void setAllOptions(boolean status){
		if (host instanceof AnalysisChessGame){
			Prefs.putBoolean(getContext(), StringIds.E6, status);
		}
		if (host.isTimed()) {
			Prefs.putBoolean(getContext(), StringIds.F6, status);
		}
		Prefs.putBoolean(getContext(), StringIds.D6, status);
		host.refreshAll();
	}

	/**
	 * Checks in a fixed order: an analysis game reads E6 (default true), else a timed game reads
	 * F6 (default true), else D6 (default false). This matches the most specific key that
	 * setAllOptions writes.
	 */
	private boolean readEnabledState(){
		if (host instanceof AnalysisChessGame){
			return Prefs.getBoolean(getContext(), StringIds.E6, true);
		}
		if (host.isTimed()) {
			return Prefs.getBoolean(getContext(), StringIds.F6, true);
		}
		return Prefs.getBoolean(getContext(), StringIds.D6, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.j);
		setTitle(StringIds.g6);
		CheckBox check1 = findViewById(ViewIds.F0);
		CheckBox check2 = findViewById(ViewIds.x0);
		CheckBox check3 = findViewById(ViewIds.C0);
		CheckBox check4 = findViewById(ViewIds.A0);
		CheckBox check5 = findViewById(ViewIds.B0);
		CheckBox check6 = findViewById(ViewIds.G0);
		CheckBox check7 = findViewById(ViewIds.D0);
		CheckBox check8 = findViewById(ViewIds.z0);
		CheckBox check9 = findViewById(ViewIds.y0);
		CheckBox check10 = findViewById(ViewIds.E0);
		Button exit = findViewById(ViewIds.w0);
		// The boxes are set before their listeners are attached, so the initial values do not
		// write preferences or refresh the host.
		check1.setChecked(Prefs.getBoolean(getContext(), StringIds.f6, true));
		check2.setChecked(Prefs.getBoolean(getContext(), StringIds.Y5, true));
		check3.setChecked(Prefs.getBoolean(getContext(), StringIds.c6, true));
		check4.setChecked(Prefs.getBoolean(getContext(), StringIds.b6, true));
		check5.setChecked(Prefs.getBoolean(getContext(), StringIds.w6, true));
		// Unlike the others, this box's state depends on the kind of host game.
		check6.setChecked(readEnabledState());
		check7.setChecked(Prefs.getBoolean(getContext(), StringIds.d6, false));
		check8.setChecked(Prefs.getBoolean(getContext(), StringIds.a6, false));
		check9.setChecked(Prefs.getBoolean(getContext(), StringIds.Z5, true));
		check10.setChecked(Prefs.getBoolean(getContext(), StringIds.e6, true));
		check1.setOnCheckedChangeListener((v, checked) -> saveFirstToggle(v, checked));
		check2.setOnCheckedChangeListener((v, checked) -> saveSecondToggle(v, checked));
		check3.setOnCheckedChangeListener((v, checked) -> saveThirdToggle(v, checked));
		check4.setOnCheckedChangeListener((v, checked) -> saveFourthToggle(v, checked));
		check5.setOnCheckedChangeListener((v, checked) -> saveFifthToggle(v, checked));
		check6.setOnCheckedChangeListener((v, checked) -> onAllToggled(v, checked));
		check7.setOnCheckedChangeListener((v, checked) -> saveSeventhToggle(v, checked));
		check8.setOnCheckedChangeListener((v, checked) -> saveEighthToggle(v, checked));
		check9.setOnCheckedChangeListener((v, checked) -> saveNinthToggle(v, checked));
		check10.setOnCheckedChangeListener((v, checked) -> saveTenthToggle(v, checked));
		exit.setOnClickListener(v -> onCloseClick(v));
	}
}
