/*
 * Turns model values such as colors, time controls, engine roles, sources, statuses and durations
 * into text taken from string resources through a Context. Every method is static and keeps no
 * state; describeGame and describeGameState read the same fields from a Challenge or a game config
 * and share formatGameDescription, which joins the rated label, speed name and time control.
 * parseColor reverses getColorName by matching the localized labels.
 */
package app.chess;

import android.annotation.SuppressLint;
import android.content.Context;

import app.engine.EngineRole;

import app.library.LibrarySource;

import app.search.BookSource;

import chess.PieceColor;
import chess.TimeControl;

import model.Challenge;
import model.Fen;
import model.Game;
import model.GameType;

/**
 * Obtains text labels for objects.
 */
public class LabelText {
	public static String getColorName(Context context, PieceColor color, boolean showNone) {
		switch (color) {
			case WHITE:
				return context.getString(StringIds.COLOR_WHITE);
			case BLACK:
				return context.getString(StringIds.COLOR_BLACK);
			default:
				// NONE and any other value give an empty string unless showNone asks for the none
				// label.
				return showNone ? context.getString(StringIds.COLOR_NONE) : "";
		}		
	}
	
	public static String describeGame(Context context, Challenge request) {
		return formatGameDescription(context, request.isRated(), request.isTimed(), request.getTimeControl(), request.getMinutes(), request.getIncrement());
	}

	public static String describeGameState(Context context, Game game) {
		return formatGameDescription(context, game.getConfig().isRated(), game.getConfig().isTimed(), game.getConfig().getTimeControl(), game.getConfig().getMinutes(), game.getConfig().getIncrement());
	}
	
	private static String formatGameDescription(Context context, boolean isRated, boolean hasClock, TimeControl timeControl, int minutes, int seconds) {
		// Joins three parts with single spaces; an empty speed name from a null time control
		// leaves two spaces in a row.
		return String.format("%s %s %s", 
				getBooleanLabel(context, isRated), 
				getSpeedName(context, timeControl), 
				formatTimeControl(context, hasClock, minutes, seconds));
	}
	
	@SuppressLint("DefaultLocale") 
	public static String formatTimeControl(Context context, boolean hasClock, int minutes, int seconds) {
		// With a clock, 5 minutes and 3 seconds give "5 <minutes unit> (3 <seconds unit>)";
		// without one the untimed label is returned and the numbers are ignored.
		return hasClock ? String.format("%d %s (%d %s)", minutes, context.getString(StringIds.TIME_UNIT_MINUTES), seconds, context.getString(StringIds.TIME_UNIT_SECONDS)) 
				: context.getString(StringIds.TIME_UNTIMED);
	}
	
	public static String getSpeedName(Context context, TimeControl tc) {
		if (tc != null) {
    		switch (tc) {
    			case LIGHTNING:
    				return context.getString(StringIds.GAME_TYPE_LIGHTNING);
    			case BLITZ:
    				return context.getString(StringIds.GAME_TYPE_BLITZ);
    			case STANDARD:
    				return context.getString(StringIds.GAME_TYPE_STANDARD);    			
    		}
		}
		// Reached for a null control or any value not matched above.
		return "";
	}
	
	public static String getEngineTypeName(Context context, LibrarySource sourceType) {
		switch (sourceType) {
			case BUILT_IN:
				return context.getString(StringIds.ENGINE_BUILT_IN);
			case SERVER:
				return context.getString(StringIds.ENGINE_SERVER);
			default:
				return context.getString(StringIds.ENGINE_UNKNOWN);
		}
	}
	
	public static String getSourceName(Context context, BookSource bookSource) {
		switch (bookSource) {
			case BUILT_IN:
				return context.getString(StringIds.SOURCE_BUILT_IN);
			case SERVER:
				return context.getString(StringIds.SOURCE_SERVER);
			default:
				return context.getString(StringIds.SOURCE_UNKNOWN);
		}
	}
	
	public static String getBooleanLabel(Context context, boolean value) {
		// False maps to the LABEL_NONE string.
		return value ? context.getString(StringIds.LABEL_YES) : context.getString(StringIds.LABEL_NONE);
	}
	
	public static String formatOptionalInt(Context context, int value) {
		// Zero and negative values show the none label; 1500 shows "1500".
		return value > 0 ? Integer.toString(value) : context.getString(StringIds.LABEL_NONE);
	}
	
	public static String getTimeControlName(Context context, GameType gameType) {
		switch (gameType) {
			case UNTIMED:
				return context.getString(StringIds.TIME_UNTIMED);
			case LIGHTNING:
				return context.getString(StringIds.GAME_TYPE_LIGHTNING);
			case BLITZ:
				return context.getString(StringIds.GAME_TYPE_BLITZ);
			case STANDARD:
				return context.getString(StringIds.GAME_TYPE_STANDARD);
		}
		// Any value not matched above yields an empty string.
		return "";
	}
	
	public static String getPlayerRoleName(Context context, EngineRole engineRole) {
		switch (engineRole) {
			case WHITE_PLAYER:
				return context.getString(StringIds.ROLE_WHITE_PLAYER);
			case BLACK_PLAYER:
				return context.getString(StringIds.ROLE_BLACK_PLAYER);
			case HINT_PROVIDER:
				return context.getString(StringIds.ROLE_HINT_PROVIDER);
			case QUICK_ANALYSER:
				return context.getString(StringIds.ROLE_QUICK_ANALYSER);
			case FULL_ANALYSER_1:
				return context.getString(StringIds.ROLE_FULL_ANALYSER_1);
			case FULL_ANALYSER_2:
				return context.getString(StringIds.ROLE_FULL_ANALYSER_2);
			case FULL_ANALYSER_3:
				return context.getString(StringIds.ROLE_FULL_ANALYSER_3);
			case FULL_ANALYSER_4:
				return context.getString(StringIds.ROLE_FULL_ANALYSER_4);
		}
		// Other roles yield an empty string.
		return "";
	}
		
	public static String formatDuration(Context context, long seconds) {
		StringBuilder duration = new StringBuilder();
		// Narrowed to int first, so inputs above Integer.MAX_VALUE seconds wrap. It is then split
		// into days, hours, minutes and leftover seconds: 3725 gives 0, 1, 2 and 5.
		int dur = (int)seconds;
		int days = dur / 86400;
		dur -= (days * 86400);
		int hrs = (dur / 3600);
		dur -= (hrs * 3600);
		int minutes = dur / 60;
		dur -= (minutes * 60);
		// From one day on only days and hours are shown, so 90061 seconds becomes "1<days unit>
		// 1<hours unit>" with minutes and seconds dropped.
		if (days > 0) {
			duration.append(days);
			duration.append(context.getString(StringIds.TIME_UNIT_DAYS));
			duration.append(' ');
			duration.append(hrs);	
			duration.append(context.getString(StringIds.TIME_UNIT_HOURS));
		}
		else {
			// Under a day the form is h:mm:ss, or mm:ss with no hours, so 3725 gives "1:02:05" and
			// 45 gives "00:45".
			if (hrs > 0) {
				duration.append(hrs);
				duration.append(':');
			}
			if (minutes < 10) { 
				duration.append('0');
			}
			duration.append(minutes);
			duration.append(':');				
			if (dur < 10) { 
				duration.append('0');
			}
			duration.append(dur);				
		}
		return duration.toString();
	}
	
	public static String getStatusName(Context context, Fen userPresence) {
		switch (userPresence.getStatus()) {
    		case AVAILABLE:
    			return context.getString(StringIds.STATUS_AVAILABLE);
    		case NOT_AVAILABLE:
    			return context.getString(StringIds.STATUS_NOT_AVAILABLE);
    		case IN_GAME:
    			return context.getString(StringIds.STATUS_IN_GAME);
    		case EXAMINING:
    			return context.getString(StringIds.STATUS_EXAMINING);
    		case INACTIVE:
    			return context.getString(StringIds.STATUS_INACTIVE);
    		case IN_TOURNAMENT:
    			return context.getString(StringIds.STATUS_IN_TOURNAMENT);
    		case OFFLINE:
    			return context.getString(StringIds.STATUS_OFFLINE);
    		default:
    			// Statuses not listed fall back to a dash.
    			return "-";
		}		
	}
	
	public static PieceColor parseColor(Context context, String colorValue) {
		// Matches against the current locale's labels; anything that is neither the none nor the
		// white label, including an unknown string, is read as BLACK. A null colorValue throws
		// NullPointerException.
		if (colorValue.equals(context.getString(StringIds.COLOR_NONE))) {
			return PieceColor.NONE;
		}
		else if (colorValue.equals(context.getString(StringIds.COLOR_WHITE))) {
			return PieceColor.WHITE;
		}
		else {
			return PieceColor.BLACK;
		}
	}
}
