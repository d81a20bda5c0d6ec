/*
 * Shared editor-action handler that closes the soft keyboard when the user confirms input.
 */
package com.talrerel.osmose.android.util.views;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talrerel.osmose.android.util.ViewAnimations;

final class ImeActionListener implements TextView.OnEditorActionListener {

    /**
     * Holds no state, so one instance is shared by every field bound in bindFocus.
     */
    private static final ImeActionListener INSTANCE = new ImeActionListener();

    private ImeActionListener() {
    }

    public static TextView.OnEditorActionListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final boolean onEditorAction(
            TextView textView,
            int actionId,
            KeyEvent keyEvent) {
        boolean handled = false;
        // Matches IME_ACTION_DONE, which createInputOfType sets as the action, and 0, the value
        // EditorInfo defines as IME_NULL and sends for the enter key.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == 0) {
            ViewAnimations.hideKeyboard((View) textView);
            handled = true;
        }
        // Returning false for other actions leaves them to the platform's default handling.
        return handled;
    }
}
