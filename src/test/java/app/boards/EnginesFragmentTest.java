/*
 * Drives EnginesFragment inside a bare AppCompatActivity under Robolectric and checks it against
 * the static EngineRegistry. Each test first initializes the registry with the application, then
 * attaches the fragment with commitNow so its view exists at once. It then reads the list adapter
 * and fires toolbar menu items. Started activities are not launched; they are read back from the
 * activity shadow, and a chooser result is fed back with receiveResult, so the whole install flow
 * runs on the main thread.
 */
package app.boards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.chess.StringIds;
import app.chess.ViewIds;
import app.engine.EngineRegistry;
import app.engine.options.EngineConfig;

import com.calvelix.chess.activities.EnginePropertiesActivity;
import com.calvelix.chess.activities.EngineRegisterActivity;
import com.calvelix.chess.activities.FileSelectActivity;
import com.calvelix.chess.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Engines section: the registered engines; a tap opens the engine's options, the menu the
 * register screen or the file chooser whose engine file is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class EnginesFragmentTest {
	/**
	 * Paired with the initialize call each test makes first, and runs even when a test fails, so
	 * registry state does not carry over between tests.
	 */
	@After
	public void tearDown() {
		EngineRegistry.shutdown();
	}

	@Test
	public void enginesAreListedAndOpenTheirOptions() {
		EngineRegistry.initialize(RuntimeEnvironment.getApplication());
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		EnginesFragment fragment = new EnginesFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		ListView list = fragment.getView().findViewById(ViewIds.engine_list);
		// The adapter must mirror the registry one to one: the same count and, for row 0, the same
		// EngineConfig. The empty view is hidden because the list has rows.
		assertEquals(EngineRegistry.getEngines(activity).size(), list.getAdapter().getCount());
		EngineConfig builtIn = (EngineConfig) list.getAdapter().getItem(0);
		assertEquals(EngineRegistry.getEngines(activity).get(0), builtIn);
		assertEquals(View.GONE, fragment.getView().findViewById(ViewIds.engine_empty).getVisibility());

		// The tap opens no screen here; the started Intent is only recorded. Its extra carries the
		// engine's executable path under the properties activity's key.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent options = shadowOf(activity).getNextStartedActivity();
		assertEquals(EnginePropertiesActivity.class.getName(), options.getComponent().getClassName());
		assertEquals(builtIn.getExecutablePath(),
				options.getStringExtra("com.calvelix.chess.activities.EnginePropertiesActivity.EXECUTABLE_FILE_PATH"));

		Toolbar toolbar = fragment.getView().findViewById(ViewIds.engines_toolbar);
		// The register item starts EngineRegisterActivity; only the target class is checked, not
		// any extras.
		toolbar.getMenu().performIdentifierAction(ViewIds.menu_register_engine, 0);
		assertEquals(EngineRegisterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEngineFilePickedInTheChooserIsInstalledAndAnyOtherFileRefused() throws Exception {
		EngineRegistry.initialize(RuntimeEnvironment.getApplication());
		// A fresh temp folder holds one script the install should accept and one text file it
		// should refuse, so the chooser lists both together.
		File folder = Files.createTempDirectory("engines").toFile();
		Files.write(new File(folder, "fish.sh").toPath(), "#!/bin/sh\nexec /usr/games/stockfish\n".getBytes());
		Files.write(new File(folder, "notes.txt").toPath(), "no engine\n".getBytes());
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		EnginesFragment fragment = new EnginesFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = fragment.getView().findViewById(ViewIds.engine_list);
		// Baseline count, whatever the registry holds at start. For example, with 1 engine, the
		// installed script lands at index 1 and the count becomes 2.
		int registered = list.getAdapter().getCount();

		pick(activity, fragment, folder, "fish.sh");
		assertEquals(registered + 1, list.getAdapter().getCount());
		assertEquals("fish.sh", ((EngineConfig) list.getAdapter().getItem(registered)).getExecutableFileName());

		pick(activity, fragment, folder, "notes.txt");
		// The failure dialog is posted, so the main looper is drained before the latest
		// AlertDialog is read. The count staying at registered + 1 shows the refused file added
		// nothing.
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals(activity.getString(StringIds.engine_install_failed), message.getText().toString());
		assertEquals(registered + 1, list.getAdapter().getCount());
	}

	/** Opens the chooser from the install item, goes to the folder, picks the file and hands the result back. */
	private static void pick(AppCompatActivity activity, EnginesFragment fragment, File folder, String name) {
		Toolbar toolbar = fragment.getView().findViewById(ViewIds.engines_toolbar);
		toolbar.getMenu().performIdentifierAction(ViewIds.menu_install_engine, 0);
		// The install item starts the chooser for a result. This same request Intent is passed to
		// receiveResult at the end, so the result is matched to the fragment's request.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The chooser is built from that request, so it sees whatever extras the fragment put in
		// it.
		FileSelectActivity chooser = Robolectric.buildActivity(FileSelectActivity.class, request).setup().get();

		// Navigation goes through the chooser's own dialog: its view is an EditText that takes the
		// folder path, and the positive button applies it. Idling lets the file list refresh.
		chooser.findViewById(R.id.file_list_navigate_button).performClick();
		AlertDialog navigate = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(navigate).getView()).setText(folder.getPath());
		navigate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView files = chooser.findViewById(R.id.file_list_view);
		// Row 0 is never compared. Every row whose file name equals name is clicked, with a null
		// view.
		for (int i = 1; i < files.getAdapter().getCount(); i++) {
			if (((File) files.getAdapter().getItem(i)).getName().equals(name)) {
				files.performItemClick(null, i, i);
			}
		}
		Toolbar menu = chooser.findViewById(R.id.secondary_menu);
		// Fills the toolbar's menu first so the open item can be looked up in it. The chooser must
		// report RESULT_OK before its result Intent is handed to the host activity.
		chooser.onCreateOptionsMenu(menu.getMenu());
		chooser.onOptionsItemSelected(menu.getMenu().findItem(R.id.menu_file_select_open));
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
	}
}
