/*
 * Serializable description of a navigation tab by its type, with a nested serializable factory
 * interface for making a tab's fragment.
 */
package com.talrerel.osmose.android.navigation;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import java.io.Serializable;

public final class NavigationTab
        implements
        Serializable {
    public interface NavigationTabFragmentFactory
            extends
            Serializable {
        Fragment createFragment();
    }

    public enum NavigationTabType {
        BOOKMARKS,
        CATALOG,
        PROJECTS,
        SEARCH
    }

    public final NavigationTabType type;
    /**
     * Always null, because the only constructor sets it so.
     */
    public final NavigationTabType fallbackType;

    public NavigationTab(@NonNull NavigationTabType type) {
        this.type = type;
        fallbackType = null;
    }
}
