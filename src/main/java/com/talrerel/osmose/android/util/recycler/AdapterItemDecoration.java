package com.talrerel.osmose.android.util.recycler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.Set;

/**
 * An {@link RecyclerView.ItemDecoration} which decorates only the items of an {@link ItemAdapter}
 * that are not excluded.
 */
@SuppressWarnings("rawtypes")
public abstract class AdapterItemDecoration extends RecyclerView.ItemDecoration {

    /** Items whose {@code getLayoutRes()} value is in this set are not decorated. */
    final Set<Integer> excludedPositions = Sets.newHashSet();

    /** The adapter of the last decorated {@link RecyclerView}. */
    private Optional<ItemAdapter> adapter = Optional.absent();

    /**
     * Should panel the view located at {@code position}.
     *
     *
     * @param viewPosition the flexiblePosition of the item in the {@link RecyclerView}.
     * @return true if the item should be paneled, false otherwise.
     */
    protected final boolean shouldDecorate(int viewPosition) {
        // adapter is only set by the two callbacks below, so nothing is decorated before one of
        // them has run.
        if (adapter.isPresent()) {
            IFlexible flexibleItem = adapter.get().getItem(viewPosition);
            // Exclusion goes by the item's getLayoutRes() value, not by viewPosition. A null item is not
            // decorated.
            if (flexibleItem != null) return !excludedPositions.contains(flexibleItem.getLayoutRes());
        }
        return false;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Refreshed on every pass, so an adapter swap is picked up. The cast throws
        // ClassCastException unless the adapter is an ItemAdapter or null.
        adapter = Optional.fromNullable((ItemAdapter) parent.getAdapter());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        adapter = Optional.fromNullable((ItemAdapter) parent.getAdapter());
    }
}
