/*
 * Static helpers that hide the catalog list, record its first visible row in a
 * CatalogDisplayState, and later scroll back to that row once and fade the list in. Saving and
 * restoring happen only while the presenter is attached.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.views.ViewPresenter;

final class CatalogScrollHelper
{
    /**
     * Hides the list at once with an instant FADE_OUT; restoreScrollPosition is what fades it back
     * in.
     */
    static void scrollToTop (RecyclerView catalogRecyclerView) {
        final ViewAnimations.AnimationBuilder animation =
                ViewAnimations.AnimationBuilder.of(catalogRecyclerView, ViewAnimations.AnimationType.FADE_OUT);
        animation.mode = ViewAnimations.AnimationMode.INSTANT;
        animation.start();
    }

    static void saveFirstVisiblePosition (
            CatalogDisplayState displayState, ViewPresenter presenter, RecyclerView catalogRecyclerView
    ) {
        if (presenter.attached && displayState != null) {
            // The layout manager must be a LinearLayoutManager, or this cast fails.
            displayState.position = Optional.of(((LinearLayoutManager) catalogRecyclerView.getLayoutManager()).findFirstVisibleItemPosition());
        }
    }

    static void restoreScrollPosition (
            CatalogDisplayState displayState,
            ItemAdapter itemAdapter,
            ViewPresenter presenter,
            RecyclerView catalogRecyclerView
    ) {
        if (presenter.attached) {
            final Optional<Integer> position;
            if (displayState != null) {
                position = displayState.position;
                // The saved position is cleared as it is read, so it is applied only once.
                displayState.position = Optional.absent();
            } else {
                position = Optional.absent();
            }
            // A position past the end is skipped, e.g. position 12 with 10 items.
            if (position.isPresent() && position.get() < itemAdapter.items.size()) {
                ViewAnimations.scrollToPosition(presenter, catalogRecyclerView, position.get(), false, null);
            }
            final ViewAnimations.AnimationBuilder animation =
                    ViewAnimations.AnimationBuilder.of(catalogRecyclerView, ViewAnimations.AnimationType.FADE_IN);
            // The fade-in runs after 100 ms whether or not a scroll happened.
            animation.delay = 100L;
            animation.start();
        }
    }
}
