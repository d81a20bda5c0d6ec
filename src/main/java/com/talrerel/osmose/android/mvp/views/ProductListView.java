package com.talrerel.osmose.android.mvp.views;

import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.navigation2.NavigationItem;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.core.report.ReportCallback;
import com.talrerel.osmose.core.analytics.AppSettings;

/**
 * Product list MVP view.
 */
public interface ProductListView extends ReportCallback {
    /**
     * The destination fixes the controller key and whether the screen lives in the drawer.
     */
    ActivityScreen getScreen(ScreenDestination destination);

    /**
     * Sets the underlying filter.
     *
     * @param filter A {@link NavigationItem} instance.
     */
    void setFilter(NavigationItem filter);

    /**
     * @param content A {@link CroutonBuilder.CroutonConfig}.
     */
    void setCrouton(CroutonBuilder.CroutonConfig content);

    /**
     * Sets the number of columns displayed in the view.
     *
     * @param value The number of columns displayed.
     */
    void setColumnCount(int value);

    /**
     * Counterpart of setColumnCount.
     */
    int getColumnCount();

    /**
     * @param padding A padding value.
     */
    void setPadding(int padding);

    /**
     * @return The number of items.
     */
    int getItemCount();

    /**
     * @return The view shown when there is nothing to display.
     */
    View getEmptyView();

    /**
     * @return the container view.
     */
    ViewGroup getContainer();

    /**
     * Sets the title of this screen.
     *
     * @param title A {@link CharSequence} value.
     */
    void setTitle(CharSequence title);

    /**
     * @param headerText A {@link CharSequence} value.
     */
    void setHeaderText(CharSequence headerText);

    /**
     * Tests whether the given object is represented by any of this view's items.
     *
     * @param item The object under test.
     * @return {@code true} if the item is being displayed.
     */
    boolean containsItem(Object item);

    /**
     * Adds a new item to the list.
     *
     * @param item An item.
     */
    void addItem(Object item);

    /**
     * Removes an item from the list.
     *
     * @param item An item.
     */
    void removeItem(Object item);

    /**
     * @param filters An array of {@link AppSettings.Section} filters.
     */
    void setFilters(AppSettings.Section... filters);

    /**
     * @param empty A boolean value indicating whether the view is empty.
     */
    void setEmpty(boolean empty);

    /**
     * Toggles the loading state of the list. It is separate from setEmpty, so both states can be
     * set independently.
     */
    void setLoading(boolean loading);
}
