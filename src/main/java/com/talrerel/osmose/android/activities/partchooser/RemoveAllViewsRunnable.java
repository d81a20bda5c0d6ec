/*
 * Wraps removeAllViews on one fixed ViewGroup as a Runnable, so the clearing can be posted or run
 * later. The private constructor leaves create as the only way to build one.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.ViewGroup;

final class RemoveAllViewsRunnable implements Runnable {

    private final ViewGroup group;

    private RemoveAllViewsRunnable(ViewGroup group) {
        this.group = group;
    }

    public static Runnable create(ViewGroup group) {
        return new RemoveAllViewsRunnable(group);
    }

    @Override
    public final void run() {
        group.removeAllViews();
    }
}
