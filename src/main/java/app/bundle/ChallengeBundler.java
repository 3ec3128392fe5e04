package app.bundle;

import android.os.Bundle;

import java.util.Date;

import app.challenge.Challenge;
import chess.Color2;
import chess.TimeControl;

public class ChallengeBundler {
    /**
     * Only createdTime and gameType are optional. Other missing keys read back as null, false or
     * 0.
     */
    public static Challenge fromBundle(Bundle input) {
        if (input == null) return null;

        Challenge challenge = new Challenge();
        challenge.setId(input.getLong("id"));
        // createdTime is epoch milliseconds from Date.getTime.
        if (input.containsKey("createdTime"))
            challenge.setCreatedTime(new Date(input.getLong("createdTime")));
        challenge.setSourcePlayerName(input.getString("sourcePlayerName"));
        challenge.setTargetPlayerName(input.getString("targetPlayerName"));
        challenge.setColorType(Color2.fromName(input.getString("colorType")));
        challenge.setTimedGame(input.getBoolean("timedGame"));
        challenge.setRatedGame(input.getBoolean("ratedGame"));
        challenge.setPrivateGame(input.getBoolean("privateGame"));
        // The stored display name must be one that TimeControl.fromLabel accepts, or the game type
        // will not round-trip.
        if (input.containsKey("gameType"))
            challenge.setGameType(TimeControl.fromLabel(input.getString("gameType")));
        challenge.setInitialTimeMin(input.getInt("initialTimeMin"));
        challenge.setIncrementTimeSec(input.getInt("incrementTimeSec"));
        return challenge;
    }

    public static Bundle toBundle(Challenge challenge) {
        Bundle output = new Bundle();
        output.putLong("id", challenge.getId());
        if (challenge.getCreatedTime() != null)
            output.putLong("createdTime", challenge.getCreatedTime().getTime());
        output.putString("sourcePlayerName", challenge.getSourcePlayerName());
        output.putString("targetPlayerName", challenge.getTargetPlayerName());
        // colorType must be non-null here; getName is called on it unconditionally.
        output.putString("colorType", challenge.getColorType().getName());
        output.putBoolean("timedGame", challenge.isTimedGame());
        output.putBoolean("ratedGame", challenge.isRatedGame());
        output.putBoolean("privateGame", challenge.isPrivateGame());
        if (challenge.getGameType() != null)
            output.putString("gameType", challenge.getGameType().getDisplayName());
        output.putInt("initialTimeMin", challenge.getInitialTimeMin());
        output.putInt("incrementTimeSec", challenge.getIncrementTimeSec());
        return output;
    }
}
