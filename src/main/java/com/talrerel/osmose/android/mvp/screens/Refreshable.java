package com.talrerel.osmose.android.mvp.screens;

/**
 * Reloads its contents and toggles its refresh indicator.
 */
public interface Refreshable {
    /** Updates the contents. */
    void refresh();

    /**
     * Toggles refresh state.
     *
     * @param flag A boolean value.
     */
    void setRefreshing(boolean flag);

    void onCommentsSelected();
}
