/*
 * One-method callback delivering a NavigationItem to its listener.
 */
package com.talrerel.osmose.android.listeners;

import com.talrerel.osmose.android.navigation2.NavigationItem;

public interface HolderListener {
    void onHolder(NavigationItem navigationItem);
}
