package com.talrerel.osmose.android.fragments.catalog.display;

/**
 * A catalog view registered with the catalog presenter's addListener, told when the catalog is reset.
 */
public interface ResetListener {
    void reset();
}
