package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;

/**
 * <p>A Simple Dialog Fragment configured with a title, a message, a confirm button and no cancel
 * button.</p>
 */
public final class MessageDialogFragment extends BaseDialogFragment {

    /**
     * Use this factory method to create a new instance of this fragment using the provided data
     *
     * @param title The dialog's title.
     *
     * @return  A new instance of this fragment.
     */
    public static MessageDialogFragment newInstance(
        final String title, final String message,
        final String positiveButtonText
    ) {
        final MessageDialogFragment fragment = new MessageDialogFragment();
        final Bundle args = new Bundle();
        args.putString("TitleKey", title);
        args.putString("MessageKey", message);
        args.putString("PositiveTextKey", positiveButtonText);
        // With CancelButtonKey false only the positive text is used. DestructiveModeKey is absent
        // and reads as false.
        args.putBoolean("CancelButtonKey", false);
        fragment.setArguments(args);
        return fragment;
    }
}
