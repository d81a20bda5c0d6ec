/*
 * A single shared click handler for the cancel button of a cancelable waiting dialog. It holds no
 * state, so one instance serves all of them, and each click tells the pricing service that
 * processing was stopped.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

final class WaitingCancelClickListener implements View.OnClickListener {

    private final static WaitingCancelClickListener INSTANCE = new WaitingCancelClickListener();

    private WaitingCancelClickListener() {
    }

    public static View.OnClickListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void onClick(View view) {
        // Stop the current processing.
        AppController.getPricingService().onAction(ActionListener.UiAction.PROCESSING_STOPPED);
    }

}
