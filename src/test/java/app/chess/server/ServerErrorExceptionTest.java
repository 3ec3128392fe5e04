/*
 * Checks that localize turns an invalid-user and a missing-seek ServerError into the same text
 * context.getString gives for the matching string resource.
 */
package app.chess.server;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chess.StringIds;
import model.ServerError;

@RunWith(RobolectricTestRunner.class)
public class ServerErrorExceptionTest {
    @Test
    public void errorIsLocalized() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(StringIds.error_invalid_user), new ServerErrorException(ServerError.INVALID_USER).localize(context));
        assertEquals(context.getString(StringIds.error_seek_not_found), new ServerErrorException(ServerError.SEEK_NOT_FOUND).localize(context));
    }
}
