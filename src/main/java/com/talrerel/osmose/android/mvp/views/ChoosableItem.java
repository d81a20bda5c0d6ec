package com.talrerel.osmose.android.mvp.views;

import com.talrerel.osmose.core.analytics.AppSettings;

/**
 * An item behaving like a choosable view.
 */
public interface ChoosableItem extends Comparable<ChoosableItem> {
    /** @return Whether this view is selected. */
    boolean isSelected();

    /** @return Whether this view is enabled. */
    boolean isEnabled();

    /** @return Whether this view is visible. */
    boolean isVisible();

    /** @return the position of this item. */
    int getPosition();

    /**
     * Sets the position of this item.
     *
     * @param position A position index value.
     */
    void setPosition(int position);

    /**
     * @param filters An array of {@link AppSettings.Section} filters.
     */
    void setFilters(AppSettings.Section... filters);

    /**
     * @param item An item to test against this one.
     * @return whether the item matches this one.
     */
    boolean matches(Object item);
}
