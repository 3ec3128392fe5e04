/*
 * Round-trips a fully set Challenge through ChallengeBundler's toBundle and fromBundle, and checks
 * that the time control, both player names, the colour and the increment come back unchanged.
 */
package app.bundle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chess.PieceColor;
import chess.TimeControl;
import model.Challenge;

@RunWith(RobolectricTestRunner.class)
public class ChallengeBundlerTest {
    @Test
    public void challengeSurvivesTheBundleWithItsTimeControl() {
        Challenge challenge = new Challenge();
        challenge.setId(7);
        challenge.setChallenger("Anna");
        challenge.setChallenged("Ben");
        challenge.setColor(PieceColor.BLACK);
        challenge.setRated(true);
        challenge.setTimeControl(TimeControl.BLITZ);
        challenge.setMinutes(5);
        challenge.setIncrement(2);

        // A new Challenge is built from the bundle; the id, rated flag and minutes set above are
        // not checked.
        Challenge copy = ChallengeBundler.fromBundle(ChallengeBundler.toBundle(challenge));
        assertEquals(TimeControl.BLITZ, copy.getTimeControl());
        assertEquals("Anna", copy.getChallenger());
        assertEquals("Ben", copy.getChallenged());
        assertEquals(PieceColor.BLACK, copy.getColor());
        assertEquals(2, copy.getIncrement());
    }
}
