/*
 * Plays space-separated SAN move lists from the initial board and looks up the opening of the
 * resulting line. Named lines resolve to an OpeningPosition with a code and names for each side. A
 * move that leaves the named lines keeps the last named position. A first move with no named
 * position gives a result that is not an OpeningPosition. EcoLibrary.load must run before any
 * resolve.
 */
package app.eco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import chess.Board;
import chess.BoardFactory;
import chess.ChessNotation;

import com.calvelix.chess.eco.ECOPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EcoLibraryTest {

    private static ECOPosition resolve(String moves) {
        Board game = BoardFactory.createInRange(null, null);
        // Each SAN token is matched against the moves available from game.getRoot() and then
        // applied with assignSquare. The tokens must be separated by single spaces.
        for (String san : moves.split(" ")) {
            game.assignSquare(ChessNotation.findMoveBySan(game.getRoot(), san), null, false);
        }
        return EcoLibrary.resolve(game.getPlayers());
    }

    @Test
    public void playedOpeningIsNamed() {
        // Loaded with the application context before any lookup, since resolve reads the library.
        EcoLibrary.load(RuntimeEnvironment.getApplication());

        OpeningPosition ruyLopez = (OpeningPosition) resolve("e4 e5 Nf3 Nc6 Bb5 a6 Ba4");
        assertEquals("C60", ruyLopez.getCode());
        assertEquals("Ruy Lopez", ruyLopez.getWhite());

        OpeningPosition najdorf = (OpeningPosition) resolve("e4 c5 Nf3 d6 d4 cxd4 Nxd4 Nf6 Nc3 a6");
        assertEquals("B90", najdorf.getCode());
        assertEquals("Najdorf Variation", najdorf.getBlack());

        // an unnamed branch keeps the named position before it
        assertEquals("B20", ((OpeningPosition) resolve("e4 c5 Nf3")).getCode());
        assertFalse(resolve("a3") instanceof OpeningPosition);
    }
}
