/*
 * Unchecked exception that carries an ErrorCode and turns it into user-facing text. The exception
 * message is the code's toString, while describe maps the code to a string resource through
 * getMessageResId and, when format arguments are present, fills them into that string with
 * String.format.
 */
package app.chess;

import android.content.Context;

public class LocalizedException extends RuntimeException {
	/**
	 * Never null once constructed: both constructors call toString on it first, so a null code
	 * throws NullPointerException.
	 */
	private ErrorCode error;
	/**
	 * When non-null, describe treats the resource text as a format string and these as its
	 * arguments.
	 */
	private Object[] formatArgs;
	
	public LocalizedException(ErrorCode error) {
		super(error.toString());
		this.error = error;
	}
	
	/**
	 * Keeps the underlying failure as the cause so its stack trace stays attached.
	 */
	public LocalizedException(ErrorCode error, Throwable cause) {
		super(error.toString(), cause);
		this.error = error;	
	}
	
	private int getMessageResId() {
		// One resource per listed code; any code not listed maps to ERROR_UNKNOWN, so describe
		// always has a resource to load.
		switch (error) {
			case GET_ACCEPTABLE_ACCOUNTS_NOT_SUPPORTED:
				return StringIds.ERROR_GET_ACCEPTABLE_ACCOUNTS_NOT_SUPPORTED;
			case GUEST_LOGIN_NOT_SUPPORTED:
				return StringIds.ERROR_GUEST_LOGIN_NOT_SUPPORTED;
			case ACCOUNT_LOGIN_NOT_SUPPORTED:
				return StringIds.ERROR_ACCOUNT_LOGIN_NOT_SUPPORTED;
			case CREDENTIAL_LOGIN_NOT_SUPPORTED:
				return StringIds.ERROR_CREDENTIAL_LOGIN_NOT_SUPPORTED;
			case REGISTER_NOT_SUPPORTED:
				return StringIds.ERROR_REGISTER_NOT_SUPPORTED;
			case CHANGE_USERNAME_NOT_SUPPORTED:
				return StringIds.ERROR_CHANGE_USERNAME_NOT_SUPPORTED;
			case ACCOUNT_LOGIN_FAILED:
				return StringIds.ERROR_ACCOUNT_LOGIN_FAILED;
			case GUEST_LOGIN_FAILED:
				return StringIds.ERROR_GUEST_LOGIN_FAILED;
			case CREDENTIAL_LOGIN_FAILED:
				return StringIds.ERROR_CREDENTIAL_LOGIN_FAILED;
			case CANNOT_REGISTER_WHEN_LOGGED_IN:
				return StringIds.ERROR_CANNOT_REGISTER_WHEN_LOGGED_IN;
			case CANNOT_CHANGE_USERNAME:
				return StringIds.ERROR_CANNOT_CHANGE_USERNAME;
			case CANNOT_REGISTER_WITH_GCM:
				return StringIds.ERROR_CANNOT_REGISTER_WITH_GCM;
			case AUTH_FAILED_NO_NETWORK_CONNECTION:
				return StringIds.ERROR_AUTH_FAILED_NO_NETWORK_CONNECTION;
			case AUTH_FAILED:
				return StringIds.ERROR_AUTH_FAILED;
			case INVALID_PARAMETER_SET:
				return StringIds.ERROR_INVALID_PARAMETER_SET;
			case DOWNLOAD_FAILED_WITH_RESPONSE:
				return StringIds.ERROR_DOWNLOAD_FAILED_WITH_RESPONSE;
			case DOWNLOAD_FAILED:
				return StringIds.ERROR_DOWNLOAD_FAILED;
			case INVALID_SERVER_RESPONSE:
				return StringIds.ERROR_INVALID_SERVER_RESPONSE;
			case SERVER_REQUEST_FAILED:
				return StringIds.ERROR_SERVER_REQUEST_FAILED;
			case CANNOT_SEND_COMMAND:
				return StringIds.ERROR_CANNOT_SEND_COMMAND;
			case SERVER_REQUEST_TIMEOUT:
				return StringIds.ERROR_SERVER_REQUEST_TIMEOUT;
			case UNABLE_TO_PROCESS_JSON_RESPONSE:
				return StringIds.ERROR_UNABLE_TO_PROCESS_JSON_RESPONSE;
			case CANNOT_LOAD_AUTH_TOKEN:
				return StringIds.ERROR_CANNOT_LOAD_AUTH_TOKEN;
			case CANNOT_RESOLVE_ACTIVITY:
				return StringIds.ERROR_CANNOT_RESOLVE_ACTIVITY;
			case FAILED_TO_PROVIDE_COOKIE:
				return StringIds.ERROR_FAILED_TO_PROVIDE_COOKIE;
			case BOARD_POSITION_INVALID:
				return StringIds.ERROR_BOARD_POSITION_INVALID;
			case LINK_FACEBOOK_NOT_SUPPORTED:
				return StringIds.ERROR_LINK_FACEBOOK_NOT_SUPPORTED;
			case UNLINK_FACEBOOK_NOT_SUPPORTED:
				return StringIds.ERROR_UNLINK_FACEBOOK_NOT_SUPPORTED;
			case TOURNAMENT_ENGINE_NAME_CONFLICT:
				return StringIds.ERROR_TOURNAMENT_ENGINE_NAME_CONFLICT;
			case TOURNAMENT_NAME_CONFLICT:
				return StringIds.ERROR_TOURNAMENT_NAME_CONFLICT;
			case INVALID_TOURNAMENT_PARAMETERS:
				return StringIds.ERROR_INVALID_TOURNAMENT_PARAMETERS;
			default:
				return StringIds.ERROR_UNKNOWN;
		}
	}
	
	/**
	 * Needs a Context to resolve the resource, so the text follows the device language at the time
	 * of the call rather than when the exception was thrown.
	 */
	public String describe(Context context) {
		String message = context.getString(this.getMessageResId());
		return formatArgs != null ? String.format(message, formatArgs) : message;
	}
}
