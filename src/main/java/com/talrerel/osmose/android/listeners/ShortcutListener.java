/*
 * One-method callback delivering a selected home page shortcut.
 */
package com.talrerel.osmose.android.listeners;

import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;

public interface ShortcutListener {
    void onShortcut(HomePageShortcut shortcut);
}
