/*
 * Checks three helpers under Robolectric: StoragePaths turning file and document-tree URIs into
 * filesystem paths, PieceSet choosing a piece image by square size with BitmapLoader decoding it
 * at a given size, and StringUtils.equalsNullSafe. Native graphics mode is on so that the decoded
 * bitmap has real pixels to read.
 */
package fenvitra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.chess.EndgameType;
import chess.Piece;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FenvitraTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void uriToPath() {
		assertEquals("/sdcard/tables", StoragePaths.getPathFromUri(context, Uri.parse("file:///sdcard/tables")));
		// A content URI that is not a document tree yields null rather than a guessed path.
		assertNull(StoragePaths.getPathFromUri(context, Uri.parse("content://media/external/1")));
		// a tree picked at the root of the primary volume has no path after the ':'
		assertEquals(Environment.getExternalStorageDirectory() + "/", StoragePaths.getPathFromUri(context,
				Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
		// URIs with no path are dropped, not kept as null entries: three URIs in, two paths out.
		assertArrayEquals(new String[]{"/a", "/b"}, StoragePaths.getPathsFromUris(context,
				new Uri[]{Uri.parse("file:///a"), Uri.parse("content://media/x"), Uri.parse("file:///b")}));
	}

	@Test
	public void pieceImagesBySetAndSquareSize() {
		// the size-dependent set: small up to 30 px, medium up to 90, large above
		assertEquals(EndgameType.P1, PieceSet.ALPHA_EAD_01.getPieceResId(Piece.WHITE_KING, 30));
		// 30 px still gives the small image because the bound is inclusive, 64 px falls in the
		// medium band, and 91 px is above 90, so it gets the large one.
		assertEquals(EndgameType.Q1, PieceSet.ALPHA_EAD_01.getPieceResId(Piece.WHITE_KING, 64));
		assertEquals(EndgameType.O1, PieceSet.ALPHA_EAD_01.getPieceResId(Piece.WHITE_KING, 91));
		// CONDAL has a single image whatever the size, the same resource as its icon.
		assertEquals(PieceSet.CONDAL.getIconResId(), PieceSet.CONDAL.getPieceResId(Piece.WHITE_KING, 64));

		Bitmap bitmap = BitmapLoader.decodeScaledBitmap(context.getResources(),
				PieceSet.MEDIEVAL.getPieceResId(Piece.BLACK_ROOK, 20), 20, 20);
		// The result is exactly the requested 20 by 20.
		assertEquals(20, bitmap.getWidth());
		assertEquals(20, bitmap.getHeight());
		// The rook's centre pixel is opaque black, while the corner it does not cover is fully
		// transparent (0).
		assertEquals(0xFF000000, bitmap.getPixel(10, 10));
		assertEquals(0, bitmap.getPixel(0, 0));
	}

	@Test
	public void nullSafeEquals() {
		// Two nulls count as equal, while a null against a value is unequal whichever side it is
		// on.
		assertTrue(StringUtils.equalsNullSafe(null, null));
		assertTrue(StringUtils.equalsNullSafe("a", "a"));
		assertFalse(StringUtils.equalsNullSafe("a", null));
		assertFalse(StringUtils.equalsNullSafe(null, "a"));
	}
}
