package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;

import java.io.Serializable;

/**
 * <p>A Simple Dialog Fragment configured to handle 3 different views: confirmation, waiting,
 * result.</p>
 */
public final class ProcessingDialogFragment extends BaseDialogFragment {

    // Argument and saved data keys.
    private static final String ConfirmationMessageKey = "ConfirmationMessageKey";
    private static final String ConfirmationPositiveKey = "ConfirmationPositiveKey";
    private static final String ConfirmationNegativeKey = "ConfirmationNegativeKey";
    private static final String WaitingMessageKey = "WaitingMessageKey";
    private static final String ProcessingIdentifierKey = "ProcessingIdentifierKey";
    private static final String RESULT_CLOSE_KEY = "RESULT_CLOSE_KEY";
    private static final String RESULT_CONFIRM_KEY = "RESULT_CONFIRM_KEY";
    private static final String CURRENT_STATE_SAVING_KEY = "CURRENT_STATE_SAVING_KEY";
    private static final String RESULT_MESSAGE_SAVING_KEY = "RESULT_MESSAGE_SAVING_KEY";
    private static final String RESULT_VALUE_SAVING_KEY = "RESULT_VALUE_SAVING_KEY";
    // Containers.
    private View confirmContainer;
    private View waitingContainer;
    private View resultContainer;
    private View confirmButton;
    private TextView messageView;
    // Data.
    public ProcessingListener listener;
    /**
     * state, resultMessage and resultValue are saved in onSaveInstanceState and restored in
     * onCreate. After changing state, updateView() must run for the containers to follow it.
     */
    public ProcessingState state = ProcessingState.START;
    public String resultMessage = "";
    public String resultValue = "";

    /**
     * Use this factory method to create a new instance of this fragment using the provided data
     *
     * @param dialogKey The key which identifies your object. It will be returned by
     * {@link ProcessingDialogFragment.ProcessingListener#startProcessing(Object, String)}.
     * @param processingIdentifier The key which identifies your processing task. It is passed to
     * the listener when the processing starts or stops.
     * @param title The dialog's title.
     * @param confirmationMessage The message to display when the user has to confirm the long
     * process operation.
     * @param confirmationPositive The positive text, start processing message, to show in the
     * confirmation button.
     * @param confirmationNegative The negative text, cancel processing message, to show in t the
     * confirmation button.
     * @param waitingMessage The message to display during the processing of the long task.
     * @param resultClose The message to display in the result dialog's dismiss button.
     * @param resultConfirm The message to display in the result dialog's confirm button.
     *
     * @return  A new instance of this fragment.
     */
    public static ProcessingDialogFragment newInstance(
        final Serializable dialogKey, final String processingIdentifier,
        final String title,
        final String confirmationMessage, final String confirmationPositive,
        final String confirmationNegative,
        final String waitingMessage,
        final String resultClose, final String resultConfirm
    ) {
        // Create and finish this Fragment setup.
        final ProcessingDialogFragment fragment = new ProcessingDialogFragment();
        // No PositiveTextKey is set, so the base class passes no button texts to the builder.
        // Every button here comes from the dialog_processing layout.
        final Bundle args = new Bundle();

        // Dialog's identifier.
        args.putSerializable("DialogKey", dialogKey);

        // Title.
        args.putString("TitleKey", title);

        // Confirmation.
        args.putString(ConfirmationMessageKey, confirmationMessage);
        args.putString(ConfirmationPositiveKey, confirmationPositive);
        args.putString(ConfirmationNegativeKey, confirmationNegative);

        // Waiting.
        args.putString(WaitingMessageKey, waitingMessage);

        // Result.
        args.putString(RESULT_CLOSE_KEY, resultClose);
        args.putString(RESULT_CONFIRM_KEY, resultConfirm);

        // Processing identifier.
        args.putString(ProcessingIdentifierKey, processingIdentifier);

        // Link data to Fragment.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value falls back to its initial value (START, or an empty string) when the saved
        // bundle lacks it.
        state = savedInstanceState != null && savedInstanceState.containsKey(CURRENT_STATE_SAVING_KEY) ?
            ((ProcessingState) savedInstanceState.getSerializable(CURRENT_STATE_SAVING_KEY)) :
            ProcessingState.START;
        resultMessage = savedInstanceState != null && savedInstanceState.containsKey(RESULT_MESSAGE_SAVING_KEY) ?
            savedInstanceState.getString(RESULT_MESSAGE_SAVING_KEY) : "";
        resultValue = savedInstanceState != null && savedInstanceState.containsKey(RESULT_VALUE_SAVING_KEY) ?
            savedInstanceState.getString(RESULT_VALUE_SAVING_KEY) : "";
    }

    @Override
    protected final void configureBuilder(final AlertDialog.Builder builder) {
        //<editor-fold desc="Inflate layout and retrieve sub containing Views.">
        //<editor-fold desc="inflate view">
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_processing, null, false);
        final Bundle args = getArguments();
        //</editor-fold>

        //<editor-fold desc="Confirmation container.">
        //<editor-fold desc="confirmation container">
        confirmContainer = view.findViewById(R.id.dialog_processing_confirmation_container);
        //</editor-fold>
        //<editor-fold desc="messages">
        ((TextView) view.findViewById(R.id.dialog_processing_confirm_message)).setText(
            args.getString(ConfirmationMessageKey, null));
        final TextView negativeButton = (TextView) view.findViewById(R.id.dialog_processing_confirm_negative);
        negativeButton.setText(args.getString(ConfirmationNegativeKey, null));
        // Cancelling at confirmation only calls a(). The listener is not told.
        negativeButton.setOnClickListener(v -> dismiss());
        final TextView positiveButton = (TextView) view.findViewById(R.id.dialog_processing_confirm_positive);
        positiveButton.setText(args.getString(ConfirmationPositiveKey, null));
        // Without a listener nothing can be processed, so only a() runs. State is set to
        // PROCESSING before startProcessing is called. If the listener sets state itself before
        // returning, the following updateView shows that state instead.
        positiveButton.setOnClickListener(v -> {
            if (listener != null) {
                state = ProcessingState.PROCESSING;
                listener.startProcessing(getDialogData(), getArguments().getString(ProcessingIdentifierKey));
                updateView();
            } else {
                // Dismiss this dialog.
                dismiss();
            }
        });
        //</editor-fold>
        //</editor-fold>

        //<editor-fold desc="Waiting container.">
        //<editor-fold desc="waiting container">
        waitingContainer = view.findViewById(R.id.dialog_processing_waiting_container);
        //</editor-fold>
        //<editor-fold desc="message">
        ((TextView) view.findViewById(R.id.dialog_processing_waiting_message)).setText(args.getString(WaitingMessageKey, null));
        //</editor-fold>
        //</editor-fold>

        //<editor-fold desc="Result container.">
        //<editor-fold desc="result container">
        resultContainer = view.findViewById(R.id.dialog_processing_result_container);
        //</editor-fold>
        //<editor-fold desc="buttons">
        confirmButton = view.findViewById(R.id.dialog_processing_result_button_confirm);
        messageView = (TextView) view.findViewById(R.id.dialog_processing_result_message);
        // confirmButton is kept as a field so updateView can hide it for ERROR and show it again
        // for RESULTS.
        final TextView dialogProcessingResultConfirm = (TextView) confirmButton;
        dialogProcessingResultConfirm.setText(args.getString(RESULT_CONFIRM_KEY, null));
        dialogProcessingResultConfirm.setOnClickListener(v -> {
            // dismissResult is skipped in ERROR, the state in which updateView hides this button.
            if (state != ProcessingState.ERROR) {
                listener.dismissResult(getDialogData());
            }

            // Dismiss this dialog.
            dismiss();
        });
        final TextView dialogProcessingResultDismiss = (TextView) view.findViewById(R.id.dialog_processing_result_button_dismiss);
        dialogProcessingResultDismiss.setText(args.getString(RESULT_CLOSE_KEY, null));
        // The dismiss button closes the dialog without calling the listener.
        dialogProcessingResultDismiss.setOnClickListener(v -> dismiss());
        //</editor-fold>
        //</editor-fold>
        //</editor-fold>

        // Finally, link data.
        builder.setView(view);
    }

    /**
     * Clear listeners on this instance.
     */
    @Override
    public final void clearListeners() {
        super.clearListeners();
        listener = null;
    }

    /**
     * Use this method to force update view
     */
    final void updateView() {
        // Every branch sets all three containers, so the view matches state whatever was shown
        // before. setCancelable(false) is called only while PROCESSING.
        switch (state) {
            case START: {
                // First time!
                setCancelable(true);
                final ViewAnimations.AnimationBuilder showConfirm = ViewAnimations.AnimationBuilder
                    .of(confirmContainer, ViewAnimations.AnimationType.FADE_IN);
                // START uses zero-length animations, so the initial layout appears without a
                // visible fade.
                showConfirm.duration = 0L;
                showConfirm.start();
                final ViewAnimations.AnimationBuilder hideWaiting = ViewAnimations.AnimationBuilder
                    .of(waitingContainer, ViewAnimations.AnimationType.FADE_OUT);
                hideWaiting.invisible = true;
                hideWaiting.duration = 0L;
                hideWaiting.start();
                final ViewAnimations.AnimationBuilder hideResult = ViewAnimations.AnimationBuilder
                    .of(resultContainer, ViewAnimations.AnimationType.FADE_OUT);
                hideResult.invisible = true;
                hideResult.duration = 0L;
                hideResult.start();
                break;
            }

            case PROCESSING: {
                setCancelable(false);
                final ViewAnimations.AnimationBuilder hideConfirm = ViewAnimations.AnimationBuilder
                    .of(confirmContainer, ViewAnimations.AnimationType.FADE_OUT);
                hideConfirm.invisible = true;
                hideConfirm.start();
                ViewAnimations.AnimationBuilder
                    .of(waitingContainer, ViewAnimations.AnimationType.FADE_IN)
                    .start();
                final ViewAnimations.AnimationBuilder hideResult = ViewAnimations.AnimationBuilder
                    .of(resultContainer, ViewAnimations.AnimationType.FADE_OUT);
                hideResult.invisible = true;
                hideResult.start();
                break;
            }

            case ERROR: {
                setCancelable(true);
                messageView.setText(resultMessage);
                // Errors are shown in red, and RESULTS uses the primary text color. Both branches
                // set the color because the same message view serves both states.
                messageView.setTextColor(TextUtils2.getColor(getContext(), R.color.red_400));
                final ViewAnimations.AnimationBuilder hideConfirm = ViewAnimations.AnimationBuilder
                    .of(confirmContainer, ViewAnimations.AnimationType.FADE_OUT);
                hideConfirm.invisible = true;
                hideConfirm.start();
                final ViewAnimations.AnimationBuilder hideWaiting = ViewAnimations.AnimationBuilder
                    .of(waitingContainer, ViewAnimations.AnimationType.FADE_OUT);
                hideWaiting.invisible = true;
                hideWaiting.start();
                // Only the dismiss button remains for an error. RESULTS sets the confirm button
                // visible again in case an earlier error hid it.
                confirmButton.setVisibility(View.GONE);
                ViewAnimations.AnimationBuilder
                    .of(resultContainer, ViewAnimations.AnimationType.FADE_IN)
                    .start();
                break;
            }

            case RESULTS: {
                setCancelable(true);
                messageView.setText(resultMessage);
                messageView.setTextColor(TextUtils2.getColor(getContext(), R.color.primaryTextColor));
                final ViewAnimations.AnimationBuilder hideConfirm = ViewAnimations.AnimationBuilder
                    .of(confirmContainer, ViewAnimations.AnimationType.FADE_OUT);
                hideConfirm.invisible = true;
                hideConfirm.start();
                final ViewAnimations.AnimationBuilder hideWaiting = ViewAnimations.AnimationBuilder
                    .of(waitingContainer, ViewAnimations.AnimationType.FADE_OUT);
                hideWaiting.invisible = true;
                hideWaiting.start();
                confirmButton.setVisibility(View.VISIBLE);
                ViewAnimations.AnimationBuilder
                    .of(resultContainer, ViewAnimations.AnimationType.FADE_IN)
                    .start();
                break;
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The containers are rebuilt from state each time the dialog starts, including after it is
        // recreated from saved state.
        updateView();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // A running task is stopped when the dialog pauses, and state returns to START, so the
        // user has to confirm again.
        if (state == ProcessingState.PROCESSING) {
            // Stop the current task and go back to the start state.
            listener.stopProcessing(getDialogData(), getArguments().getString(ProcessingIdentifierKey));
            state = ProcessingState.START;
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate. state is stored as a Serializable enum value.
        outState.putSerializable(CURRENT_STATE_SAVING_KEY, state);
        outState.putString(RESULT_MESSAGE_SAVING_KEY, resultMessage);
        outState.putString(RESULT_VALUE_SAVING_KEY, resultValue);
    }

    /**
     * Current dialog state.
     * - ERROR: Displays the error message in red. Hides confirmation, waiting containers and
     * the result confirm button, and shows the result container instead.
     * - PROCESSING: Set once the long process task is started, while waiting for its return. Shows
     * waiting and hide confirmation, result containers instead.
     * - RESULTS: Displays the result message. Hides confirmation, waiting containers and shows
     * the result container with its confirm button instead.
     * - START: Initial state. Shows confirmation and hide waiting, result containers instead.
     */
    public enum ProcessingState {
        ERROR, PROCESSING, RESULTS, START
    }

    /**
     * <p>Listener used to communicate with subscribers asynchronously.</p>
     * <p>This interface must be implemented in order to handle processing tasks.</p>
     */
    public interface ProcessingListener {
        /**
         * Dismiss results for the specified data.
         *
         * @param data                  Data object which uniquely identifies the processing.
         */
        void dismissResult(Object data);

        /**
         * Start processing for the specified data.
         *
         * @param data                  Data object which uniquely identifies the processing.
         * @param processingIdentifier  Identifier of the processing task.
         */
        void startProcessing(Object data, String processingIdentifier);

        /**
         * Stop processing for the specified data.
         *
         * @param data                  Data object which uniquely identifies the processing.
         * @param processingIdentifier  Identifier of the processing task.
         */
        void stopProcessing(Object data, String processingIdentifier);
    }
}
