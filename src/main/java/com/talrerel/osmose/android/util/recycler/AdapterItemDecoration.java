package com.talrerel.osmose.android.util.recycler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import eu.davidea.flexibleadapter.b.h;

import java.util.Set;

/**
 * An {@link RecyclerView.ItemDecoration} which decorates only the items of an {@link ItemAdapter}
 * that are not excluded.
 */
@SuppressWarnings("rawtypes")
public abstract class AdapterItemDecoration extends RecyclerView.ItemDecoration {

    /** Items whose {@code a()} value is in this set are not decorated. */
    final Set<Integer> excludedPositions = Sets.a();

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
        if (adapter.b()) {
            h flexibleItem = adapter.c().o(viewPosition);
            // Exclusion goes by the item's a() value, not by viewPosition. A null item is not
            // decorated.
            if (flexibleItem != null) return !excludedPositions.contains(flexibleItem.a());
        }
        return false;
    }

    @Override
    public void a(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.a(outRect, view, parent, state);
        // Refreshed on every pass, so an adapter swap is picked up. The cast throws
        // ClassCastException unless the adapter is an ItemAdapter or null.
        adapter = Optional.fromNullable((ItemAdapter) parent.getAdapter());
    }

    @Override
    public void a(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.a(c, parent, state);
        adapter = Optional.fromNullable((ItemAdapter) parent.getAdapter());
    }
}
