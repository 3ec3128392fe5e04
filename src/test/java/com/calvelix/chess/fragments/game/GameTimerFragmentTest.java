/*
 * Adds the game timer fragment to a bare activity after writing its two display settings, then
 * checks that two panels follow them. The settings are written before the fragment is added, so
 * they are in place when commitNow builds its view. Idling the main looper runs any work the
 * fragment posts.
 */
package com.calvelix.chess.fragments.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.ui.panels.GameInfoView;

@RunWith(RobolectricTestRunner.class)
public class GameTimerFragmentTest {

    @Test
    public void clocksAndOpeningNameFollowTheirOwnSettings() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Prefs.putBoolean(activity, StringIds.prefShowTimer, false);
        Prefs.putBoolean(activity, StringIds.prefShowOpeningName, true);

        GameTimerFragment fragment = new GameTimerFragment();
        fragment.setModel(new GameInfoView(activity));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        View view = fragment.getView();
        // j6 follows prefShowTimer and l6 follows prefShowOpeningName, as these asserts pair them.
        assertEquals(View.GONE, view.findViewById(ViewIds.j6).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(ViewIds.l6).getVisibility());
    }
}
