package com.talrerel.osmose.android.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.loader.DisposableMap;

/**
 * <p>Abstract DialogFragment handling bundled data.</p>
 */
public abstract class BaseDialogFragment extends DialogFragment {

    // Listeners.
    public DialogInterface.OnCancelListener cancelListener;
    public DialogInterface.OnClickListener clickListener;
    // Data.
    protected final DisposableMap pendingTasks = new DisposableMap();
    private boolean destructive;
    private String title;
    private String message;
    private String positiveText;
    private String neutralText;
    private String negativeText;
    private boolean cancelButtonEnabled = true;

    /**
     * Every field below is read from the arguments here. With no arguments only negativeText is
     * set, and the other fields keep their declared defaults.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            destructive = args.getBoolean("DestructiveModeKey", false);
            cancelButtonEnabled = args.getBoolean("CancelButtonKey", true);
            title = args.getString("TitleKey", null);
            message = args.getString("MessageKey", null);
            positiveText = args.getString("PositiveTextKey", null);
            // The app's cancel label is used whenever NegativeTextKey yields no string, so
            // factories that never set it still get that text.
            negativeText = args.getString("NegativeTextKey", getString(R.string.dialog_cancel));
            neutralText = args.getString("NeutralTextKey", null);
        } else {
            negativeText = getString(R.string.dialog_cancel);
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder;
        if (destructive) {
            builder = new AlertDialog.Builder(
                getActivity(), R.style.TalrerelDestructiveDialog
            );
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle(title);
        builder.setMessage(message);

        // negativeText and neutralText are passed to the builder only when positiveText is
        // non-null. negativeText also needs cancelButtonEnabled, so a message dialog without a
        // positive text has no buttons at all.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, null);
            if (cancelButtonEnabled) {
                builder.setNegativeButton(negativeText, null);
            }
            if (neutralText != null) {
                builder.setNeutralButton(neutralText, null);
            }
        }

        // Subclass.
        configureBuilder(builder);

        if (isBackKeyEnabled()) {
            builder.setOnKeyListener((di, i, event) -> {
                boolean handled = false;
                // Only KEYCODE_BACK is consumed. Any other key returns false and keeps its default
                // handling.
                if (i == KeyEvent.KEYCODE_BACK) {
                    handled = true;
                    dismiss();
                }
                return handled;
            });
        }

        // Keep the activity's system UI visibility (immersive mode); the window stays not
        // focusable until it has been shown.
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().getDecorView().setSystemUiVisibility(
            getActivity().getWindow().getDecorView().getSystemUiVisibility()
        );
        // The focusable flag is cleared once the dialog is showing. updateViewLayout then pushes
        // the changed attributes to the attached window so its fields can take input.
        dialog.setOnShowListener(di -> {
            // Clear not focusable AFTER the window has been shown.
            // A dialog dismissed before its show message arrives has no window left to update.
            final Window window = getDialog() == null || !getDialog().isShowing() ? null : getDialog().getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(
                    window.getDecorView(),
                    window.getAttributes()
                );
            }

            // These handlers replace the buttons' own click handling, so clickListener and a() run
            // only from here. While confirm() returns false, the positive button runs neither.
            final Button bPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (bPositive != null) {
                bPositive.setOnClickListener(view -> {
                    if (confirm()) {
                        if (clickListener != null) {
                            clickListener.onClick(di, DialogInterface.BUTTON_POSITIVE);
                        }
                        dismiss();
                    }
                });
            }

            final Button bNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (bNeutral != null) {
                bNeutral.setOnClickListener(view -> {
                    if (clickListener != null) {
                        clickListener.onClick(di, DialogInterface.BUTTON_NEUTRAL);
                    }
                    dismiss();
                });
            }

            final Button bNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (bNegative != null) {
                bNegative.setOnClickListener(view -> {
                    if (clickListener != null) {
                        clickListener.onClick(di, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dismiss();
                });
            }
        });

        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending tasks are disposed every time the fragment stops, not only when it is destroyed.
        pendingTasks.disposeAll();
    }

    @Override
    public void onCancel(final DialogInterface di) {
        super.onCancel(di);
        if (cancelListener != null) {
            cancelListener.onCancel(di);
        }
    }

    /**
     * Publicly accessible as returned data from this Fragment.
     *
     * @return Passed dialog data.
     */
    public final Object getDialogData() {
        // Returns null when the factory put no DialogKey. It throws NullPointerException if the
        // fragment has no arguments.
        return getArguments().getSerializable("DialogKey");
    }

    /**
     * Whether the negative (cancel) button is added to the dialog.
     */
    protected final void setCancelButtonEnabled(final boolean enabled) {
        cancelButtonEnabled = enabled;
    }

    /**
     * Clear listeners on this instance.
     */
    public void clearListeners() {
        cancelListener = null;
        clickListener = null;
    }

    /**
     * When enabled, the back key dismisses this dialog and is consumed. Defaults to false.
     *
     * @return whether to intercept the back key or not.
     */
    protected boolean isBackKeyEnabled() {
        return false;
    }

    /**
     * Subclasses may override this method to add their own content to the builder.
     *
     * @param builder The Builder to configure.
     */
    protected void configureBuilder(AlertDialog.Builder builder) {

    }

    /**
     * Sub concrete classes may override this to prevent completion of the current dialog.
     *
     * @return false to prevent the dialog from closing. Defaults to true.
     */
    protected boolean confirm() {
        return true;
    }
}
