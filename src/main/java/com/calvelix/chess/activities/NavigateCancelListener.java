/*
 * Cancels the dialog whose button was clicked and does nothing else, so which button fired it
 * makes no difference.
 */
package com.calvelix.chess.activities;

import android.content.DialogInterface;

/**
 * Closes the "Navigate to folder" dialog without moving.
 */
class NavigateCancelListener implements DialogInterface.OnClickListener {

    private final FileSelectActivity activity;

    NavigateCancelListener(FileSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
