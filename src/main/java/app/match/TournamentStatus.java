package app.match;

import android.content.Context;

import app.chess.StringIds;

/**
 * Allowed tournament status
 */
public enum TournamentStatus {
	/**
	 * A tournament is in standby, but is not started
	 */
	READY, 
	/**
	 * A tournament is running.
	 */
	PLAYING, 
	/**
	 * Is an playing tournament that currently paused
	 */
	PAUSED, 
	/**
	 * All matches of those tournaments were played
	 */
	COMPLETED, 
	/**
	 * Those tournaments were manual cancelled before it's complete
	 */
	CANCELLED;
	
	/**
	 * The status as the Tournaments section shows it: its label.
	 */
	public String describe(Context context) {
		return getLabel(context);
	}

	/**
	 * Returns a localized label from string resources. The null default is reached only for a
	 * constant without a case here.
	 */
	public String getLabel(Context context) {
		switch(this) {
			case CANCELLED:
				return context.getString(StringIds.tournament_status_cancelled);
			case COMPLETED:
				return context.getString(StringIds.tournament_status_completed);
			case PAUSED:
				return context.getString(StringIds.tournament_status_paused);
			case PLAYING:
				return context.getString(StringIds.tournament_status_playing);
			case READY:
				return context.getString(StringIds.tournament_status_ready);
			default:
				return null;
		}
	}
}
