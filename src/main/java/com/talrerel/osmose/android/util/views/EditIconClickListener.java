/*
 * Click handler for an input field's edit icon that puts the field into editing mode.
 */
package com.talrerel.osmose.android.util.views;

import android.view.View;
import android.widget.EditText;

import com.talrerel.osmose.android.util.ViewAnimations;

final class EditIconClickListener implements View.OnClickListener {

    private final EditText editText;

    private EditIconClickListener(EditText editText) {
        this.editText = editText;
    }

    public static View.OnClickListener create(EditText editText) {
        return new EditIconClickListener(editText);
    }

    @Override
    public final void onClick(View v) {
        // Focus is taken first so the field is the focused view when the keyboard is requested;
        // this also fires the field's focus listener, which swaps the icons.
        editText.requestFocus();
        ViewAnimations.showKeyboard((View) editText);
    }
}
