/*
 * Collects the parts of one game position through setters and assembles them into a Game record
 * with toRecord. toRecord builds a GameConfig from minutes and increment. It also builds a
 * BoardState holding both clocks, a FEN string made from the eight board rows and the castling,
 * side, clock and ply fields, and, when extras is set, a last move. All eight rows must be set
 * before toRecord is called, because buildFen reads each of them. Getters expose only the clocks,
 * the side to move and the extras flag.
 */
package app.game;

import java.util.Date;

import chess.ChessNotation;
import chess.PieceColor;
import chess.Move;
import chess.MoveType;
import chess.Piece;

import model.BoardState;
import model.Game;
import model.GameConfig;
import model.Square;

public class GameState {
    private String annotation;
    private String blackName;
    private long blackTime;
    private long blackBonus;
    private Date date;
    private String eventName;
    private boolean extras;
    private int gameType;
    private boolean hidden;
    private int increment;
    private int minutes;
    private String resultText;
    private Piece result;
    private PieceColor side;
    private String siteName;
    private String whiteName;
    private long whiteTime;
    private long whiteBonus;
    private int variant;
    private int moveIndex;
    private int ply;
    private long timestamp;
    private int halfMoveClock;
    private boolean whiteKingCastle;
    private boolean blackKingCastle;
    private boolean whiteQueenCastle;
    private boolean blackQueenCastle;
    /**
     * Board rows in FEN order, row 0 first; each string needs at least eight characters, with '-'
     * for an empty square. Entries stay null until setBoardRow fills them.
     */
    private String[] mPieces = new String[8];

    public Game toRecord() {
        Game g = new Game();
        g.setTimestamp(this.timestamp);
        // The record is always marked complete, whatever the other fields hold.
        g.setComplete(true);
        g.setEvent(this.eventName);
        g.setSite(this.siteName);
        g.setConfig(buildSettings());
        g.setBoardState(buildGameRecord());
        return g;
    }

    private GameConfig buildSettings() {
        GameConfig s = new GameConfig();
        s.setMinutes(this.minutes);
        s.setIncrement(this.increment);
        return s;
    }

    private BoardState buildGameRecord() {
        BoardState gr = new BoardState();
        gr.setIndex(0);
        gr.setDate(this.date);
        gr.setBlackClock(buildBlackClock());
        gr.setWhiteClock(buildWhiteClock());
        gr.setFen(buildFen());
        // Without extras, the board state gets no last move at all.
        if (hasExtras()) {
            gr.setLastMove(buildVariantInfo());
        }
        gr.setSideToMove(this.side);
        gr.setPly(this.ply);
        return gr;
    }

    private Square buildBlackClock() {
        Square br = new Square();
        br.setTime(this.blackTime);
        br.setBonus(this.blackBonus);
        return br;
    }

    private Square buildWhiteClock() {
        Square wr = new Square();
        wr.setTime(this.whiteTime);
        wr.setBonus(this.whiteBonus);
        return wr;
    }

    private String buildFen() {
        StringBuilder c = new StringBuilder();
        boolean flag = true;
        for (int r = 0; r < 8; r++) {
            int e = 0;
            for (int f = 0; f < 8; f++) {
                // Runs of '-' are counted and written as one digit: the row "r---k--r" gives r, 3,
                // k, 2, r, that is "r3k2r", and "--------" gives "8" through the flush after the
                // loop.
                if (this.mPieces[r].charAt(f) == '-') {
                    e++;
                } else {
                    if (e > 0) {
                        c.append(e);
                        e = 0;
                    }
                    c.append(this.mPieces[r].charAt(f));
                }
            }
            if (e > 0) {
                c.append(e);
            }
            if (r < 7) {
                c.append("/");
            }
        }
        c.append(" ");
        // Any side other than WHITE, null included, is written as black.
        c.append(this.side == PieceColor.WHITE ? "w" : "b");
        c.append(" ");
        // flag ends true when at least one castling right is set; the initial true is always
        // overwritten here. With no rights the field becomes "-", and with only blackQueenCastle
        // it is "q".
        if (this.whiteKingCastle) {
            c.append("K");
            flag = true;
        } else {
            flag = false;
        }
        if (this.whiteQueenCastle) {
            c.append("Q");
            flag = true;
        }
        if (this.blackKingCastle) {
            c.append("k");
            flag = true;
        }
        if (this.blackQueenCastle) {
            c.append("q");
            flag = true;
        }
        if (!flag) {
            c.append("-");
        }
        // The en passant field is always written as "-".
        c.append(" -");
        // Half-move clock, then the full-move number from ply: ply 1 with black to move gives
        // (1-1)/2+1 = 1, ply 2 with white gives 2/2+1 = 2, and ply 3 with black gives 2.
        c.append(" " + this.halfMoveClock + " " + (((this.ply - (this.side == PieceColor.BLACK ? 1 : 0)) / 2) + 1));
        return c.toString();
    }

    private Move buildVariantInfo() {
        // whiteName and blackName are read as square names and turned into indices, resultText is
        // read as a promotion letter, and result becomes the move's piece.
        return new Move(ChessNotation.squareIndex(this.whiteName), ChessNotation.squareIndex(this.blackName), this.result, Piece.NONE, MoveType.fromPromotionLetter(this.resultText));
    }

    public void setGameType(int i) {
        this.gameType = i;
    }

    public void setEventName(String n) {
        this.eventName = n;
    }

    public void setMinutes(int i) {
        this.minutes = i;
    }

    public void setIncrement(int i) {
        this.increment = i;
    }

    public void setWhiteName(String t) {
        this.whiteName = t;
    }

    public void setBlackName(String t) {
        this.blackName = t;
    }

    public void setResult(Piece t) {
        this.result = t;
    }

    public void setResultText(String t) {
        this.resultText = t;
    }

    public void setVariant(int i) {
        this.variant = i;
    }

    public void setAnnotation(String t) {
        this.annotation = t;
    }

    public void setTimestamp(long timestamp2) {
        this.timestamp = timestamp2;
    }

    public void setHidden(boolean t) {
        this.hidden = t;
    }

    public void setBoardRow(int row, String text) {
        // Rows outside 0..7 are ignored without error.
        if (row >= 0 && row < 8) {
            this.mPieces[row] = text;
        }
    }

    public void setHalfMoveClock(int data) {
        this.halfMoveClock = data;
    }

    public void setWhiteTime(long l) {
        this.whiteTime = l;
    }

    public void setBlackTime(long l) {
        this.blackTime = l;
    }

    public void setBlackBonus(long i) {
        this.blackBonus = i;
    }

    public void setWhiteBonus(long i) {
        this.whiteBonus = i;
    }

    public void setSiteName(String d) {
        this.siteName = d;
    }

    public void setMoveIndex(int i) {
        this.moveIndex = i;
    }

    public void setWhiteKingCastle(boolean t) {
        this.whiteKingCastle = t;
    }

    public void setWhiteQueenCastle(boolean t) {
        this.whiteQueenCastle = t;
    }

    public void setBlackKingCastle(boolean t) {
        this.blackKingCastle = t;
    }

    public void setBlackQueenCastle(boolean t) {
        this.blackQueenCastle = t;
    }

    public void setSideToMove(PieceColor i) {
        this.side = i;
    }

    public void setPly(int ply2) {
        this.ply = ply2;
    }

    public void setExtras(boolean t) {
        this.extras = t;
    }

    public void setDate(Date t) {
        this.date = t;
    }

    /**
     * These four setters overwrite whiteName and blackName with fixed square names. The names
     * reach the record only through buildVariantInfo, so only when extras is true, and only if
     * squareIndex maps each name back to its index.
     */
    public void setDrawnA() {
        this.whiteName = ChessNotation.squareName(4);
        this.blackName = ChessNotation.squareName(2);
    }

    public void setDrawnB() {
        this.whiteName = ChessNotation.squareName(4);
        this.blackName = ChessNotation.squareName(6);
    }

    public void setWhiteWins() {
        this.whiteName = ChessNotation.squareName(60);
        this.blackName = ChessNotation.squareName(58);
    }

    public void setBlackWins() {
        this.whiteName = ChessNotation.squareName(60);
        this.blackName = ChessNotation.squareName(62);
    }

    public long getBlackTime() {
        return this.blackTime;
    }

    public long getWhiteTime() {
        return this.whiteTime;
    }

    public PieceColor getSideToMove() {
        return this.side;
    }

    public boolean hasExtras() {
        return this.extras;
    }
}
