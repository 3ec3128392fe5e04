package com.calvelix.chess.activities;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

/**
 * Goes to the folder typed in the "Navigate to folder" dialog; a path that is not a folder is
 * ignored.
 */
class NavigateOkListener implements DialogInterface.OnClickListener {

    private final FileSelectActivity activity;
    private final EditText input;

    NavigateOkListener(FileSelectActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File folder = new File(input.getText().toString().trim());
        if ( folder.isDirectory() )
            activity.navigateTo(folder);
        dialog.dismiss();
    }
}
