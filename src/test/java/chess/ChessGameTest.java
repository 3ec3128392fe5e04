/*
 * Checks the chess core on its own: FEN parsing and output, castling flags, legal move generation
 * with SAN disambiguation and promotion, and the ways a game ends. Moves are given as
 * space-separated SAN and applied one by one from each position's root through play. A misspelt or
 * illegal move therefore fails at once, with its own SAN as the message.
 */
package chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class ChessGameTest {

    private static Board play(Board game, String moves) {
        for (String san : moves.split(" ")) {
            Move move = ChessNotation.findMoveBySan(game.getRoot(), san);
            assertNotNull(san, move);
            game.assignSquare(move, null, false);
        }
        return game;
    }

    /**
     * Collects SANs into a TreeSet so that move sets compare without regard to the order in which
     * they were generated.
     */
    private static Set<String> sans(Set<Move> moves) {
        Set<String> result = new TreeSet<>();
        for (Move move : moves) {
            result.add(move.getSan());
        }
        return result;
    }

    @Test
    public void fenInAndOut() {
        String kiwipete = "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1";
        // Kiwipete must come back unchanged from the label, castling field and both clocks
        // included.
        assertEquals(kiwipete, BoardFactory.createNamed(kiwipete, null, null).getLabel());

        Board game = play(BoardFactory.createInRange(null, null), "e4 e5 Ke2");
        // a king move that loses castling rights is no pawn move or capture
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPPKPPP/RNBQ1BNR b kq - 1 2", game.getLabel());

        ChessGame asymmetric = (ChessGame) BoardFactory.createNamed("r3k2r/8/8/8/8/8/8/R3K2R w Kq - 0 1", null, null);
        // Kq grants only white kingside and black queenside castling, and each flag is read on its
        // own.
        assertTrue(asymmetric.canCastleWhiteKingside());
        assertFalse(asymmetric.canCastleWhiteQueenside());
        assertFalse(asymmetric.canCastleBlackKingside());
        assertTrue(asymmetric.canCastleBlackQueenside());
    }

    @Test
    public void legalMovesAndSan() {
        // The start position has 20 legal moves, the size asserted here.
        assertEquals(20, BoardFactory.createInRange(null, null).getOccupied().size());

        // Indices run from a1 as 0, rank by rank, so 52 is e7 (6*8+4), 60 is e8 and 59 is d8. The
        // push and the capture of the d8 rook each yield all four promotions.
        Position promotion = new Position("3r4/4P3/8/8/8/8/k7/4K3 w - - 0 1", null, null);
        assertEquals(new TreeSet<>(java.util.Arrays.asList("e8=B", "e8=N", "e8=Q", "e8=R")),
                sans(promotion.getMovesFromTo(52, 60)));
        assertEquals(new TreeSet<>(java.util.Arrays.asList("exd8=B", "exd8=N", "exd8=Q", "exd8=R")),
                sans(promotion.getMovesFromTo(52, 59)));
        assertEquals(MoveType.PROMOTE_KNIGHT, ChessNotation.findMoveBySan(promotion, "e8=N").getMoveType());

        Position rooks = new Position("4k3/8/8/8/8/8/4K3/R6R w - - 0 1", null, null);
        // Both rooks reach d1, so the a-file is named; 0 and 3 are a1 and d1.
        assertEquals(java.util.Collections.singleton("Rad1"), sans(rooks.getMovesFromTo(0, 3)));
        // Knights on b1 and f1 both reach d2, so the bare SAN matches no single move and null
        // comes back.
        assertNull(ChessNotation.findMoveBySan(new Position("4k3/8/8/8/8/8/8/1N2KN2 w - - 0 1", null, null), "Nd2"));

        // castling with a check mark
        Move castle = ChessNotation.findMoveBySan(new Position("5k2/8/8/8/8/8/8/4K2R w K - 0 1", null, null), "O-O+");
        assertEquals(MoveType.KING_SIDE_CASTLE, castle.getMoveType());

        assertEquals(MoveType.PROMOTE_KNIGHT, MoveType.fromPromotionLetter("n"));
        // K is not a promotion piece, so the lookup falls back to NORMAL.
        assertEquals(MoveType.NORMAL, MoveType.fromPromotionLetter("K"));
    }

    @Test
    public void gameEnds() {
        // Fool's mate; getSettings reports the check status after the last move.
        assertEquals(CheckStatus.CHECKMATE,
                play(BoardFactory.createInRange(null, null), "f3 e5 g4 Qh4#").getSettings());

        assertEquals(CheckStatus.STALEMATE, play(BoardFactory.createInRange(null, null),
                "e3 a5 Qh5 Ra6 Qxa5 h5 h4 Rah6 Qxc7 f6 Qxd7+ Kf7 Qxb7 Qd3 Qxb8 Qh7 Qxc8 Kg6 Qe6").getSettings());

        // the start position comes back at plies 4 and 8: a draw only at the third time
        Board repeated = play(BoardFactory.createInRange(null, null), "Nf3 Nf6 Ng1 Ng8 Nf3 Nf6 Ng1");
        assertFalse(repeated.isFinished());
        // Ng8 brings the start position back a third time: at the start, after ply 4 and after ply
        // 8.
        assertTrue(play(repeated, "Ng8").isFinished());

        // losing a castling right does not reset the clock toward the fifty-move rule
        Board quiet = play(BoardFactory.createNamed("4k3/8/8/8/8/8/8/R3K3 w Q - 98 60", null, null), "Ra2");
        // Ra2 is quiet, so the clock goes from 98 to 99 and the rule does not yet apply.
        assertFalse(quiet.isRunning());
        // Kd7 takes the clock to 100 half moves, and isRunning then turns true.
        assertTrue(play(quiet, "Kd7").isRunning());
    }
}
