/*
 * Defers removing every child view from one ViewGroup captured at creation, so the clear can be
 * posted to run later.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.ViewGroup;

final class ViewGroupClearRunnable implements Runnable {
    private final ViewGroup group;

    private ViewGroupClearRunnable(ViewGroup group) {
        this.group = group;
    }

    public static Runnable create(ViewGroup group) {
        return new ViewGroupClearRunnable(group);
    }

    @Override public void run() {
        group.removeAllViews();
    }
}
