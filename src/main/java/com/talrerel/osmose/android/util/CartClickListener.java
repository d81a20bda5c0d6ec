/*
 * A click listener that opens the cart: forActivity wraps one activity, and every click starts the
 * intent CartActivity.createIntent builds from that same activity.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;
import android.view.View;

import com.talrerel.osmose.android.activities.CartActivity;

final class CartClickListener implements View.OnClickListener {
    public static View.OnClickListener forActivity(final Activity activity) {
        return new CartClickListener(activity);
    }

    @Override

    public final void onClick(final View view) {
        activity.startActivity(CartActivity.createIntent(activity));
    }

    private CartClickListener(final Activity activity) {
        this.activity = activity;
    }

    private final Activity activity;
}
