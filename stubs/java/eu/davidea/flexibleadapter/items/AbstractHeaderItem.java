/*
 * Stand-in for FlexibleAdapter (eu.davidea:flexible-adapter): only 5.1.0 is served, built on
 * AndroidX, while the app uses the support library 28. Only the members the app calls.
 * AbstractHeaderItem: base of the header items.
 */
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH>
        implements IHeader {
}
