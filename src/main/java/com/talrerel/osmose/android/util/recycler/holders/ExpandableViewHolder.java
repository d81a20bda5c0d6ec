package com.talrerel.osmose.android.util.recycler.holders;

import android.view.View;

import com.talrerel.osmose.android.util.ViewAnimations;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * An {@link FlexibleViewHolder} that animates the height of its {@link #expandableView}
 * when the item is clicked.
 */
public abstract class ExpandableViewHolder extends FlexibleViewHolder {
    /**
     * The expandable view.
     */
    public View expandableView;
    /**
     * The view is collapsed or its height is 0.
     */
    private boolean collapsed = true;

    /**
     * Create a new view holder.
     *
     * @param view    the root view
     * @param adapter the adapter
     */
    public ExpandableViewHolder(final View view, final FlexibleAdapter adapter) {
        super(view, adapter);
    }

    /**
     * Create a new view holder.
     *
     * @param view         the root view
     * @param adapter      the adapter
     * @param stickyHeader passed on to the parent view holder
     */
    public ExpandableViewHolder(final View view, final FlexibleAdapter adapter, final boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }

    /**
     * Runs the collapse animation on the expandable view, unless it is already collapsed.
     */
    public final void expand(ViewAnimations.AnimationMode animationMode) {
        // Acts only when the flag says expanded and a view is set; it then sets the flag, so
        // repeated calls do nothing until collapse() runs.
        if (!collapsed && expandableView != null) {
            ViewAnimations.AnimationBuilder builder = ViewAnimations.AnimationBuilder.of(expandableView, ViewAnimations.AnimationType.COLLAPSE_HEIGHT);
            builder.mode = animationMode;
            builder.start();
            collapsed = true;
        }
    }

    /**
     * Runs the expand animation on the expandable view, unless it is already expanded.
     */
    public final void collapse(ViewAnimations.AnimationMode animationMode) {
        // Acts only when the flag says collapsed and a view is set; it then clears the flag, so
        // repeated calls do nothing until expand() runs.
        if (collapsed && expandableView != null) {
            ViewAnimations.AnimationBuilder builder = ViewAnimations.AnimationBuilder.of(expandableView, ViewAnimations.AnimationType.EXPAND_HEIGHT);
            builder.mode = animationMode;
            builder.start();
            collapsed = false;
        }
    }

    @Override
    public void onClick(final View view) {
        // The parent click handling runs first, before any height animation starts.
        super.onClick(view);
        if (expandableView != null) {
            // With the default isExpandable, every click runs collapse(); subclasses override it
            // to choose per position.
            if (isExpandable(getFlexibleAdapterPosition()))
                expand(ViewAnimations.AnimationMode.ANIMATE);
            else
                collapse(ViewAnimations.AnimationMode.ANIMATE);
        }
    }

    /**
     * Tells whether a click on the item at {@code position} runs {@link #expand};
     * otherwise {@link #collapse} runs.
     *
     * @param position the adapter position
     * @return {@code true} to run {@link #expand} on click
     */
    public boolean isExpandable(final int position) {
        // Default: a click never runs expand().
        return false;
    }

}
