/*
 * Stand-in for FlexibleAdapter (eu.davidea:flexible-adapter): only 5.1.0 is served, built on
 * AndroidX, while the app uses the support library 28. Only the members the app calls.
 * FlexibleViewHolder: the view holder of a FlexibleAdapter item; hands its clicks to the adapter's
 * listeners, then shows the row activated while it is selected (a click, when the listener takes it).
 * A row without a position (its list being rebuilt) hands none.
 */
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {
    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(final View view, final FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public FlexibleViewHolder(final View view, final FlexibleAdapter adapter, final boolean stickyHeader) {
        super(view);
        this.mAdapter = adapter;
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    public int getFlexibleAdapterPosition() {
        return getAdapterPosition();
    }

    @Override
    public void onClick(final View view) {
        if (getFlexibleAdapterPosition() != RecyclerView.NO_POSITION && mAdapter.mItemClickListener != null
                && mAdapter.mItemClickListener.onItemClick(getFlexibleAdapterPosition())) {
            itemView.setActivated(mAdapter.isSelected(getFlexibleAdapterPosition()));
        }
    }

    @Override
    public boolean onLongClick(final View view) {
        if (getFlexibleAdapterPosition() != RecyclerView.NO_POSITION && mAdapter.mItemLongClickListener != null) {
            mAdapter.mItemLongClickListener.onItemLongClick(getFlexibleAdapterPosition());
            itemView.setActivated(mAdapter.isSelected(getFlexibleAdapterPosition()));
            return true;
        }
        return false;
    }
}
