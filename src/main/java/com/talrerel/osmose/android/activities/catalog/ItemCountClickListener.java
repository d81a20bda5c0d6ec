/*
 * Click listener bound to one door count from the item-count grid. A click stores that count as
 * ITEM_COUNT in the controller's parametric state and copies it into the fragment's static
 * selectedCount. It then calls updateSelection so that only the matching button stays activated.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.view.View;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.catalog.display.ParametricState;

final class ItemCountClickListener implements View.OnClickListener {

    private final ParametricItemCountFragment fragment;
    private final int itemCount;

    private ItemCountClickListener(
            final ParametricItemCountFragment fragment, final int itemCount) {
        this.fragment = fragment;
        this.itemCount = itemCount;
    }

    public static View.OnClickListener create(final ParametricItemCountFragment fragment, final int itemCount) {
        return new ItemCountClickListener(fragment, itemCount);
    }

    @Override
    public final void onClick(View v) {
        fragment.catalogController.getParametricState().getState().setCount(
                ParametricState.ParametricValues.CountKey.ITEM_COUNT,
                Optional.of(this.itemCount));
        // The static value is shared by every fragment instance and is the fallback that
        // updateSelection uses when the state has no count.
        ParametricItemCountFragment.selectedCount = this.itemCount;
        fragment.updateSelection();
    }
}
