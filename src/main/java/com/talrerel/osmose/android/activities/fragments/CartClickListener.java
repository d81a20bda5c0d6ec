/*
 * Clears the filter on the cart fragment's presenter whenever its view is clicked. The fragment is
 * bound through create, the only way to get an instance, because the constructor is private.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

final class CartClickListener implements View.OnClickListener {

    private final CartFragment fragment;

    private CartClickListener(final CartFragment fragment) {
        this.fragment = fragment;
    }

    public final static View.OnClickListener create(final CartFragment fragment) {
        return new CartClickListener(fragment);
    }

    @Override
    public final void onClick(final View v) {
        fragment.cartController.clearFilter();
    }

}
