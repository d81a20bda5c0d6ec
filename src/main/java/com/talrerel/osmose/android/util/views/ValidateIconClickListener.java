/*
 * Click handler for the validate icon that ends editing of its field.
 */
package com.talrerel.osmose.android.util.views;

import android.view.View;
import android.widget.EditText;

import com.talrerel.osmose.android.util.ViewAnimations;

final class ValidateIconClickListener implements View.OnClickListener {

    private final EditText editText;

    private ValidateIconClickListener(EditText editText) {
        this.editText = editText;
    }

    public static View.OnClickListener create(EditText editText) {
        return new ValidateIconClickListener(editText);
    }

    @Override
    public final void onClick(View v) {
        // Closes the keyboard through the clicked icon's view before the field gives up focus.
        ViewAnimations.hideKeyboard(v);
        // Clearing focus fires the field's focus listener with hasFocus false, which fades the
        // edit icon back in and the validate icon out.
        editText.clearFocus();
    }
}
