/*
 * Stand-in for FlexibleAdapter (eu.davidea:flexible-adapter): only 5.1.0 is served, built on
 * AndroidX, while the app uses the support library 28. Only the members the app calls.
 * IHeader: an item heading a section.
 */
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
