/*
 * Runs the confirmation of the empty-cart dialog. On the positive button it calls deleteAll on the
 * cart repository and observes completion on the Android main thread. It then refreshes the
 * fragment, or reports the error. Any other button only logs.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;
import android.util.Log;

import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.storage.Repositories;

final class CartDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Fragment whose taskRunner holds the deletion and whose refresh reloads the rows afterwards.
     */
    private final ThemeLoader cart;

    private CartDialogClickListener(ThemeLoader fragment) {
        super();
        this.cart = fragment;
    }

    public static DialogInterface.OnClickListener
    create(ThemeLoader fragment) {
        return new CartDialogClickListener(fragment);
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The subscription is stored in the fragment's taskRunner under the REMOVE key, so
                // onStop's disposeAll can cancel it.
                cart.taskRunner.replace(
                    ThemeLoader.CartTask.REMOVE,
                    Repositories
                        .cart()
                        .deleteAll()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> cart.refresh(),
                                error -> ReportBuilder.error(error)
                        )
                );
                break;
            // Negative and neutral buttons land here and change nothing.
            default:
                Log.i("TalrerelCartFragment", "Empty dialog button not handled.");
                break;
        }
    }
}
