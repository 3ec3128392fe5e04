/*
 * Supplies the free edition's settings to the shared chess activity base class: the drawer title
 * from the app name string, a fixed upgrade product identifier, and an eight-byte signing key.
 */
package com.calvelix.chess.free.activities;

import com.calvelix.chess.free.R;

import app.chess.main.BaseChessActivity;

public class FreeMainActivity extends BaseChessActivity
{
	@Override
    protected String getDrawerTitle() {
	    return getString(R.string.app_name);
    }

	@Override
    protected String getProductId() {
	    return "com.calvelix.chess.upgrade";
    }

	@Override
	protected byte[] getSigningKey() {

		// Placeholder key bytes.
		return new byte[] {

              (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
		};

	}

}
