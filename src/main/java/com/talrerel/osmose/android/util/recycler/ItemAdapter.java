package com.talrerel.osmose.android.util.recycler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem.ItemType;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility class with small improvements of the {@link FlexibleAdapter}.
 *
 * Ensures header linking between the adapter's items.
 */
public abstract class ItemAdapter<I extends TypedItem>
        extends FlexibleAdapter<I>
        implements FlexibleAdapter.OnUpdateListener, FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {
    /**
     * Bound to the main looper, so updates posted through updateItems run on the UI thread
     * whichever thread calls it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Used to track the adapter state : {@code EXPANDED} or {@code COLLAPSED}.
     *
     * The expand listeners are notified when it changes.
     */
    private int expandState = ExpandState.EXPANDED;

    /** List of items displayed by the adapter. */
    public List<I> items = Lists.newArrayList();

    /** Set of selected flexiblePositions. */
    private final Set<Integer> selectedPositions = Sets.newHashSet();

    public interface ExpandListener { void onExpandChanged(boolean isExpanded); }
    final Set<ExpandListener> expandListeners = new HashSet<>();

    public interface CollapseListener { void onCollapsed(); } // Called on each update while not expanded.
    final Set<CollapseListener> collapseListeners = new HashSet<>();

    /** Sorts the items when the adapter is updated. */
    public Optional<Comparator<TypedItem>> comparator = Optional.absent();

    /** The context from which items can be retrieved. */
    private WeakReference<Activity> activityRef;
    /**
     * Each public constructor sets only one of the two references. getContext and requestManager
     * check the fragment before the activity.
     */
    private WeakReference<Fragment> fragmentRef;

    /**
     * Private so that every instance is bound through a public constructor, which runs this first
     * and then sets its own reference.
     */
    private ItemAdapter() {
        super(Lists.newArrayList());
        addListener(this);
        setDisplayHeadersAtStartUp(true);
    }

    /**
     * Instantiate an {@code ItemAdapter} bound to an activity.
     */
    public ItemAdapter(Activity activity) {
        this();
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Instantiate an {@code ItemAdapter} bound to a fragment.
     */
    public ItemAdapter(Fragment fragment) {
        this();
        this.fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Returns the context of the bound fragment, or else of the bound activity.
     */
    public final Context getContext() {
        // Throws IllegalStateException when neither reference is set or both referents have been
        // collected.
        final Context context;
        if (fragmentRef != null && fragmentRef.get() != null)
            context = fragmentRef.get().getContext();
        else if (activityRef != null && activityRef.get() != null)
            context = activityRef.get();
        else
            throw new IllegalStateException("Adapter not attached to context");

        return context;
    }

    /**
     * Returns a request manager bound to the fragment or activity while it is active, else to the given context.
     */
    public final RequestManager requestManager(Context context) {
        // Uses the fragment only while it is resumed and the activity only while it is not
        // finishing; otherwise it falls back to the given context.
        return fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().isResumed()
            ? Glide.with(fragmentRef.get())
            : activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()
                ? Glide.with(activityRef.get())
                : Glide.with(context);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        try {
            // Calls the super version on purpose. The override of a(AdapterDataObserver) below
            // only stores into extraObservers, so this is how dataObserver stays outside that set.
            super.registerAdapterDataObserver(dataObserver);
        } catch (IllegalStateException ise) {
            /* Ignore: the observer may already be registered. */
        }
    }
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Drops every pending message on mainHandler, so updateItems calls that have not run yet
        // are discarded on detach.
        mainHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        recyclerView.stopScroll();
        try {
            super.unregisterAdapterDataObserver(dataObserver);
        } catch (IllegalStateException ise) {
            /* Ignore: the observer may not be registered. */
        }
        // The set is cleared but kept; a later registerAdapterDataObserver(observer) reuses it.
        if (extraObservers != null) extraObservers.clear();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Adds an expand listener and notifies it at once.
     */
    public final void addExpandListener(ExpandListener listener) {
        // The set keeps one entry per listener, but adding a listener again still notifies it
        // again.
        expandListeners.add(listener);
        listener.onExpandChanged(isExpanded());
    }

    /**
     * Whether the adapter is in the {@code EXPANDED} state.
     */
    public final boolean isExpanded() {
        return expandState == ExpandState.EXPANDED;
    }

    /**
     * Created lazily on the first registerAdapterDataObserver(observer) call and null until then.
     */
    private Set<RecyclerView.AdapterDataObserver> extraObservers;
    /**
     * Keeps the observer in {@link #extraObservers}; {@link #dataObserver} forwards the changes to it.
     */
    @Override
    public final void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        if (extraObservers == null) extraObservers = Sets.newHashSet();
        extraObservers.add(observer);
    }

    @Override public final void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Removing an observer when none was ever registered does nothing.
        if (extraObservers != null) extraObservers.remove(observer);
    }

    /**
     * Forwards the data changes to {@link #extraObservers}.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public final void onChanged() {
            super.onChanged();
            for (RecyclerView.AdapterDataObserver observer : extraObservers) {
                observer.onChanged();
            }
        }

        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount) {
            for (RecyclerView.AdapterDataObserver observer : extraObservers) {
                observer.onItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            // Delegates to the two-argument a first and then forwards the payload, so each extra
            // observer receives both calls.
            onItemRangeChanged(positionStart, itemCount);
            for (RecyclerView.AdapterDataObserver observer : extraObservers) {
                observer.onItemRangeChanged(positionStart, itemCount, payload);
            }
        }

        @Override
        public final void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            for (RecyclerView.AdapterDataObserver observer : extraObservers) {
                observer.onItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            for (RecyclerView.AdapterDataObserver observer : extraObservers) {
                observer.onItemRangeRemoved(positionStart, itemCount);
            }
        }

        @Override
        public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            for (RecyclerView.AdapterDataObserver observer : extraObservers) {
                observer.onItemRangeMoved(fromPosition, toPosition, itemCount);
            }
        }
    };

    /**
     * The values of {@link #expandState}.
     */
    private static final class ExpandState {
        /**
         * The two values must stay distinct. expandState starts as EXPANDED.
         */
        public static final int EXPANDED = 1;
        public static final int COLLAPSED = 2;

        protected ExpandState() {}
    }

    /**
     * Add a position to the set of selected flexiblePositions.
     */
    public final void selectPosition(int flexiblePosition) {
        // Wraps the position in a one-element list, so a single selection is always notified item
        // by item.
        this.selectPositions(Lists.newArrayList(new Integer[]{flexiblePosition}));
    }

    /**
     * Add positions to the set of selected flexiblePositions.
     */
    private void selectPositions(List<Integer> positions) {
        if (positions == null || positions.isEmpty()) return;
        this.selectedPositions.addAll(positions);

        // More than five positions are sent as one range, from the smallest to the largest, gaps
        // included. For example, 2, 9, 4, 7, 3, 8 give a range starting at 2 of 9 − 2 + 1 = 8
        // items. Sorting reorders the caller's list.
        if (positions.size() > 5) {
            Collections.sort(positions);
            notifyItemRangeChanged(positions.get(0),
                    Math.max(1, positions.get(positions.size() - 1) - positions.get(0) + 1));
        } else {
            // Five or fewer positions are notified one by one.
            for (Integer position : positions) {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Select all flexiblePositions.
     */
    public final void selectAll() {
        // Positions run from 0 to n − 1. When n is 0, selectPositions returns at once.
        int n = getItemCount();
        final List<Integer> allPositions = Lists.newArrayListWithCapacity(n);
        for (int i = 0; i < n; i++) {
            allPositions.add(i);
        }
        selectPositions(allPositions);
    }

    /**
     * Remove a flexiblePosition from the set of selected positions.
     * @return true if the flexiblePosition was removed, false if it wasn't selected
     */
    public final boolean deselectPosition(int flexiblePosition) {
        // Only the set changes; no change is notified here.
        return selectedPositions.remove(flexiblePosition);
    }

    /**
     * Update the adapter items.
     *
     * The update is posted to the main thread. The items are sorted with {@link #comparator} if present,
     * else by their natural ordering, and the headers of the current items are linked to the new headers.
     */
    public void updateItems(List<I> newItems) { mainHandler.post(AdapterUpdater.of(this, newItems)); }

    /** @return the number of rows shown. */
    public final int size() { return getItemCount(); }

    /** @return whether no row is shown. */
    public final boolean isEmpty() { return size() == 0; }

    /** Rebinds count rows from start. */
    public final void updateRange(int start, int count) { notifyItemRangeChanged(start, count); }

    /**
     * Return a copy of the items. Headers can be excluded.
     * @param includeHeaders whether or whether not to include headers
     * @return the items
     */
    @SuppressWarnings("unchecked")
    public final List<I> getItems(boolean includeHeaders) {
        // Works on a copy, so removing entries never alters items.
        final List<I> filtered = Lists.newArrayList(items);
        if (!includeHeaders) {
            Iterator<I> iterator = filtered.iterator();
            while (iterator.hasNext()) {
                I item = iterator.next();
                // When headers are excluded, only items of type OTHER are kept.
                if (item.getType() != ItemType.OTHER) iterator.remove();
            }
        }
        return filtered;
    }

    /**
     * Update the expand state from the given count and the first items, and notify the listeners.
     */
    @Override
    public final void onUpdateEmptyView(int position) {
        // A count of 0 or less is expanded and a count above 2 is collapsed. A count of 1 or 2 is
        // expanded only if every one of those first items is not OTHER. For example, a count of 2
        // with a header first and an OTHER second is collapsed.
        boolean isExpanded = (position <= 0);
        if (!isExpanded && position <= 2) {
            isExpanded = ((TypedItem) getItem(0)).getType() != ItemType.OTHER;
            if (isExpanded && position == 2) {
                isExpanded = ((TypedItem) getItem(1)).getType() != ItemType.OTHER;
            }
        }

        // Listeners are told only on a transition; repeated calls in the same state notify none of
        // them.
        switch (expandState) {
            case ExpandState.COLLAPSED:
                if (isExpanded) {
                    expandState = ExpandState.EXPANDED;
                    for (ExpandListener expandListener : expandListeners) expandListener.onExpandChanged(isExpanded);
                }
                break;

            case ExpandState.EXPANDED:
                if (!isExpanded) {
                    expandState = ExpandState.COLLAPSED;
                    for (ExpandListener expandListener : expandListeners) expandListener.onExpandChanged(isExpanded);
                }
                break;
        }

        // Collapse listeners run on every call that ends collapsed, even without a transition.
        if (!isExpanded) {
            for (CollapseListener collapseListener : collapseListeners) collapseListener.onCollapsed();
        }
    }

    /**
     * Return whether or not the item at the provided position is selectable.
     *
     * Only items of type {@code OTHER} accepted by {@link #canSelectItem} can be selected.
     *
     */
    @Override
    public final boolean onItemClick(int position) {
        @SuppressWarnings("unchecked")
        I item = getItem(position);
        return item.getType() == ItemType.OTHER && canSelectItem(item, position);
    }

    /**
     * Whether an item of type {@code OTHER} can be selected; false unless overridden.
     */
    @SuppressWarnings("unused") // Override me
    public boolean canSelectItem(I item, int position) { return false; }

    @Override
    public final void onItemLongClick(int position) {
        @SuppressWarnings("unchecked")
        final I item = getItem(position);
        // Clicks on items that are not of type OTHER are ignored.
        if (item.getType() == ItemType.OTHER) onSelectableItemClick(item, position);
    }

    @SuppressWarnings({"unchecked", "EmptyMethod", "unused"})
    public void onSelectableItemClick(I item, int position) {}
}
