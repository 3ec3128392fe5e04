/*
 * After each edit, stores the typed name in the activity's fileName and then refreshes the menu;
 * the other two hooks are empty.
 */
package com.calvelix.chess.activities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Takes the file name typed in save mode, so Save is enabled only while a name is given.
 */
class SaveNameWatcher implements TextWatcher {

    private final FileSelectActivity activity;

    SaveNameWatcher(FileSelectActivity activity) {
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
        // Trimming drops surrounding whitespace, so "  a.pgn " is stored as "a.pgn" and a name of
        // only spaces becomes empty.
        activity.fileName = s.toString().trim();
        activity.updateMenuState();
    }
}
