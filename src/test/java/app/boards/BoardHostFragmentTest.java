/*
 * Boots the free main activity under Robolectric with its chess server service bound locally, then
 * exercises the Boards section through the game screen's board, toolbar and panel pager. start
 * builds the activity and stores its controller in launch, which tearDown destroys before shutting
 * the engines down, so every test has to call start. Moves are made by giving the canvas board's
 * fake surface a 512 px square size and tapping cell centres, with the main looper drained after
 * each tap so posted updates land before the assertions.
 */
package app.boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.chess.AppSettings;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.ui.EngineInfoFragment;
import app.chess.ui.FragmentListPagerAdapter;
import app.chess.ui.GameScreenFragment;
import app.chess.ui.MovesFragment;

import chess.Piece;

import com.calvelix.chess.canvas.CanvasChessBoardView;
import com.calvelix.chess.fragments.game.GameNavigatorFragment;
import app.engine.EngineRegistry;

import com.calvelix.chess.free.activities.FreeMainActivity;
import com.calvelix.chess.servers.freechess.FreeChessServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The Boards section at start: the default game on the game screen's board, played by taps; the
 * move list page shows the move; the board options flip the board and switch to the 3D board.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardHostFragmentTest {
	/**
	 * Replaced on every start; tearDown destroys only the last one, so a test that starts twice
	 * must destroy the earlier activity itself.
	 */
	private ActivityController<FreeMainActivity> launch;

	@After
	public void tearDown() {
		// the game screen and the sections stop listening to the games before the next test
		launch.pause().stop().destroy();
		// EngineRegistry is reached statically, so it is shut down here rather than left running
		// into the next test.
		EngineRegistry.shutdown();
	}

	private static void touch(CanvasChessBoardView board, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now and metaState is 0; the event is recycled once the
		// board has handled it.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		board.onTouchEvent(event);
		event.recycle();
	}

	private static void tap(CanvasChessBoardView board, int x, int y) {
		touch(board, MotionEvent.ACTION_DOWN, x, y);
		touch(board, MotionEvent.ACTION_UP, x, y);
		// Draining the main looper runs the work the board posts in response, before the caller
		// inspects the game.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private FreeMainActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		FreeChessServer server = Robolectric.buildService(FreeChessServer.class).create().get();
		// Registers the created service's binder for FreeChessServer's component, so the
		// activity's bindService connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeChessServer.class), server.onBind(new Intent()));
		// setup() takes the activity through create, start, resume and visible; the idle after it
		// flushes fragment transactions and posts made along the way.
		launch = Robolectric.buildActivity(FreeMainActivity.class).setup();
		FreeMainActivity activity = launch.get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static BoardHostFragment host(FreeMainActivity activity) {
		BoardHostFragment host = null;
		// The last BoardHostFragment found wins; the assert fails the test if none is attached.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof BoardHostFragment) {
				host = (BoardHostFragment) fragment;
			}
		}
		assertNotNull(host);
		return host;
	}

	@Test
	public void defaultGameIsShownAndATappedMoveIsPlayed() {
		FreeMainActivity activity = start();
		BoardHostFragment host = host(activity);
		GameScreenFragment screen = (GameScreenFragment) host.getChildFragmentManager().findFragmentById(ViewIds.board_container);
		CanvasChessBoardView board = screen.getView().findViewById(ViewIds.canvasBoardView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(board).getFakeSurfaceHolder();
		// Every surface callback hears of a 512 × 512 surface, which gives the board 64 px cells.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, 0, 512, 512);
		}

		AppSettings controller = activity.getChessController();
		// Square 12 is e2 (rank 1 × 8 + file 4), holding White's pawn at the start.
		assertEquals(Piece.WHITE_PAWN, controller.getActiveGame().getGame().getPieceAt(12));
		// e2, then e4: the middles of their cells on a 512 px board
		tap(board, 288, 416);
		// e4 is file 4, rank 3: x = 4 × 64 + 32 = 288, y = (7 − 3) × 64 + 32 = 288; e2 at rank 1
		// gives y = 416, with White at the bottom.
		tap(board, 288, 288);
		assertEquals(Piece.NONE, controller.getActiveGame().getGame().getPieceAt(12));
		assertEquals(Piece.WHITE_PAWN, controller.getActiveGame().getGame().getPieceAt(28));
		// the move list page of the panel pager shows the move
		MovesFragment moves = null;
		// The panel pager's pages are child fragments of the game screen, so the move list is
		// found among them by type.
		for (Fragment page : screen.getChildFragmentManager().getFragments()) {
			if (page instanceof MovesFragment) {
				moves = (MovesFragment) page;
			}
		}
		assertNotNull(moves);
		TextView moveText = moves.getView().findViewById(ViewIds.moveListText);
		assertTrue(moveText.getText().toString().contains("e4"));
	}

	@Test
	public void boardOptionsFlipTheBoardAndSwitchTo3d() {
		FreeMainActivity activity = start();
		AppSettings controller = activity.getChessController();
		Toolbar toolbar = host(activity).getView().findViewById(ViewIds.toolbar);
		MenuItem options = toolbar.getMenu().findItem(ViewIds.menu_options);
		assertTrue(options.isVisible());

		// the options item opens its submenu: flip, and the view the board is not shown in
		toolbar.getMenu().performIdentifierAction(ViewIds.menu_options, 0);
		assertNull(options.getSubMenu().findItem(ViewIds.submenu_canvas_view));
		// The flag is read first so the check holds whichever way the board started.
		boolean flipped = controller.getActiveGame().isBoardFlipped();
		options.getSubMenu().performIdentifierAction(ViewIds.submenu_flip_board, 0);
		assertEquals(!flipped, controller.getActiveGame().isBoardFlipped());

		options.getSubMenu().performIdentifierAction(ViewIds.submenu_gl_view, 0);
		// The switch to the 3D board completes through posted work, so the looper is drained
		// before checking the mode and the view.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.isGlMode());
		GameScreenFragment screen = (GameScreenFragment) host(activity).getChildFragmentManager().findFragmentById(ViewIds.board_container);
		assertNotNull(screen.getView().findViewById(ViewIds.glBoardView));
	}

	@Test
	public void enginePageShowsTheDepthOfTheEnginesSearch() throws Exception {
		FreeMainActivity activity = start();
		GameScreenFragment screen = (GameScreenFragment) host(activity).getChildFragmentManager().findFragmentById(ViewIds.board_container);
		CanvasChessBoardView board = screen.getView().findViewById(ViewIds.canvasBoardView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(board).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, 0, 512, 512);
		}
		// a2-a3, out of the opening book, so the engine searches its reply
		tap(board, 32, 416);
		tap(board, 32, 352);

		// the engine page of the panel pager
		ViewPager pager = screen.getView().findViewById(ViewIds.fragmentPager);
		FragmentListPagerAdapter pages = (FragmentListPagerAdapter) pager.getAdapter();
		int index = 0;
		// The engine page's position in the adapter is found by type rather than by a fixed index.
		while (!(pages.getItem(index) instanceof EngineInfoFragment)) {
			index++;
		}
		// Without a smooth scroll, the page is shown as soon as the looper runs.
		pager.setCurrentItem(index, false);
		shadowOf(Looper.getMainLooper()).idle();
		EngineInfoFragment page = (EngineInfoFragment) pages.getItem(index);
		TextView depth = page.getView().findViewById(ViewIds.engineDepth);
		// The engine searches off the main thread: the loop waits up to 10 s, sleeping 20 ms
		// between looper drains so posted search output reaches the page; text still empty after
		// that makes parseInt throw and fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (depth.getText().length() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// a depth in plies, not the nodes searched per second
		int shown = Integer.parseInt(depth.getText().toString().replace("Depth: ", ""));
		assertTrue(depth.getText().toString(), shown > 0 && shown < 100);
	}

	@Test
	public void aBoardSettingLeavesTheToolbarBound() {
		FreeMainActivity activity = start();
		// commit() writes synchronously, and the idle lets the reload triggered by the change run
		// before the toolbar is read.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(StringIds.pref_key_board_3), true).commit();
		shadowOf(Looper.getMainLooper()).idle();

		// the reloaded toolbar shows only the items of the game, and the options open their submenu
		Toolbar toolbar = host(activity).getView().findViewById(ViewIds.toolbar);
		assertFalse(toolbar.getMenu().findItem(ViewIds.menu_close).isVisible());
		toolbar.getMenu().performIdentifierAction(ViewIds.menu_options, 0);
		assertNotNull(toolbar.getMenu().findItem(ViewIds.menu_options).getSubMenu().findItem(ViewIds.submenu_flip_board));
	}

	@Test
	public void theMoveNavigatorPageComesWhenTheGameEnds() {
		FreeMainActivity activity = start();
		GameScreenFragment screen = (GameScreenFragment) host(activity).getChildFragmentManager().findFragmentById(ViewIds.board_container);
		ViewPager pager = screen.getView().findViewById(ViewIds.fragmentPager);
		// The page count before the game ends; the navigator must arrive as exactly one more page,
		// at this index.
		int pages = pager.getAdapter().getCount();

		Toolbar toolbar = host(activity).getView().findViewById(ViewIds.toolbar);
		toolbar.getMenu().performIdentifierAction(ViewIds.menu_resign, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming resignation ends the game, and draining the looper lets the pager add its
		// page.
		shadowOf(Looper.getMainLooper()).idle();
		// the navigator is the last page
		assertEquals(pages + 1, pager.getAdapter().getCount());
		assertTrue(((FragmentListPagerAdapter) pager.getAdapter()).getItem(pages) instanceof GameNavigatorFragment);
	}

	@Test
	public void aRestartUpdatesTheBoardWithoutAnError() {
		start();
		// The first activity is destroyed by hand, because the second start overwrites launch.
		launch.pause().stop().destroy();
		start();
		// the board hears of the threats before the stored game is attached again
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Any logged message with that text fails the test and is shown as the failure
			// message.
			assertFalse(item.msg, item.msg.contains("Unable to update threatened cells"));
		}
	}
}
