package com.google.android.youtube.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * An OnKeyListener that listens for, and discards, the Search button.
 */
public final class DisableSearchKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes only the Search key; every other key passes on.
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
