/*
 * Stand-in for FlexibleAdapter (eu.davidea:flexible-adapter): only 5.1.0 is served, built on
 * AndroidX, while the app uses the support library 28. Only the members the app calls.
 * FlexibleAdapter: a RecyclerView adapter of IFlexible items (the item gives its layout, creates
 * and binds its view holder), with sections (headers), selection modes and listeners.
 */
package eu.davidea.flexibleadapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Keeps a plain list of items and a sorted set of selected positions: the item at a position gives
 * its layout as the view type, and onCreateViewHolder inflates that layout and lets the first item
 * with the same layout create the holder. updateDataSet, addItem and removeItem each report the
 * new item count to the update listener, as addListener does when that listener is first added.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final class Mode {
        public static final int IDLE = 0;
        public static final int SINGLE = 1;
        public static final int MULTI = 2;

        private Mode() {
        }
    }

    public interface OnUpdateListener {
        void onUpdateEmptyView(int size);
    }

    public interface OnItemClickListener {
        boolean onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<T> items = new ArrayList<>();
    private final TreeSet<Integer> selectedPositions = new TreeSet<>();
    private int mode = Mode.IDLE;
    private boolean headersShown;
    public OnUpdateListener mUpdateListener;
    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;

    public FlexibleAdapter(final List<T> items) {
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public FlexibleAdapter<T> addListener(final Object listener) {
        if (listener instanceof OnUpdateListener) {
            mUpdateListener = (OnUpdateListener) listener;
            mUpdateListener.onUpdateEmptyView(getItemCount());
        }
        if (listener instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listener;
        }
        if (listener instanceof OnItemLongClickListener) {
            mItemLongClickListener = (OnItemLongClickListener) listener;
        }
        return this;
    }

    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(final boolean displayHeaders) {
        // Only stores the flag that areHeadersShown returns; unlike the library, which shows the
        // header items at start up when this is true, no header is added to the list here.
        headersShown = displayHeaders;
        return this;
    }

    /**
     * This stand-in keeps no collapsed sub items: every item is shown from the start.
     */
    public FlexibleAdapter<T> expandItemsAtStartUp() {
        return this;
    }

    public boolean areHeadersShown() {
        return headersShown;
    }

    public T getItem(final int position) {
        return position < 0 || position >= items.size() ? null : items.get(position);
    }

    public int getGlobalPositionOf(final IFlexible item) {
        return item == null ? -1 : items.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void updateDataSet(final List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
        if (mUpdateListener != null) {
            mUpdateListener.onUpdateEmptyView(getItemCount());
        }
    }

    public boolean addItem(final int position, final T item) {
        if (item == null) {
            return false;
        }
        final int index = Math.max(0, Math.min(position, items.size()));
        items.add(index, item);
        notifyItemInserted(index);
        if (mUpdateListener != null) {
            mUpdateListener.onUpdateEmptyView(getItemCount());
        }
        return true;
    }

    public void removeItem(final int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        selectedPositions.remove(position);
        notifyItemRemoved(position);
        if (mUpdateListener != null) {
            mUpdateListener.onUpdateEmptyView(getItemCount());
        }
    }

    @Override
    public int getItemViewType(final int position) {
        return getItem(position).getLayoutRes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        for (final T item : items) {
            if (item.getLayoutRes() == viewType) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
                return item.createViewHolder(view, this);
            }
        }
        throw new IllegalStateException("No item for view type " + viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        holder.itemView.setActivated(isSelected(position));
        getItem(position).bindViewHolder(this, holder, position, Collections.emptyList());
    }

    public int getMode() {
        return mode;
    }

    public void setMode(final int mode) {
        if (mode == Mode.IDLE) {
            clearSelection();
        }
        this.mode = mode;
    }


    /**
     * Every item of this stand-in can be selected.
     */
    public boolean isSelectable(final int position) {
        return getItem(position) != null;
    }

    public boolean isSelected(final int position) {
        return selectedPositions.contains(position);
    }

    public void toggleSelection(final int position) {
        if (position < 0) {
            return;
        }
        if (mode == Mode.SINGLE) {
            clearSelection();
        }
        if (!selectedPositions.remove(position)) {
            selectedPositions.add(position);
        }
    }

    /**
     * Selects every item whose view type is one of the given ones, or every item when none is
     * given.
     */
    public void selectAll(final Integer... viewTypes) {
        final List<Integer> types = java.util.Arrays.asList(viewTypes);
        for (int position = 0; position < items.size(); position++) {
            if (types.isEmpty() || types.contains(getItemViewType(position))) {
                selectedPositions.add(position);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the items at the given positions, from the last one, so the other positions stay
     * valid while removing.
     */
    public void removeItems(final List<Integer> positions) {
        final List<Integer> sorted = new ArrayList<>(positions);
        Collections.sort(sorted, Collections.reverseOrder());
        for (final int position : sorted) {
            removeItem(position);
        }
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    public int getSelectedItemCount() {
        return selectedPositions.size();
    }

    public void clearSelection() {
        final List<Integer> positions = new ArrayList<>(selectedPositions);
        selectedPositions.clear();
        for (final int position : positions) {
            notifyItemChanged(position);
        }
    }
}
