package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.listeners.result.PasswordResultListener;

import java.io.Serializable;

/**
 * <p>A Simple Dialog Fragment configured with a title, a message, a confirm button and a cancel
 * button. A password field is requested.</p>
 */
public final class PasswordDialogFragment extends BaseDialogFragment {

    // Listener.
    public PasswordResultListener listener;

    // Content.
    private EditText passwordInput;

    /**
     * Use this factory method to create a new instance of this fragment using the provided data
     *
     * @param title The dialog's title.
     *
     * @return  A new instance of this fragment.
     */
    public static PasswordDialogFragment newInstance(
        final String title, final String messageText,
        final String positiveButtonText, final Serializable dialogKey
    ) {
        final PasswordDialogFragment fragment = new PasswordDialogFragment();
        final Bundle args = new Bundle();
        // dialogKey is handed back to listener.onResult through getDialogData().
        args.putSerializable("DialogKey", dialogKey);
        args.putBoolean("DestructiveModeKey", false);
        args.putString("TitleKey", title);
        args.putString("MessageKey", messageText);
        args.putString("PositiveTextKey", positiveButtonText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected final void configureBuilder(final AlertDialog.Builder builder) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_password, null, false);
        // The field is kept for confirm(), which reads the typed text when the positive button is
        // pressed.
        passwordInput = (EditText) view.findViewById(R.id.fragment_password_dialog_input);
        builder.setView(view);
    }

    @Override
    protected final boolean confirm() {
        final boolean valid;
        // Without a listener no password can be accepted, so the positive button only shows the
        // error.
        if (listener != null && listener.checkPassword(passwordInput.getText())) {
            valid = true;
            passwordInput.setError(null);
            listener.onResult(getDialogData());
        } else {
            valid = false;
            passwordInput.setError(getString(R.string.error_bad_password));
        }
        return valid;
    }

    @Override
    public final void clearListeners() {
        super.clearListeners();
        listener = null;
    }
}
