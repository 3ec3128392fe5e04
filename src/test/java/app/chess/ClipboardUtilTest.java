/*
 * Round-trips text through the clipboard helper on the Robolectric application context. Paste
 * yields null before anything is copied, then returns exactly the copied position string.
 */
package app.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipboardUtilTest {

    @Test
    public void copiedTextIsPasted() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh Robolectric application starts with an empty clipboard, so paste gives null
        // here.
        assertNull(ClipboardUtil.pasteText(context));

        ClipboardUtil.copyText(context, "FEN", "8/8/8/8/8/8/8/K6k w - - 0 1");
        assertEquals("8/8/8/8/8/8/8/K6k w - - 0 1", ClipboardUtil.pasteText(context));
    }
}
