/*
 * Starts the free edition's main activity under Robolectric and checks what a user sees. That
 * covers the drawer sections, the default game, the menu actions, locked features, error alerts
 * and opening a file from another app. Every launch binds the chess server service first, runs the
 * activity to resumed and idles the main looper before any assert. tearDown clears owned purchases
 * and shuts the engines down so one test's state does not reach the next.
 */
package com.calvelix.chess.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calvelix.chess.activities.SettingsActivity;
import com.calvelix.chess.servers.freechess.FreeChessServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.boards.BoardHostFragment;
import app.boards.LibraryFragment;
import app.category.PanelType;
import app.chess.AppSettings;
import app.chess.GameAction;
import app.chess.R;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.game.BaseGame;
import app.chess.game.EnginePlayer;
import app.dialog.HelpDialog;
import app.dialog.MessageDialog;
import app.engine.EngineRegistry;
import app.engine.EngineRole;
import chess.PieceColor;
import chess.PlayerType;

@RunWith(RobolectricTestRunner.class)
public class FreeMainActivityTest {

    @After
    public void tearDown() {
        // setOwnedPurchases is called on the class itself, so it is cleared after every test, not
        // only after the one that sets it.
        BillingClient.setOwnedPurchases(Collections.emptyList());
        EngineRegistry.shutdown();
    }

    /** Starts the app the way the launcher does, with the chess server service bound as on a device. */
    private static ActivityController<FreeMainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        FreeChessServer service = Robolectric.buildService(FreeChessServer.class).create().get();
        // A bind to FreeChessServer by its component name returns this service's binder, so the
        // activity's bindService connects to it inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeChessServer.class), service.onBind(new Intent()));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launch intent must resolve to FreeMainActivity, so the launcher entry is
        // checked along the way.
        assertEquals(FreeMainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity from create through resume and makes it visible.
        ActivityController<FreeMainActivity> controller = Robolectric.buildActivity(FreeMainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void launcherOpensTheBoardsWithTheDefaultGame() {
        FreeMainActivity activity = launch().get();

        ListView drawer = activity.findViewById(ViewIds.drawer_list);
        List<Object> sections = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            sections.add(drawer.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList(PanelType.FREE_CHESS_SERVER, PanelType.BOARDS, PanelType.GAMES, PanelType.PLAYERS,
                PanelType.SEEKS, PanelType.LIBRARIES, PanelType.OPENING_BOOKS, PanelType.ENDGAME_TABLES,
                PanelType.BOARD_SETUP, PanelType.TOURNAMENTS, PanelType.ENGINES), sections);

        Fragment content = activity.getSupportFragmentManager().findFragmentById(ViewIds.content_frame);
        assertTrue(content instanceof BoardHostFragment);
        // The default game is a human White against a non-human Black, which is why resigning in
        // the spinner test gives 0-1.
        BaseGame game = activity.getChessController().getActiveGame();
        assertEquals(PlayerType.HUMAN, game.getPlayerType(PieceColor.WHITE));
        assertNotEquals(PlayerType.HUMAN, game.getPlayerType(PieceColor.BLACK));
    }

    @Test
    public void menuOpensHelpSettingsAndTheExitQuestion() {
        FreeMainActivity activity = launch().get();

        // Each menu action is called directly on the activity with a fake item that carries only
        // its id.
        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.menu_help));
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);

        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.menu_settings));
        // The shadow records the intent for the settings screen instead of starting it.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.menu_exit));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The activity is finishing only after the exit question's positive button is clicked and
        // the main looper has idled.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void limitedFeaturesStayLockedWithTheBillingStandIn() throws Exception {
        ActivityController<FreeMainActivity> controller = launch();
        FreeMainActivity activity = controller.get();

        // No purchase: a limited feature is refused and the purchase dialog is shown instead.
        assertFalse(activity.getChessController().checkFeatureAllowed(activity, GameAction.COPY_FEN_CLIPBOARD, true));
        // With true as the last argument, the refusal also puts up the purchase dialog, whose web
        // view message names the refused feature; the main looper is idled before looking for it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof MessageDialog);
        WebView message = shown.findViewById(R.id.web_dialog_message);
        assertTrue(shadowOf(message).getLastLoadDataWithBaseURL().data.contains(activity.getString(StringIds.feature_copy_fen)));

        // A purchase of the product whose signature does not verify against the app's key unlocks
        // nothing, and nothing is cached for the next start.
        BillingClient.setOwnedPurchases(Collections.singletonList(new Purchase(
                "{\"productId\":\"com.calvelix.chess.upgrade\",\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl")));
        // Pausing and resuming runs the activity's resume path again with this purchase owned.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getChessController().checkFeatureAllowed(activity, GameAction.COPY_FEN_CLIPBOARD, false));
        assertFalse(activity.getFileStreamPath("knock").exists());
    }

    @Test
    public void errorAlertsShowOnlyWhileTheScreenIsResumed() {
        ActivityController<FreeMainActivity> controller = launch();
        FreeMainActivity activity = controller.get();
        AppSettings settings = activity.getChessController();
        EnginePlayer engine = new EnginePlayer(activity, EngineRole.BLACK_PLAYER, EngineRegistry.getDefaultEngine(activity), null);

        // a game from a position that is none fails; paused, the screen gets no alert
        controller.pause();
        // "no position" is not a position, so this start fails. A null latest alert means no alert
        // was made at all in this test while paused.
        settings.startLocalGame("no position", null, engine, false, false, false, 5, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.resume();
        settings.startLocalGame("no position", null, engine, false, false, false, 5, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theBoardsSpinnerShowsTheResultOfAResignedGame() {
        FreeMainActivity activity = launch().get();
        Spinner spinner = activity.findViewById(ViewIds.section_spinner);
        TextView title = spinner.getSelectedView().findViewById(ViewIds.HEADER_TITLE_TEXT);
        assertFalse(title.getText().toString().endsWith("(0-1)"));

        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        // Resign is chosen through the toolbar menu and confirmed with the positive button; White
        // is the human, so the result is 0-1.
        toolbar.getMenu().performIdentifierAction(ViewIds.menu_resign, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The selected view is looked up again, since the spinner may have replaced it when its
        // items changed.
        title = spinner.getSelectedView().findViewById(ViewIds.HEADER_TITLE_TEXT);
        assertTrue(title.getText().toString().endsWith("(0-1)"));
    }

    @Test
    public void aFileOpenedFromAnotherAppShowsTheLibrariesOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "club.pgn");
        // A one-game PGN file in the app's own files directory, opened below by a file URI in an
        // ACTION_VIEW intent.
        Files.write(file.toPath(), "[White \"Anna\"]\n\n1. e4 e5 *\n".getBytes(StandardCharsets.UTF_8));
        FreeChessServer service = Robolectric.buildService(FreeChessServer.class).create().get();
        // The service is bound here by hand because launch() always starts from the launcher
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeChessServer.class), service.onBind(new Intent()));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, FreeMainActivity.class);
        ActivityController<FreeMainActivity> controller = Robolectric.buildActivity(FreeMainActivity.class, view).setup();
        FreeMainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The view intent opens the libraries section instead of the boards.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ViewIds.content_frame) instanceof LibraryFragment);

        // back from another screen, the section the user chose stays
        activity.selectSection(PanelType.BOARDS);
        // The resume must not handle the file again, or the libraries would replace the boards the
        // user picked.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ViewIds.content_frame) instanceof BoardHostFragment);
    }
}
