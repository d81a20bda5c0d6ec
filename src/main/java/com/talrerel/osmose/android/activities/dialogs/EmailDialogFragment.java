package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.listeners.result.EmailResultListener;

import java.io.Serializable;

/**
 * <p>A Simple Dialog Fragment configured with a title, a message, a confirm button and a cancel
 * button. An email field is requested.</p>
 */
public final class EmailDialogFragment extends BaseDialogFragment {

    // Listener.
    public EmailResultListener listener;

    // Content.
    private EditText emailInput;

    /**
     * Checks whether the provided string is a valid email or not.
     *
     * @param email The string to check.
     *
     * @return to state of the valid email check.
     */
    private static boolean isValidEmail(final CharSequence email) {
        // Empty or null text is rejected before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided data
     *
     * @param title The dialog's title.
     *
     * @return  A new instance of this fragment.
     */
    public static EmailDialogFragment newInstance(
        final Serializable dialogKey,
        String title, String messageText,
        String positiveText
    ) {
        final EmailDialogFragment fragment = new EmailDialogFragment();
        final Bundle args = new Bundle();
        // dialogKey comes back through getDialogData() and is passed to listener.onResult together
        // with the address.
        args.putSerializable("DialogKey", dialogKey);
        args.putBoolean("DestructiveModeKey", false);
        args.putString("TitleKey", title);
        args.putString("MessageKey", messageText);
        args.putString("PositiveTextKey", positiveText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected final void configureBuilder(final AlertDialog.Builder builder) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_email, null, false);

        emailInput = (EditText) view.findViewById(R.id.fragment_email_dialog_input);
        // The check runs after every edit, so the error appears as soon as the text stops
        // matching, including when the field is cleared.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
            @Override public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

            @Override
            public final void afterTextChanged(final Editable s) {
                if (isValidEmail(s)) {
                    emailInput.setError(null);
                } else {
                    emailInput.setError(getString(R.string.error_bad_email_address));
                }
            }
        });

        builder.setView(view);
    }

    @Override
    protected final boolean confirm() {
        final boolean valid;
        // Only a matching address reaches the listener. Returning false stops the base class from
        // calling clickListener and a(), so the field stays editable with its error.
        if (isValidEmail(emailInput.getText())) {
            valid = true;
            emailInput.setError(null);
            listener.onResult(getDialogData(), emailInput.getText().toString());
        } else {
            valid = false;
            emailInput.setError(getString(R.string.error_bad_email_address));
        }
        return valid;
    }

    @Override
    public final void clearListeners() {
        super.clearListeners();
        listener = null;
    }
}
