/*
 * One-method callback delivering a name together with an integer count.
 */
package com.talrerel.osmose.android.listeners;

public interface NameCountListener {
    void onNameCount(final String name, final int count);
}
