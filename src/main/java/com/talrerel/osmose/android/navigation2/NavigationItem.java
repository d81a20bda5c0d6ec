/*
 * Describes the entries of the navigation drawer and builds the set that is currently visible.
 * loadItems reads feature switches from DataLayerFactory, Bookmarks, AppController settings and
 * two string resources. It then creates each enabled entry through createItem with a running order
 * number and stores it in a static map keyed by type. The returned list follows that HashMap's
 * iteration order, not the order field, so callers needing drawer order can sort it with
 * compareTo. forType reads the same map and so reflects only the most recent loadItems call.
 */
package com.talrerel.osmose.android.navigation2;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache3.DataLayerFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pojo to hold need data to draw the menu item.
 */
public final class NavigationItem implements Serializable, Comparable {

    /**
     * Current cache.
     */
    private final static Map<NavigationItemType, NavigationItem> cache = new HashMap<>();

    /**
     * Navigation type.
     */
    @NonNull
    public final NavigationItemType type;

    /**
     * Icon resource.
     */
    @DrawableRes
    public final int iconRes;

    /**
     * Title resource.
     */
    @StringRes
    public final int titleRes;

    /**
     * Is selectable in the drawer.
     */
    public final boolean interactive;

    /**
     * Order of the item.
     */
    private final int order;

    /**
     * Ordering uses only the order field, so two items with the same order compare as 0 even if
     * their types differ; orders 2 and 5 give -1. Passing an object that is not a NavigationItem
     * makes the cast throw ClassCastException.
     */
    @Override
    public final int compareTo(@NonNull final Object other) {
        final NavigationItem that = (NavigationItem) other;
        int hashThis = this.order;
        int hashThat = that.order;
        // An explicit three-way comparison rather than subtraction, so extreme order values cannot
        // overflow.
        return hashThis < hashThat ? -1 : (hashThis == hashThat ? 0 : 1);
    }

    /**
     * Loads the items to display.
     */
    @NonNull
    public static List<NavigationItem> loadItems(final Context context) {
        // The map is emptied first, so entries disabled since the previous call vanish from both
        // the returned list and forType.
        NavigationItem.cache.clear();

        // Loading...
        final boolean interactiveItem = DataLayerFactory.version().loadVersion().enableInteractiveMenu;
        // Projects show when the data layer displays them or when the loaded version enables user
        // captures.
        final boolean projectVisible = DataLayerFactory.version().areProjectsDisplayed()
                || DataLayerFactory.version().loadVersion().enableUserCaptures;
        final boolean bookmarkVisible = Bookmarks.isEnabled(context);
        final boolean searchVisible = DataLayerFactory.catalogs().isSearchEnabled(Optional.absent());

        // Loading the items in order.
        int order;
        // order starts at 1 and grows only when an entry is created, so numbers stay consecutive:
        // with the cart hidden, the interactive menu off and search on, HOME gets 1, SEARCH 2, and
        // later entries continue from 3.
        order = 1;
        cache.put(NavigationItemType.HOME,
                createItem(context, NavigationItemType.HOME, order++, interactiveItem));
        if (DataLayerFactory.version().isCartDisplayed()) {
            cache.put(NavigationItemType.CART,
                    createItem(context, NavigationItemType.CART, order++, interactiveItem));
        }
        if (interactiveItem) {
            cache.put(NavigationItemType.CATALOG,
                    createItem(context, NavigationItemType.CATALOG, order++, interactiveItem));
        }
        if (searchVisible) {
            cache.put(NavigationItemType.SEARCH,
                    createItem(context, NavigationItemType.SEARCH, order++, interactiveItem));
        }
        if (projectVisible) {
            cache.put(NavigationItemType.PROJECTS,
                    createItem(context, NavigationItemType.PROJECTS, order++, interactiveItem));
        }
        if (bookmarkVisible) {
            cache.put(NavigationItemType.BOOKMARKS,
                    createItem(context, NavigationItemType.BOOKMARKS, order++, interactiveItem));
        }
        if (AppController.getSettings().isProjectImportEnabled()) {
            cache.put(NavigationItemType.PROJECT_IMPORT,
                    createItem(context, NavigationItemType.PROJECT_IMPORT, order++,
                            interactiveItem));
        }
        // SETTINGS, like HOME, is added whatever the switches say.
        cache.put(NavigationItemType.SETTINGS,
                createItem(context, NavigationItemType.SETTINGS, order++, interactiveItem));
        final String website = context.getString(R.string.website_indrawer_link);
        final String websiteVisible = context.getString(R.string.website_indrawer_visible);
        // The web link appears only when both the link string and the label string are non-empty.
        if (website != null && !website.isEmpty() && websiteVisible != null
                && !websiteVisible.isEmpty()) {
            cache.put(NavigationItemType.WEB_LINK,
                    createItem(context, NavigationItemType.WEB_LINK, order++, interactiveItem));
        }
        // Creation of the items.
        return Lists.newArrayList(NavigationItem.cache.values());
    }

    /**
     * Getter.
     */
    @Nullable
    public static NavigationItem forType(@NonNull final NavigationItemType navigationItemType)
    {
        // Returns null for any type the last loadItems call did not create, and for every type
        // before loadItems has run.
        return NavigationItem.cache.get(navigationItemType);
    }

    /*
    Utils.
     */

    /**
     * Creates a new {@link NavigationItem} from its specific type.
     *
     * @throws IllegalArgumentException if the item type isn't handled
     */
    @NonNull
    private static NavigationItem createItem(final Context context,
                                             @NonNull final NavigationItemType type,
                                             final int order, final boolean active)
    {
        final NavigationItem item;
        // The interactive flag is false for HOME, CART, WEB_LINK and SETTINGS, true for CATALOG,
        // which loadItems adds only when the interactive menu is on, and taken from active for the
        // other four types. Every constant of NavigationItemType has a case here.
        switch (type) {
            case HOME:
                item = new NavigationItem(type, order, R.drawable.ic_action_home,
                        R.string.title_activity_home, false);
                break;
            case CART:
                // The cart's icon and title come from CartResources, looked up with the context,
                // rather than from fixed resources.
                item = new NavigationItem(type, order,
                        CartResources.getCartDrawableId(context, CartResources.CartAction.viewAction),
                        CartResources.getCartStringId(context,
                                CartResources.CartMessage.titleActivityCart), false);
                break;
            case CATALOG:
                item = new NavigationItem(type, order, R.drawable.ic_action_catalog,
                        R.string.title_activity_catalog, true);
                break;
            case SEARCH:
                item = new NavigationItem(type, order, R.drawable.ic_action_search,
                        R.string.title_activity_search, active);
                break;
            case PROJECTS:
                item = new NavigationItem(type, order, R.drawable.ic_action_projects,
                        R.string.title_activity_project, active);
                break;
            case BOOKMARKS:
                item = new NavigationItem(type, order, R.drawable.ic_action_bookmarks,
                        R.string.title_activity_bookmarks, active);
                break;
            case PROJECT_IMPORT:
                item = new NavigationItem(type, order, R.drawable.ic_action_projects,
                        R.string.title_activity_project_import, active);
                break;
            case WEB_LINK:
                // The label is the same string resource whose non-emptiness loadItems checks
                // before adding this entry.
                item = new NavigationItem(type, order, R.drawable.ic_action_web,
                        R.string.website_indrawer_visible, false);
                break;
            case SETTINGS:
                item = new NavigationItem(type, order, R.drawable.ic_action_settings,
                        R.string.title_activity_settings, false);
                break;
            default:
                throw new IllegalArgumentException("Unknown navigation item type !");
        }
        return item;
    }

    /**
     * Standard constructor.
     */
    private NavigationItem(@NonNull final NavigationItemType type, final int order,
                           @DrawableRes final int iconRes,
                           @StringRes final int titleRes, final boolean interactive)
    {
        this.type = type;
        this.order = order;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.interactive = interactive;
    }

    @Override
    public final boolean equals(@Nullable final Object other) {
        boolean result = false;
        // Every field takes part, order included, so the same type loaded at a different position
        // is not equal.
        if ((other != null) && (other instanceof NavigationItem)) {
            final NavigationItem that = (NavigationItem) other;
            result = this.type.equals(that.type)
                    && this.iconRes == that.iconRes
                    && this.titleRes == that.titleRes
                    && this.interactive == that.interactive
                    && this.order == that.order;
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // Combines the same five fields as equals in the usual multiply-by-31 scheme, so equal
        // items get equal hash codes.
        int result = this.order;
        result = 31 * result + this.type.hashCode();
        result = 31 * result + this.iconRes;
        result = 31 * result + this.titleRes;
        result = 31 * result + (this.interactive ? 1 : 0);

        return result;
    }

    /*
    Nested classes.
     */

    public enum NavigationItemType {
        /**
         * Drawer position does not follow this declaration order; it comes from the order number
         * assigned in loadItems.
         */
        BOOKMARKS,
        CART,
        CATALOG,
        HOME,
        PROJECTS,
        PROJECT_IMPORT,
        SEARCH,
        SETTINGS,
        WEB_LINK
    }

}
