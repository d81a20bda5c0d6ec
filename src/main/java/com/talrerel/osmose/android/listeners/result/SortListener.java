package com.talrerel.osmose.android.listeners.result;

/**
 * Receives the sort method chosen in a sort dialog.
 */
public interface SortListener {
    void onSort(String sortMethod);
}
