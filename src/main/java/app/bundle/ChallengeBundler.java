/*
 * Copies a Challenge to and from an Android Bundle under fixed string keys, so toBundle and
 * fromBundle must use identical key names and value encodings for a round trip. Color and time
 * control travel as their name and label strings and are rebuilt with PieceColor.fromName and
 * TimeControl.fromLabel. The creation date and the time control are optional: each is written only
 * when non-null and read only when its key exists.
 */
package app.bundle;

import android.os.Bundle;

import java.util.Date;

import model.Challenge;
import chess.PieceColor;
import chess.TimeControl;

public class ChallengeBundler {
    public static Challenge fromBundle(Bundle input) {
        // A null bundle yields null rather than an empty Challenge.
        if (input == null) return null;

        Challenge challenge = new Challenge();
        challenge.setId(input.getLong("id"));
        // Without this check a missing date would read as 0, the epoch; instead setDate is simply
        // not called.
        if (input.containsKey("createdTime"))
            challenge.setDate(new Date(input.getLong("createdTime")));
        challenge.setChallenger(input.getString("sourcePlayerName"));
        challenge.setChallenged(input.getString("targetPlayerName"));
        challenge.setColor(PieceColor.fromName(input.getString("colorType")));
        challenge.setTimed(input.getBoolean("timedGame"));
        challenge.setRated(input.getBoolean("ratedGame"));
        challenge.setPrivate(input.getBoolean("privateGame"));
        if (input.containsKey("gameType"))
            challenge.setTimeControl(TimeControl.fromLabel(input.getString("gameType")));
        // Absent numeric or boolean keys read as 0 or false, so a bundle lacking them yields a
        // zero-minute, zero-increment challenge.
        challenge.setMinutes(input.getInt("initialTimeMin"));
        challenge.setIncrement(input.getInt("incrementTimeSec"));
        return challenge;
    }

    public static Bundle toBundle(Challenge challenge) {
        Bundle output = new Bundle();
        output.putLong("id", challenge.getId());
        if (challenge.getDate() != null)
            output.putLong("createdTime", challenge.getDate().getTime());
        output.putString("sourcePlayerName", challenge.getChallenger());
        output.putString("targetPlayerName", challenge.getChallenged());
        output.putString("colorType", challenge.getColor().getName());
        output.putBoolean("timedGame", challenge.isTimed());
        output.putBoolean("ratedGame", challenge.isRated());
        output.putBoolean("privateGame", challenge.isPrivate());
        if (challenge.getTimeControl() != null)
            output.putString("gameType", challenge.getTimeControl().getLabel());
        output.putInt("initialTimeMin", challenge.getMinutes());
        output.putInt("incrementTimeSec", challenge.getIncrement());
        return output;
    }
}
