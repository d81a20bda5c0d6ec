package com.talrerel.osmose.android.listeners;

import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.model.objects.server.Category;

/**
 * A list of categories, loaded by section.
 */
public interface CategoryListView {
    void setFilters(AppSettings.Section... sections);

    void onCategorySelected(Category category);

    void onCollapsed();
}
