/*
 * Copies a Seek to and from a Bundle, sharing several key names with ChallengeBundler. Creation
 * date, the player's rating, time control and color are optional: toBundle writes each only when
 * non-null and fromBundle calls its setter only when the key exists, leaving the field unset
 * otherwise. The remaining flags, times and opponent-rating bounds are always written and read,
 * with absent keys reading as false or 0.
 */
package app.bundle;

import android.os.Bundle;

import java.util.Date;

import model.Seek;
import chess.PieceColor;
import chess.TimeControl;

public class SeekBundler {
    public static Seek fromBundle(Bundle input) {
        // A null bundle yields null.
        if (input == null) return null;

        Seek seek = new Seek();
        seek.setId(input.getLong("id"));
        if (input.containsKey("createdTime"))
            seek.setCreated(new Date(input.getLong("createdTime")));
        seek.setUsername(input.getString("sourcePlayerName"));
        // getRating returns a nullable value, unboxed into putInt only after the null check;
        // reading it back sets it only if the key was stored.
        if (input.containsKey("sourcePlayerRating"))
            seek.setRating(input.getInt("sourcePlayerRating"));
        if (input.containsKey("gameType"))
            seek.setTimeControl(TimeControl.fromLabel(input.getString("gameType")));

        if (input.containsKey("colorType"))
            seek.setColor(PieceColor.fromName(input.getString("colorType")));
        seek.setTimed(input.getBoolean("timedGame"));
        seek.setRated(input.getBoolean("ratedGame"));
        seek.setPrivate(input.getBoolean("privateGame"));
        seek.setMinutes(input.getInt("initialTimeMin"));
        seek.setIncrement(input.getInt("incrementTimeSec"));
        // A bundle lacking these bounds gives a minimum and maximum of 0.
        seek.setMinRating(input.getInt("minOpponentRating"));
        seek.setMaxRating(input.getInt("maxOpponentRating"));
        return seek;
    }

    public static Bundle toBundle(Seek seek) {
        Bundle output = new Bundle();
        output.putLong("id", seek.getId());
        if (seek.getCreated() != null)
            output.putLong("createdTime", seek.getCreated().getTime());
        output.putString("sourcePlayerName", seek.getUsername());
        if (seek.getRating() != null)
            output.putInt("sourcePlayerRating", seek.getRating());
        if (seek.getTimeControl() != null)
            output.putString("gameType", seek.getTimeControl().getLabel());
        if (seek.getColor() != null)
            output.putString("colorType", seek.getColor().getName());
        output.putBoolean("timedGame", seek.isTimed());
        output.putBoolean("ratedGame", seek.isRated());
        output.putBoolean("privateGame", seek.isPrivate());
        output.putInt("initialTimeMin", seek.getMinutes());
        output.putInt("incrementTimeSec", seek.getIncrement());
        output.putInt("minOpponentRating", seek.getMinRating());
        output.putInt("maxOpponentRating", seek.getMaxRating());
        return output;
    }
}
