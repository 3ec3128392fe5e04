/*
 * Thin static wrappers over the Android ClipboardManager; copyText replaces the primary clip with
 * a plain-text one.
 */
package app.chess;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Copies text to and reads text from the system clipboard.
 */
public class ClipboardUtil {

	public static void copyText(Context context, String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
	}

	/**
	 * Returns null when the clipboard holds no clip.
	 */
	public static String pasteText(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			return null;
		}
		// Only the first item is read; coerceToText also yields text for items that hold a URI or
		// an intent rather than plain text.
		return clip.getItemAt(0).coerceToText(context).toString();
	}
}
