/*
 * Shows a title and a progress message, built from arguments set by one of two factory methods
 * that differ only in the cancelable flag. onCreate restores the message and flag, and enables the
 * cancel button only when the dialog is cancelable. configureBuilder then picks the matching
 * layout and, for the cancelable one, wires its cancel button to the shared
 * WaitingCancelClickListener.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;

public final class WaitingDialog extends BaseDialogFragment {

    private String waitingMessage;

    private boolean cancelable;

    public static WaitingDialog newInstance(String dialogTitle, String message) {
        return create(dialogTitle, message, false);
    }

    public static WaitingDialog newCancelableInstance(String dialogTitle, String message) {
        return create(dialogTitle, message, true);
    }

    /**
     * Both factory methods go through here, so the argument keys read back in onCreate are written
     * in one place.
     */
    private static WaitingDialog create(String dialogTitle, String message, boolean cancelable) {
        WaitingDialog waitingDialog = new WaitingDialog();
        Bundle arguments = new Bundle();

        arguments.putString("TitleKey", dialogTitle);
        arguments.putString("WaitingMessageKey", message);
        arguments.putBoolean("WaitingCancelableKey", cancelable);

        waitingDialog.setArguments(arguments);
        return waitingDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Without arguments the message stays null and cancelable stays false, so the dialog falls
        // back to the non-cancelable layout.
        if (b != null) {
            waitingMessage = b.getString("WaitingMessageKey", null);
            cancelable = b.getBoolean("WaitingCancelableKey", false);
        }

        setCancelButtonEnabled(cancelable);
    }

    @Override
    protected void configureBuilder(AlertDialog.Builder builder) {
        final View content = LayoutInflater.from(getActivity()).inflate(
                cancelable ? R.layout.dialog_waiting_cancelable : R.layout.dialog_waiting, null,
                false);
        final TextView messageView = (TextView) content
                .findViewById(R.id.dialog_waiting_message);
        messageView.setText(waitingMessage);
        if (cancelable) {
            content.findViewById(R.id.dialog_waiting_cancel_button).setOnClickListener(
                    WaitingCancelClickListener.getInstance());
        }
        builder.setView(content);
    }

}
