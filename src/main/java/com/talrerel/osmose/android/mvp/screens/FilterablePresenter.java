package com.talrerel.osmose.android.mvp.screens;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.cart.process.rows.SortableRow;
import com.talrerel.osmose.android.listeners.PartListener;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

/**
 * Represents a presenter that can be searched.
 */
public interface FilterablePresenter extends ActivityScreen, PartListener {
    /**
     * @param opening Interaction mode.
     */
    void onAction(BaseFragment.OpeningMode opening);

    /**
     * Adds an item.
     *
     * @param item An item.
     */
    void addItem(Object item);

    /**
     * Removes an item.
     *
     * @param item An item.
     */
    void removeItem(Object item);

    /** @return a {@link List} of {@link SortableRow} instances. */
    List<SortableRow> getItems();

    /**
     * Redraws the rows after items are added or removed.
     */
    void refresh();

    /** @return a {@link Pair} of optional strings describing the search. */
    Pair<Optional<String>, Optional<String>> getSearchState();

    /**
     * A separate entry point from clearFilter. Callers choose which one applies.
     */
    void onClear();

    void clearFilter();
}
