/*
 * Callbacks for a page selected by position, or refreshed.
 */
package com.talrerel.osmose.android.catalog.listeners;

public interface PageListener {
    void onPageSelected(int position);

    void onRefresh();
}
