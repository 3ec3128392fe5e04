/*
 * Shows two player rows, each a name label and a time label inflated from a layout, and rebuilds
 * them whenever an input setter runs. refresh formats every label from the stored fields. Times
 * are milliseconds rounded to seconds, names get an optional result symbol and a " +" check
 * suffix, and each row is dimmed when it is not that side's turn and the side has no result. The
 * four text views are looked up only outside edit mode, and refresh relies on them.
 */
package com.calvelix.chess.canvas;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.chess.LabelText;
import app.chess.ViewIds;
import app.chess.LayoutIds;

import chess.PieceColor;
import chess.GameResult;
import chess.PlayerType;

public class CanvasChessTimerView extends FrameLayout {
    private static final String LOG_TAG = CanvasChessTimerView.class.getSimpleName();
    private TextView whiteNameView;
    private TextView whiteTimeView;
    private TextView blackNameView;
    private TextView blackTimeView;
    /**
     * Only stored and saved by getState; refresh does not read it.
     */
    private PlayerType currentPlayer = PlayerType.HUMAN;
    private PieceColor currentColor = PieceColor.WHITE;
    /**
     * The side whose name gets the " +" suffix; null means neither side.
     */
    private PieceColor colorInCheck;
    /**
     * A result is shown after the white name when set. Null means no result, which also lets the
     * row dim when it is not White's turn.
     */
    private GameResult whiteScore;
    private GameResult blackScore;
    private final int lightColor;
    private final int dimColor;
    private String whitePlayer;
    private String blackPlayer;
    private long currentWhiteTime;
    private long currentBlackTime;
    private long totalWhiteTime;
    private long totalBlackTime;

    public CanvasChessTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.whitePlayer = "";
        this.blackPlayer = "";
        this.currentWhiteTime = 0;
        this.currentBlackTime = 0;
        this.totalWhiteTime = 0;
        this.totalBlackTime = 0;
        // Full white marks the side to move or a finished side, and mid gray marks the other side.
        this.lightColor = Color.rgb(0xFF, 0xFF, 0xFF);
        this.dimColor = Color.rgb(0x80, 0x80, 0x80);
        this.inflateViews(context);
    }

    /**
     * Builds the name, then " - " and the result symbol if a result exists, then " +" if this side
     * is in check. For example, a named side with a result and in check reads name, " - ", the
     * symbol, then " +".
     */
    private String formatPlayerLabel(String name, PieceColor color) {
        StringBuilder b = new StringBuilder();
        b.append(name);
        final GameResult gameResult = this.scoreFor(color);
        if (gameResult != null) {
            b.append(" - ");
            b.append(gameResult.getSymbol());
        }
        if (colorInCheck == color) {
            b.append(" +");
        }
        return b.toString();
    }

    /**
     * Takes whole seconds and shows the total first, then the current time in parentheses.
     */
    private String formatTimes(int total, int current) {
        return String.format("%s (%s)", LabelText.formatDuration(this.getContext(), total), LabelText.formatDuration(this.getContext(), current));
    }

    private GameResult scoreFor(PieceColor color) {
        return color == PieceColor.WHITE ? whiteScore : blackScore;
    }

    private void inflateViews(Context context) {
        View.inflate(context, LayoutIds.chessTimerView, this);
        if (!this.isInEditMode()) {
            this.whiteNameView = this.findViewById(ViewIds.whitePlayerName);
            this.whiteTimeView = this.findViewById(ViewIds.whitePlayerTime);
            this.blackNameView = this.findViewById(ViewIds.blackPlayerName);
            this.blackTimeView = this.findViewById(ViewIds.blackPlayerTime);
        }
    }

    private void refresh() {
        // Math.round on the float seconds rounds half up. Example: 59500 ms gives 60 and 1499 ms
        // gives 1.
        int totalWhiteTimeSeconds = Math.round(this.totalWhiteTime / 1000f);
        int totalBlackTimeSeconds = Math.round(this.totalBlackTime / 1000f);
        int currentWhiteTimeSeconds = Math.round(this.currentWhiteTime / 1000f);
        int currentBlackTimeSeconds = Math.round(this.currentBlackTime / 1000f);
        String whiteTime = this.formatTimes(totalWhiteTimeSeconds, currentWhiteTimeSeconds);
        String blackTime = this.formatTimes(totalBlackTimeSeconds, currentBlackTimeSeconds);
        String whiteLabel = this.formatPlayerLabel(this.whitePlayer, PieceColor.WHITE);
        String blackLabel = this.formatPlayerLabel(this.blackPlayer, PieceColor.BLACK);
        // Example: with Black to move and no results, White's row is gray and Black's row is
        // white; once both results are set, both rows are bright.
        final int whiteColor = (this.currentColor != PieceColor.WHITE && whiteScore == null) ? dimColor : lightColor;
        final int blackColor = (this.currentColor != PieceColor.BLACK && blackScore == null) ? dimColor : lightColor;
        this.whiteNameView.setText(whiteLabel);
        this.whiteNameView.setTextColor(whiteColor);
        this.whiteTimeView.setText(whiteTime);
        this.whiteTimeView.setTextColor(whiteColor);
        this.blackNameView.setText(blackLabel);
        this.blackNameView.setTextColor(blackColor);
        this.blackTimeView.setText(blackTime);
        this.blackTimeView.setTextColor(blackColor);
    }

    public void setCurrentPlayer(PlayerType value, PieceColor color) {
        this.currentPlayer = value;
        this.currentColor = color;
        this.refresh();
    }

    /**
     * All six values are replaced together before a single refresh, so the labels never mix old
     * and new clocks.
     */
    public void setClocks(String whitePlayer, String blackPlayer, long currentWhiteTime, long currentBlackTime, long totalWhiteTime, long totalBlackTime) {
        this.whitePlayer = whitePlayer;
        this.blackPlayer = blackPlayer;
        this.currentWhiteTime = currentWhiteTime;
        this.currentBlackTime = currentBlackTime;
        this.totalWhiteTime = totalWhiteTime;
        this.totalBlackTime = totalBlackTime;
        this.refresh();
    }

    /**
     * Optional keys are left out when their value is null, and results are saved by notation
     * rather than by the symbol shown on screen.
     */
    public Bundle getState() {
        Bundle b = new Bundle();
        b.putString("whitePlayer", this.whitePlayer);
        b.putString("blackPlayer", this.blackPlayer);
        b.putString("currentPlayer", this.currentPlayer.getName());
        b.putString("currentColor", this.currentColor.getName());
        b.putLong("currentWhiteTime", this.currentWhiteTime);
        b.putLong("currentBlackTime", this.currentBlackTime);
        b.putLong("totalWhiteTime", this.totalWhiteTime);
        b.putLong("totalBlackTime", this.totalBlackTime);
        if (colorInCheck != null) {
            b.putString("colorInCheck", colorInCheck.getName());
        }
        if (whiteScore != null) {
            b.putString("whiteScore", whiteScore.getNotation());
        }
        if (blackScore != null) {
            b.putString("blackScore", blackScore.getNotation());
        }
        return b;
    }

    public void setScores(GameResult whiteScore, GameResult blackScore) {
        this.whiteScore = whiteScore;
        this.blackScore = blackScore;
        this.refresh();
    }

    public void setColorInCheck(PieceColor color) {
        this.colorInCheck = color;
        this.refresh();
    }
}
