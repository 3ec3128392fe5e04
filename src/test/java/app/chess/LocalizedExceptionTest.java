/*
 * Checks that each error code becomes user-facing text. getMessage gives the code's name, describe
 * looks the text up through a Context, and a wrapped cause is kept as the cause. The second test
 * runs every ErrorCode and fails on any whose text is empty or equals the generic unknown-error
 * string.
 */
package app.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizedExceptionTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void describesEachCodeInTheUsersLanguage() {
		LocalizedException ex = new LocalizedException(ErrorCode.TOURNAMENT_NAME_CONFLICT);
		assertEquals("TOURNAMENT_NAME_CONFLICT", ex.getMessage());
		assertEquals("A tournament with this name already exists.", ex.describe(context));

		assertEquals("The board position is not valid.", new LocalizedException(ErrorCode.BOARD_POSITION_INVALID).describe(context));

		IllegalStateException cause = new IllegalStateException("socket closed");
		LocalizedException wrapped = new LocalizedException(ErrorCode.SERVER_REQUEST_TIMEOUT, cause);
		assertSame(cause, wrapped.getCause());
		assertEquals("The server did not answer in time.", wrapped.describe(context));
	}

	@Test
	public void everyCodeHasItsOwnText() {
		// A code whose text equals this generic string counts as having no text of its own.
		String unknown = context.getString(StringIds.ERROR_UNKNOWN);
		for (ErrorCode code : ErrorCode.values()) {
			String text = new LocalizedException(code).describe(context);
			if (text.isEmpty() || text.equals(unknown)) {
				throw new AssertionError(code + " has no text of its own");
			}
		}
	}
}
