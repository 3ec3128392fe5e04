/*
 * Collects the fields of an engine search report through setters and the live move list, then
 * createInfo produces an EngineInfo. When a score is present, createInfo replays the engine's
 * moves on a board built from the FEN. This yields a SAN line with move numbers and a score
 * relative to the requested colour. It can also rewrite a supplied PGN Variation to hold the same
 * moves and score.
 */
package app.engine;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

import app.pgn.Variation;
import chess.Board;
import chess.BoardFactory;
import chess.ChessNotation;
import chess.PieceColor;
import chess.Move;

public class EngineInfoBuilder {
    private boolean hasScore = false;
    private int depth = 0;
    private int score = 0;
    private boolean mate = false;
    private List<Move> moves = new ArrayList<>();
    private float hashFull = 0F;
    private long nodes = 0L;
    private int timeMillis = 0;
    private int nodesPerSecond = 0;

    @SuppressLint("DefaultLocale")
    private String formatScore(PieceColor color, Board board, int score) {
        // The score is negated when a colour is given and it differs from the side to move. For
        // example, +150 with Black to move, seen for WHITE, becomes -150.
        if(color != PieceColor.NONE && color != board.getMode())
            score = -score;
        // Mate scores render as "M3/12" or "-M3/12", with the depth after the slash. Otherwise
        // centipawns are divided by 100, so 150 at depth 12 gives "1.50/12". A mate score of 0
        // takes the "-M0" branch.
        return (this.isMate() ? score > 0 
        ? String.format("M%d/%d", score, getDepth()) 
        : String.format("-M%d/%d", -score, getDepth()) : String.format("%.2f/%d", score / 100F, getDepth()));
    }

    @SuppressLint("DefaultLocale")
    private String formatPrincipalVariation(String fen, PieceColor color, Variation variation) {
        String message;
        try {
            long t = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            Board dummy = BoardFactory.createNamed(fen, null, null);
            sb.append(formatScore(color, dummy, getScore()));
            if(variation != null) {
                // Passing NONE skips the sign flip, so the variation's comment always holds the
                // score for the side to move. Clearing the moves lets each call replace the
                // variation's previous contents.
                variation.setComment(formatScore(PieceColor.NONE, dummy, getScore()));
                variation.getMoves().clear();
            }
            // With Black to move the line opens with a number and an ellipsis. For example, a
            // getSize() of 5 gives " 3...".
            if(dummy.getMode() == PieceColor.BLACK)
                sb.append(String.format(" %d...", dummy.getSize() /2 + 1));
            for(Move m : getMoves()) {
                // Each engine move is matched by its UCI text from the current position. Replay
                // stops at the first one that does not resolve, so only the valid prefix appears.
                Move resolved = ChessNotation.findMove(dummy.getRoot(), m.toUci());
                if(resolved == null)
                    break;
                if(dummy.getMode() == PieceColor.WHITE)
                    sb.append(String.format(" %d.", dummy.getSize() / 2 + 1));
                sb.append(" ");
                sb.append(resolved.getSan());
                // Applying the move advances the board, so the next lookup and the side-to-move
                // check use the new position.
                dummy.assignSquare(resolved, null, false);
                if(variation != null)
                    variation.getMoves().add(new app.pgn.Move(resolved.getSan(), null));
            }
            message = sb.toString();

            String.format("Resolved engine-info string in %d ms", System.currentTimeMillis() - t);
        } catch(Exception e) {
            message = "Unable to generate pretty engine-info string: " + e.getMessage();
            message = toString();
        }
        return message;
    }

    public boolean getHasScore() {
        return hasScore;
    }

    public int getDepth() {
        return depth;
    }

    public EngineInfo createInfo(String fen, PieceColor color, Variation variation) {
        // The principal variation is formatted only when hasScore is set. Otherwise it is "" and
        // any supplied variation is left untouched.
        return new EngineInfo(hasScore, depth, score, mate, hashFull, nodes, timeMillis, nodesPerSecond, hasScore ? formatPrincipalVariation(fen, color, variation) : "");
    }

    /**
     * The live list is returned and there is no setter, so moves are added through this reference.
     */
    public List<Move> getMoves() {
        return moves;
    }
    
    public int getScore() {
        return score;
    }

    public boolean isMate() {
        return mate;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setHasScore(boolean hasScore) {
        this.hasScore = hasScore;
    }

    public void setHashFull(float hashFull) {
        this.hashFull = hashFull;
    }

    public void setMate(boolean mate) {
        this.mate = mate;
    }

    public void setNodes(long nodes) {
        this.nodes = nodes;
    }

    public void setNodesPerSecond(int nodesPerSecond) {
        this.nodesPerSecond = nodesPerSecond;
    }
    
    public void setScore(int score) {
        this.score = score;
    }

    public void setTimeMillis(int timeMillis) {
        this.timeMillis = timeMillis;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if(this.isMate()) {
            if(this.getScore() > 0)
                sb.append(String.format("[%d] M%d", this.getDepth(), this.getScore()));
            else
                sb.append(String.format("[%d] -M%d", this.getDepth(), -this.getScore()));
        } else {
            sb.append(String.format("[%d] %.2f", this.getDepth(), this.getScore() / 100F));
        }
        for(Move m : this.getMoves()) {
            if(m == null)
                continue;

            sb.append(" ");
            sb.append(m.getSan() == null ? m.toUci() : m.getSan());
        }
        return sb.toString();
    }
}
