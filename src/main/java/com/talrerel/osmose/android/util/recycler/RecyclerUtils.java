/*
 * Sets up a RecyclerView through a builder-style object that holds the list, its adapter, a layout
 * manager, spacing decorations and optional listeners. A factory method creates the instance,
 * chained setters adjust span count, full-width view types and spacing, and build() applies
 * everything and attaches the adapter last. The empty view and the collapse listener are read only
 * inside build(), so they must be assigned before it runs. release() unregisters the listeners,
 * detaches the list from its parent and drops every reference.
 */
package com.talrerel.osmose.android.util.recycler;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Sets;
import com.talrerel.osmose.android.acovapro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Configures a {@link RecyclerView} with its adapter, layout manager, decorations and empty view.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class RecyclerUtils {

    private ItemAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private List<AdapterItemDecoration> extraItems = new ArrayList<>();
    // Starts with the header and footer layout ids, which the header-style items return from
    // getLayoutRes and which serve as their view types.
    private Set<Integer> fullSpanTypes =
        Sets.newHashSet(
            R.layout.utils_list_header,
            R.layout.utils_list_footer
        );
    public View emptyView;
    // Registered on the adapter in build() and removed again in release().
    public ItemAdapter.CollapseListener type;
    // Created in build() only when emptyView is set, and kept so that release() can unregister the
    // same instance.
    private ItemAdapter.ExpandListener dataObserver;

    public static RecyclerUtils createGrid(final RecyclerView rv, final ItemAdapter adapter) {
        // one span, vertical orientation
        final GridLayoutManager glm = new GridLayoutManager(rv.getContext(), 1, 1, false);

        // The layout manager is not attached here; build() attaches it.
        final RecyclerUtils state = new RecyclerUtils();
        state.recyclerView = rv;
        state.adapter = adapter;
        state.layoutManager = glm;

        return state;
    }

    public static RecyclerUtils createLinear(final RecyclerView rv, final ItemAdapter adapter) {
        // vertical orientation
        final LinearLayoutManager llm = new LinearLayoutManager(rv.getContext(), 1, false);
        return createWithLayoutManager(llm, rv, adapter);
    }

    public static RecyclerUtils createWithLayoutManager(final LinearLayoutManager llm, final RecyclerView rv, final ItemAdapter adapter) {
        final RecyclerUtils state = new RecyclerUtils();
        state.recyclerView = rv;
        state.adapter = adapter;
        state.layoutManager = llm;
        state.recyclerView.setLayoutManager(state.layoutManager);
        return state;
    }

    // On a linear layout manager the cast fails, so this only logs and returns. It must run before
    // build(), because build() checks the span count only once.
    public final RecyclerUtils setSpanCount(final int spanCount) {
        try {
            final GridLayoutManager glm = (GridLayoutManager) this.layoutManager;
            glm.setSpanCount(spanCount);
        } catch (final ClassCastException e) {
            Log.e("RecyclerUtils", "Cannot set span count on this layout manager");
        }
        return this;
    }

    public final RecyclerUtils addFullSpanTypes(final int... viewTypes) {
        for (final int viewType : viewTypes) {
            this.fullSpanTypes.add(viewType);
        }
        return this;
    }

    public final RecyclerUtils addLayoutItem(final int bottomPadding) {
        this.extraItems.add(new SpacingDecoration(bottomPadding));
        return this;
    }

    public final void build() {
        // The lookup is installed only when there is more than one span. For example, with 3 spans
        // a header item spans 3 columns and any other item spans 1.
        if ((this.layoutManager instanceof GridLayoutManager)
            && (((GridLayoutManager) this.layoutManager).getSpanCount() > 1)) {
            final GridLayoutManager drLayout = (GridLayoutManager) this.layoutManager;
            drLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public final int getSpanSize(final int pos) {
                    if ((adapter == null)
                        || (layoutManager == null)) {
                        return 1;
                    } else {
                        final int type = adapter.getItemViewType(pos);
                        return fullSpanTypes.contains(type) ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
                    }
                }
            });
        }

        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setFocusableInTouchMode(true);
        this.recyclerView.setItemAnimator(new RecyclerUtils.NoAnimator());
        for (final AdapterItemDecoration extraItem : this.extraItems) {
            final Set<Integer> fullSpanTypes = this.fullSpanTypes;
            // Every decoration gets the full-span view types as its excludedPositions.
            extraItem.excludedPositions.addAll(fullSpanTypes);
            this.recyclerView.addItemDecoration(extraItem);
        }

        // The views are copied into locals so the listener keeps them even after release() sets
        // the fields to null.
        final View emptyLocal = this.emptyView;
        final View recyclerLocal = this.recyclerView;
        if (this.emptyView != null) {
            this.dataObserver = new ItemAdapter.ExpandListener() {

                @Override
                public void onExpandChanged(final boolean hasExpandedItems) {
                    // When true is reported, the empty view is shown and the list becomes
                    // invisible; false reverses both.
                    emptyLocal.setVisibility(hasExpandedItems ? View.VISIBLE : View.GONE);
                    recyclerLocal.setVisibility(hasExpandedItems ? View.INVISIBLE : View.VISIBLE);
                }
            };
            this.adapter.addExpandListener(dataObserver);
        }

        if (this.type != null) {
            this.adapter.collapseListeners.add(this.type);
            // A collapsed adapter triggers onCollapsed at once, so the listener starts from the
            // current state.
            if (!this.adapter.isExpanded()) {
                this.type.onCollapsed();
            }
        }

        // The adapter is set last, after its listeners are registered.
        this.recyclerView.setAdapter(this.adapter);
    }

    public final void release() {
        this.adapter.expandListeners.remove(this.dataObserver);
        this.dataObserver = null;

        this.adapter.collapseListeners.remove(this.type);
        this.type = null;

        if (this.recyclerView != null) {
            try {
                // A NullPointerException during detaching is swallowed so the references below are
                // still cleared.
                this.adapter.onDetachedFromRecyclerView(this.recyclerView);
                final ViewGroup parent = (ViewGroup) this.recyclerView.getParent();
                if (parent != null) {
                    parent.removeView(this.recyclerView);
                }
            } catch (final NullPointerException ignored) {
            }
        }

        // Once these are null, including extraItems, build() cannot run again on this instance.
        this.fullSpanTypes = null;
        this.recyclerView = null;
        this.adapter = null;
        this.layoutManager = null;
        this.extraItems.clear();
        this.extraItems = null;
        this.emptyView = null;
    }

    private static final class NoAnimator extends DefaultItemAnimator {

        private NoAnimator() {
            // Turning off change animations makes updated items rebind in place without a
            // cross-fade.
            this.setSupportsChangeAnimations(false);
        }
    }

}
