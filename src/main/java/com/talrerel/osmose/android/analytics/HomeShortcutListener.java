package com.talrerel.osmose.android.analytics;

import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;

/**
 * Allows to receive information about home shortcut selection.
 */
public interface HomeShortcutListener {
    /**
     * Invoked when a home shortcut is selected.
     *
     * @param shortcut A {@link HomePageShortcut}.
     */
    void onShortcutSelected(HomePageShortcut shortcut);
}
