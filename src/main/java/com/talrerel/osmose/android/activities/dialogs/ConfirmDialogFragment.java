package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;

/**
 * <p>A Simple Dialog Fragment configured with a title, a confirm button and a cancel button.</p>
 */
public final class ConfirmDialogFragment extends BaseDialogFragment {

    /**
     * Use this factory method to create a new instance of this fragment using the provided data
     *
     * @param title The dialog's title.
     *
     * @return  A new instance of this fragment.
     */
    public static ConfirmDialogFragment newInstance(
        final boolean destructive,
        String title, String messageText,
        String positiveText
    ) {
        // NegativeTextKey is not set, so the negative button shows the platform cancel text.
        // CancelButtonKey defaults to true.
        final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        final Bundle args = new Bundle();
        args.putBoolean("DestructiveModeKey", destructive);
        args.putString("TitleKey", title);
        args.putString("MessageKey", messageText);
        args.putString("PositiveTextKey", positiveText);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new destructive instance of this fragment.
     *
     * @param title The dialog's title.
     *
     * @return  A new instance of this fragment.
     */
    public static ConfirmDialogFragment newDestructiveInstance(
        final String title, final String messageText,
        final String positiveText,
        final String neutralText
    ) {
        // This matches newInstance with destructive true and adds a neutral text. The neutral text
        // is used only because positiveText is passed as well.
        final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        final Bundle args = new Bundle();
        args.putBoolean("DestructiveModeKey", true);
        args.putString("TitleKey", title);
        args.putString("MessageKey", messageText);
        args.putString("PositiveTextKey", positiveText);
        args.putString("NeutralTextKey", neutralText);
        fragment.setArguments(args);
        return fragment;
    }
}
