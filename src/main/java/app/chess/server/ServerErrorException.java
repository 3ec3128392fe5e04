/*
 * Unchecked exception carrying a ServerError code, with a lookup that turns the code into a
 * user-facing message from the app's string resources. The code is stored as given and read back
 * through getError. localize maps each listed code to its own string and every other code to a
 * default message.
 */
package app.chess.server;

import android.content.Context;

import app.chess.StringIds;
import model.ServerError;

/**
 * Extends RuntimeException, so callers are not forced to catch it. No message or cause is passed
 * to the superclass, so getMessage returns null and the code can only be read through getError.
 */
public class ServerErrorException extends RuntimeException {
	
	/**
	 * Not final, and set only in the constructor. A null value is accepted here but makes localize
	 * throw.
	 */
	private ServerError error;

	public ServerErrorException(ServerError error) {
		this.error = error;
	}

	public ServerError getError() {
		return error;
	}

	/**
	 * Resolves the message through the given context's resources, so the text follows that
	 * context's current configuration and locale. Switching on a null error throws
	 * NullPointerException before any lookup. The suppressed warning covers ServerError values
	 * with no case; they fall through to the default message below.
	 */
	@SuppressWarnings("incomplete-switch")
	public String localize(Context context) {

		switch (error) {
			// Example: CHALLENGE_NOT_FOUND returns the text of error_challenge_not_found. Each
			// case returns at once, so no case falls into the next one.
			case CHALLENGE_NOT_FOUND:
				return context.getString(StringIds.error_challenge_not_found);
			case CHALLENGE_OPPONENT_NOT_FOUND:
				return context.getString(StringIds.error_challenge_opponent_not_found);
			case CHALLENGE_TIMES_INVALID:
				return context.getString(StringIds.error_challenge_times_invalid);
			case FAVOURITE_ALREADY_EXISTS:
				return context.getString(StringIds.error_favourite_already_exists);
			case FAVOURITE_NOT_FOUND:
				return context.getString(StringIds.error_favourite_not_found);
			case GAME_INVALID_CLOSE:
				return context.getString(StringIds.error_game_invalid_close);
			case GAME_INVALID_MOVE:
				return context.getString(StringIds.error_game_invalid_move);
			case GAME_INVALID_RESIGN:
				return context.getString(StringIds.error_game_invalid_resign);
			case GAME_INVALID_TAKEBACK:
				return context.getString(StringIds.error_game_invalid_takeback);
			case GAME_INVALID_TAKEBACK_ACCEPT:
				return context.getString(StringIds.error_game_invalid_takeback_accept);
			case GAME_INVALID_TAKEBACK_DECLINE:
				return context.getString(StringIds.error_game_invalid_takeback_decline);
			case GAME_MOVE_NUMBER_INVALID:
				return context.getString(StringIds.error_game_move_number_invalid);
			case GAME_NOT_ACTIVE:
				return context.getString(StringIds.error_game_not_active);
			case GAME_NOT_FOUND:
				return context.getString(StringIds.error_game_not_found);
			case GAME_NO_TAKEBACK_REQUESTED:
				return context.getString(StringIds.error_game_no_takeback_requested);
			case GAME_OBSERVER_ALREADY_EXISTS:
				return context.getString(StringIds.error_game_observer_already_exists);
			case GAME_OBSERVER_CREATE_FAILURE:
				return context.getString(StringIds.error_game_observer_create_failure);
			case GAME_OBSERVER_NOT_FOUND:
				return context.getString(StringIds.error_game_observer_not_found);
			case INVALID_NICKNAME:
				return context.getString(StringIds.error_invalid_nickname);
			case INVALID_USER:
				return context.getString(StringIds.error_invalid_user);
			case PLAYER_ALREADY_EXISTS:
				return context.getString(StringIds.error_player_already_exists);
			case PLAYER_NICKNAME_INVALID:
				return context.getString(StringIds.error_player_nickname_invalid);
			case PLAYER_NOT_FOUND:
				return context.getString(StringIds.error_player_not_found);
			case PLAYER_NOT_SEEKING:
				return context.getString(StringIds.error_player_not_seeking);
			case SEEK_NOT_FOUND:
				return context.getString(StringIds.error_seek_not_found);
			case SEEK_NOT_MATCHED:
				return context.getString(StringIds.error_seek_not_matched);
            // A ServerError value needs its own case here to get its own text; without one, it
            // gets error_default.
            case CHANNEL_ALREADY_OPEN:
                return context.getString(StringIds.error_channel_already_open);
            case CHANNEL_NOT_OPEN:
                return context.getString(StringIds.error_channel_not_open);
            case CONCURRENCY_VIOLATION:
                return context.getString(StringIds.error_concurrency_violation);
            case ENGINE_DOES_NOT_EXIST:
                return context.getString(StringIds.error_engine_does_not_exist);
            case ENGINE_NAME_IN_USE:
                return context.getString(StringIds.error_engine_name_in_use);
            case INVALID_ENGINE_UPLOAD:
                return context.getString(StringIds.error_invalid_engine_upload);
            case PLAYER_BLOCKED:
                return context.getString(StringIds.error_player_blocked);
            case UNABLE_TO_SAVE_ENGINE:
                return context.getString(StringIds.error_unable_to_save_engine);
            case INVALID_LIBRARY_UPLOAD:
                return context.getString(StringIds.error_invalid_library_upload);
            case LIBRARY_DOES_NOT_EXIST:
                return context.getString(StringIds.error_library_does_not_exist);
            case LIBRARY_NAME_IN_USE:
                return context.getString(StringIds.error_library_name_in_use);
            case TRIAL_ALREADY_CLAIMED:
                return context.getString(StringIds.error_trial_already_claimed);
            case TRIAL_NOT_CLAIMED:
                return context.getString(StringIds.error_trial_not_claimed);
            case UNABLE_TO_SAVE_LIBRARY:
                return context.getString(StringIds.error_unable_to_save_library);
            case INVALID_OPENING_BOOK_UPLOAD:
                return context.getString(StringIds.error_invalid_opening_book_upload);
            case OPENING_BOOK_DOES_NOT_EXIST:
                return context.getString(StringIds.error_opening_book_does_not_exist);
            case OPENING_BOOK_NAME_IN_USE:
                return context.getString(StringIds.error_opening_book_name_in_use);
            case UNABLE_TO_SAVE_OPENING_BOOK:
                return context.getString(StringIds.error_unable_to_save_opening_book);
		}

		// Reached only by ServerError values that have no case above.
		return context.getString(StringIds.error_default);

	}

}
