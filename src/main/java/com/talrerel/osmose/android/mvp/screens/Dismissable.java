package com.talrerel.osmose.android.mvp.screens;

/**
 * Something that can be dismissed.
 */
public interface Dismissable {
    /**
     * Closes or hides this item.
     */
    void dismiss();
}
