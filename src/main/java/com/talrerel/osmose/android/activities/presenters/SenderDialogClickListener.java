/*
 * Handles the buttons of the empty-cart question shown after a mail is sent. Keeping the cart only
 * clears the pending flags, while emptying it starts a cart deletion in the controller's tasks and
 * clears the flags at once.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;
import android.util.Log;

import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.storage.Repositories;

final class SenderDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Every button action acts on this controller's tasks and pending-mail flags.
     */
    private final SenderController target;

    private SenderDialogClickListener(SenderController senderController) {
        target = senderController;
    }

    public static DialogInterface.OnClickListener create(SenderController senderController) {
        return new SenderDialogClickListener(senderController);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            default:
                Log.i("SenderCartFragment", "Empty dialog button not handled.");
                break;
            /**
             * Keep cart contents
             */
            case DialogInterface.BUTTON_NEGATIVE:
                target.clearPendingMail();
                break;
            /**
             * Empty cart
             */
            case DialogInterface.BUTTON_POSITIVE:
                // The deletion is stored under REMOVE; when it completes, the cart filters are
                // refreshed on the main thread. The flags are cleared immediately, without waiting
                // for the deletion to finish.
                target.tasks.replace(SenderController.TaskType.REMOVE, Repositories.cart().deleteAll().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> target.activity.setFilters(new AppSettings.Section[]{AppSettings.Section.CART}), ErrorConsumer2.getInstance()));
                target.clearPendingMail();
                break;
        }
    }
}
