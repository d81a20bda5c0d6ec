/*
 * Walks a cart send process through a fixed sequence of steps chosen by sender style. start picks
 * one of four step arrays, sets the index to zero, stores both scroll callbacks and returns the
 * first step. advance then moves forward and returns END once the array runs out. start must be
 * called before advance, because steps stays null until then and advance reads its length. The
 * five key strings are built once in the constructor by putting each fixed suffix after the
 * destination's string form.
 */
package com.talrerel.osmose.android.cart.process;

import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.util.SenderStyles;
import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

public final class CartProcessManager {

    /**
     * Two-step sequence: start returns CONNECTOR, the first advance returns CONNECTOR_RESULT_URL
     * and the second returns END.
     */
    private final static CartProcessStep[] connectorSteps = new CartProcessStep[]{CartProcessStep.CONNECTOR, CartProcessStep
            .CONNECTOR_RESULT_URL};
    private final static CartProcessStep[] emailSteps = new CartProcessStep[]{CartProcessStep.CLIENT_EMAIL_POPUP, CartProcessStep
            .SEND_MAIL_TO_CLIENT};
    private final static CartProcessStep[] storeSteps = new CartProcessStep[]{CartProcessStep.PHONE_AND_STORE_POPUP, CartProcessStep
            .SEND_MAIL_TO_STORE};
    /**
     * Single-step sequence, so the first advance after start already returns END.
     */
    private final static CartProcessStep[] webViewSteps = new CartProcessStep[]{CartProcessStep.SEND_TO_WEBVIEW};

    /**
     * One of the four shared static arrays, assigned by start and never modified here.
     */
    private CartProcessStep[] steps;

    /**
     * Position of the current step in steps; start sets it to 0, and advance sets it back to 0
     * when it returns END.
     */
    public int stepIndex;

    public final String stepKey;
    public final String emailKey;
    public final String formResultKey;
    public final String quoteIdentifiedKey;
    public final String cartEmptyingKey;

    public String quoteId;
    public boolean finished;

    public SenderFormResult formResult;

    public String errorMessage;

    public ScrollCallback source;
    public ScrollCallback target;

    public CartProcessManager(final ActivityScreen.ScreenDestination destination) {
        // Each key is the destination's string form followed by its own suffix, so the keys for
        // one destination differ from each other, and destinations with different string forms get
        // different keys.
        stepKey = destination + "CartProcessManagerStep";
        cartEmptyingKey = destination + "CartProcessManagerCartEmptying";
        emailKey = destination + "CartProcessManagerEmail";
        formResultKey = destination + "CartProcessManagerFormResult";
        quoteIdentifiedKey = destination + "CartProcessManagerQuoteIdentified";
    }

    /**
     * begins the process
     *
     * @param style  style selecting the steps of this process
     * @param source scroll source kept for later
     * @param target scroll target kept for later
     * @return first step in this process
     */
    public CartProcessStep start(final SenderStyles.SenderStyle style, final ScrollCallback source, final ScrollCallback target) {
        // Any style outside the four listed cases reaches the default branch and throws; a null
        // style throws NullPointerException at the switch itself.
        switch (style) {
            case CONNECTOR:
                steps = connectorSteps;
                break;
            case MAIL:
                steps = emailSteps;
                break;
            case STORE_FORM:
                steps = storeSteps;
                break;
            case WEBVIEW_FORM:
                steps = webViewSteps;
                break;
            default:
                throw new IllegalArgumentException("Unsuported sender version : " + style.name());
        }
        // Resetting here means calling start again in the middle of a process begins again at the
        // first step of the newly chosen sequence.
        stepIndex = 0;
        this.source = source;
        this.target = target;
        return steps[stepIndex];
    }

    /**
     * go to the next process step
     *
     * @return a process step
     */
    public CartProcessStep advance() {
        // Trace with the mail sequence: start leaves index 0; advance makes it 1 and returns
        // SEND_MAIL_TO_CLIENT; the next advance makes it 2, which is not below length 2, so it
        // resets to 0 and returns END. A further advance would return index 1 again.
        ++stepIndex;
        if (steps.length > stepIndex) {
            return steps[stepIndex];
        }

        stepIndex = 0;
        return CartProcessStep.END;
    }


    /**
     * END sits in none of the step arrays; only advance returns it.
     */
    public enum CartProcessStep {
        CLIENT_EMAIL_POPUP
        , CONNECTOR
        , CONNECTOR_RESULT_URL
        , END
        , PASSWORD_POPUP
        , PHONE_AND_STORE_POPUP
        , SEND_MAIL_TO_CLIENT
        , SEND_MAIL_TO_STORE
        , SEND_TO_WEBVIEW
    }
}
