/*
 * Stand-in for FlexibleAdapter (eu.davidea:flexible-adapter): only 5.1.0 is served, built on
 * AndroidX, while the app uses the support library 28. Only the members the app calls.
 * ExpandableViewHolder: the view holder of an expandable item.
 */
package eu.davidea.viewholders;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class ExpandableViewHolder extends FlexibleViewHolder {
    public ExpandableViewHolder(final View view, final FlexibleAdapter adapter) {
        super(view, adapter);
    }

    public ExpandableViewHolder(final View view, final FlexibleAdapter adapter, final boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }
}
