/*
 * Builds the clock view directly and feeds it names, times, the side to move and check. It then
 * reads the text and text colours back from its labels by view id. The same name label is read
 * before and after setScores, which both adds the score to the name and changes its colour.
 */
package com.calvelix.chess.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chess.LabelText;
import app.chess.ViewIds;
import chess.PieceColor;
import chess.GameResult;
import chess.PlayerType;

/**
 * The clock shows names, times, results and check.
 */
@RunWith(RobolectricTestRunner.class)
public class CanvasChessTimerViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void timerShowsNamesTimesResultsAndCheck() {
		CanvasChessTimerView timer = new CanvasChessTimerView(context, null);
		// Times are in milliseconds and shown in whole seconds: the fifth and sixth values,
		// 300_000 and 250_000, are shown first as 300 and 250. The third and fourth values go in
		// brackets, with 61_000 shown as 61 and 1_499 as 1.
		timer.setClocks("Alice", "Bob", 61_000, 1_499, 300_000, 250_000);
		timer.setCurrentPlayer(PlayerType.HUMAN, PieceColor.BLACK);
		timer.setColorInCheck(PieceColor.BLACK);
		assertEquals("Alice", text(timer, ViewIds.whitePlayerName));
		assertEquals("Bob +", text(timer, ViewIds.blackPlayerName));
		assertEquals(LabelText.formatDuration(context, 300) + " (" + LabelText.formatDuration(context, 61) + ")",
				text(timer, ViewIds.whitePlayerTime));
		assertEquals(LabelText.formatDuration(context, 250) + " (" + LabelText.formatDuration(context, 1) + ")",
				text(timer, ViewIds.blackPlayerTime));
		// the side to move is bright, the other dimmed, until it has a result
		assertEquals(Color.rgb(0x80, 0x80, 0x80), ((TextView) timer.findViewById(ViewIds.whitePlayerName)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) timer.findViewById(ViewIds.blackPlayerName)).getCurrentTextColor());
		// on the clock's dark ground
		View ground = (View) timer.findViewById(ViewIds.whitePlayerName).getParent().getParent();
		assertTrue(Color.luminance(((ColorDrawable) ground.getBackground()).getColor()) < 0.05f);

		timer.setScores(GameResult.WIN, GameResult.LOSS);
		assertEquals("Alice - 1", text(timer, ViewIds.whitePlayerName));
		assertEquals(Color.WHITE, ((TextView) timer.findViewById(ViewIds.whitePlayerName)).getCurrentTextColor());
	}

}
