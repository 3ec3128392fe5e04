package app.bundle;

import android.os.Bundle;

import java.util.Date;

import app.challenge.Seek;
import chess.Color2;
import chess.TimeControl;

public class SeekBundler {
    /**
     * Optional fields are written only when non-null and restored only when their key is present,
     * so null survives the round trip.
     */
    public static Seek fromBundle(Bundle input) {
        if (input == null) return null;

        Seek seek = new Seek();
        seek.setId(input.getLong("id"));
        if (input.containsKey("createdTime"))
            seek.setCreatedTime(new Date(input.getLong("createdTime")));
        seek.setSourcePlayerName(input.getString("sourcePlayerName"));
        // The key is present only for a non-null rating, so absence restores null instead of
        // getInt's default of 0.
        if (input.containsKey("sourcePlayerRating"))
            seek.setSourcePlayerRating(input.getInt("sourcePlayerRating"));
        if (input.containsKey("gameType"))
            seek.setGameType(TimeControl.fromLabel(input.getString("gameType")));

        if (input.containsKey("colorType"))
            seek.setColorType(Color2.fromName(input.getString("colorType")));
        seek.setTimedGame(input.getBoolean("timedGame"));
        seek.setRatedGame(input.getBoolean("ratedGame"));
        seek.setPrivateGame(input.getBoolean("privateGame"));
        seek.setInitialTimeMin(input.getInt("initialTimeMin"));
        seek.setIncrementTimeSec(input.getInt("incrementTimeSec"));
        // Missing ratings read back as 0.
        seek.setMinOpponentRating(input.getInt("minOpponentRating"));
        seek.setMaxOpponentRating(input.getInt("maxOpponentRating"));
        return seek;
    }

    public static Bundle toBundle(Seek seek) {
        Bundle output = new Bundle();
        output.putLong("id", seek.getId());
        if (seek.getCreatedTime() != null)
            output.putLong("createdTime", seek.getCreatedTime().getTime());
        output.putString("sourcePlayerName", seek.getSourcePlayerName());
        // Unboxed for putInt only after the null check.
        if (seek.getSourcePlayerRating() != null)
            output.putInt("sourcePlayerRating", seek.getSourcePlayerRating());
        if (seek.getGameType() != null)
            output.putString("gameType", seek.getGameType().getDisplayName());
        if (seek.getColorType() != null)
            output.putString("colorType", seek.getColorType().getName());
        output.putBoolean("timedGame", seek.isTimedGame());
        output.putBoolean("ratedGame", seek.isRatedGame());
        output.putBoolean("privateGame", seek.isPrivateGame());
        output.putInt("initialTimeMin", seek.getInitialTimeMin());
        output.putInt("incrementTimeSec", seek.getIncrementTimeSec());
        output.putInt("minOpponentRating", seek.getMinOpponentRating());
        output.putInt("maxOpponentRating", seek.getMaxOpponentRating());
        return output;
    }
}
