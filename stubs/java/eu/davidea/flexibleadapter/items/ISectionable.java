/*
 * Stand-in for FlexibleAdapter (eu.davidea:flexible-adapter): only 5.1.0 is served, built on
 * AndroidX, while the app uses the support library 28. Only the members the app calls.
 * ISectionable: an item belonging to the section of a header.
 */
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public interface ISectionable<VH extends RecyclerView.ViewHolder, H extends IHeader> extends IFlexible<VH> {
    H getHeader();

    void setHeader(H header);
}
