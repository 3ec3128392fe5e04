/*
 * Drives the new tournament screen in Robolectric. One test fills in the limits, adds a player
 * through the dialog, picks a file and saves, then rebuilds the settings from the returned bundle;
 * the other checks layout on a small screen. The save result carries a bundle under the screen's
 * extra key, and MatchConfig turns it back into MatchSettings so each limit can be compared with
 * what was typed.
 */
package com.calvelix.chess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.chess.ViewIds;
import app.engine.EngineRegistry;
import app.match.MatchConfig;
import app.match.MatchSettings;

@RunWith(RobolectricTestRunner.class)
public class NewTournamentActivityTest {

    @After
    public void tearDown() {
        EngineRegistry.shutdown();
    }

    @Test
    public void savedTournamentKeepsEachLimitInItsOwnField() {
        Context context = RuntimeEnvironment.getApplication();
        EngineRegistry.initialize(context);
        NewTournamentActivity screen = Robolectric.buildActivity(NewTournamentActivity.class).setup().get();
        Toolbar toolbar = screen.findViewById(ViewIds.toolbar);
        // The menu is inflated into the toolbar by hand so that findItem can reach the add and
        // save items.
        screen.onCreateOptionsMenu(toolbar.getMenu());

        // The defaults show each limit in its own field.
        MatchSettings defaults = app.match.TournamentRegistry.createDefault(context);
        assertEquals(Integer.toString(defaults.getMaxDepth()), ((EditText) screen.findViewById(ViewIds.depthField)).getText().toString());
        assertEquals(Integer.toString(defaults.getMaxNodes()), ((EditText) screen.findViewById(ViewIds.nodesField)).getText().toString());
        assertEquals(Integer.toString(defaults.getMaxThinkTime()), ((EditText) screen.findViewById(ViewIds.movesPerTimeField)).getText().toString());

        // A second player, added through the add-player dialog.
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(ViewIds.addPlayerItem));
        // The dialog is shown through a posted task, so the looper is idled before its fields are
        // reached.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().<EditText>findViewById(ViewIds.save_game_name).setText("Second");
        ShadowDialog.getLatestDialog().findViewById(ViewIds.save_game_save_button).performClick();
        // Two rows: the player there from the start and the one just added.
        assertEquals(2, ((ListView) screen.findViewById(ViewIds.playerList)).getAdapter().getCount());

        ((Spinner) screen.findViewById(ViewIds.limitSpinner)).setSelection(1);
        ((EditText) screen.findViewById(ViewIds.depthField)).setText("7");
        ((EditText) screen.findViewById(ViewIds.nodesField)).setText("900");
        ((EditText) screen.findViewById(ViewIds.movesPerTimeField)).setText("3");
        // Request code 1 with a content URI answers the file picker, giving the tournament a file
        // before saving.
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/tournament.pgn")));
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(ViewIds.saveItem));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Depth 7, nodes 900 and think time 3 must each come back from its own getter, and both
        // players must be kept.
        MatchSettings saved = new MatchConfig(context, shadowOf(screen).getResultIntent()
                .getBundleExtra("com.calvelix.chess.activities.NewTournamentActivity.RETURN_TOURNAMENT_DEFINITION"));
        assertEquals(7, saved.getMaxDepth());
        assertEquals(900, saved.getMaxNodes());
        assertEquals(3, saved.getMaxThinkTime());
        assertEquals(2, saved.getEngines().size());
    }

    @Test
    @Config(qualifiers = "w400dp-h720dp")
    public void playerListScrollsIntoView() {
        EngineRegistry.initialize(RuntimeEnvironment.getApplication());
        NewTournamentActivity screen = Robolectric.buildActivity(NewTournamentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView players = screen.findViewById(ViewIds.playerList);
        ((ScrollView) players.getParent().getParent()).scrollTo(0, players.getBottom());
        Rect shown = new Rect();
        // The visible part must be as tall as the list itself, so none of it is cut off.
        assertTrue(players.getGlobalVisibleRect(shown) && shown.height() == players.getHeight());
    }
}
