/*
 * Callbacks for a component being shown, hidden or loaded.
 */
package com.talrerel.osmose.android.catalog.listeners;

public interface LifecycleListener {
    void onShow();

    void onHide();

    void onLoad();
}
