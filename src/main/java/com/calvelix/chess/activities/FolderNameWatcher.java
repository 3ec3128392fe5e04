/*
 * After each edit, copies the path field's text into the activity's fileName without trimming,
 * then asks the activity to refresh its menu; the other two hooks do nothing.
 */
package com.calvelix.chess.activities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the chooser's folder name in step with the selected path field, so Open is enabled only
 * while a folder is named.
 */
class FolderNameWatcher implements TextWatcher {

    private final FileSelectActivity activity;

    FolderNameWatcher(FileSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Set before updateMenuState so the refresh sees the new name.
        activity.fileName = s.toString();
        activity.updateMenuState();
    }
}
