/*
 * Declares the screen contract a catalog fragment fulfils for its presenter. The screen is handed
 * CatalogDisplayState values to show, and it exposes the configuration view, parametric state and
 * search factory it owns. Through the interfaces it extends, it also receives furniture and list
 * events. The nested DisplayMode decides which header buttons appear, and the search button is
 * further gated by a resource flag and by the state's own mode. NavigationAction names the header
 * actions that pass through the base contract.
 */
package com.talrerel.osmose.android.catalog.display;

import android.content.Context;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.screens.BaseFragmentContract;
import com.talrerel.osmose.android.catalog.listeners.ConfigurationView;
import com.talrerel.osmose.android.listeners.FurnitureListener;
import com.talrerel.osmose.android.listeners.ListView;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;

public interface CatalogView extends BaseFragmentContract<CatalogDisplayState, CatalogView.NavigationAction>, FurnitureListener, ListView {
    void show(CatalogDisplayState displayState);

    void showInCategory(CatalogDisplayState displayState, Optional<Category> forceCategory);

    void showCatalog(Catalog catalog);

    void showSearchResults(CatalogDisplayState displayState);

    ConfigurationView getConfigurationView();

    ParametricState getParametricState();

    Optional<ParametricInformation> getParametricInformation();

    FurnitureSearchFactory getSearchFactory();

    void reset();

    boolean isSearchVisible();

    DisplayMode getDisplayMode();

    /** False while the presenter is not attached to its activity: views then ignore clicks. */
    boolean isActive();

    /**
     * Per-mode flags for the back, search and see-all buttons; HOME shows none of them. The search
     * flag is private and read only through displaySearchButton, which adds runtime conditions.
     */
    enum DisplayMode {
        DRAWER(true, true, true),
        FULLSCREEN(false, true, true),
        HOME(false, false, false),
        VISUALIZATION(true, true, true);

        public final boolean displayBackButton;
        private final boolean displaySearchButton;
        public final boolean displaySeeAllButton;

        DisplayMode(final boolean displayBackButton, final boolean displaySearchButton, final boolean displaySeeAllButton) {
            this.displayBackButton = displayBackButton;
            this.displaySearchButton = displaySearchButton;
            this.displaySeeAllButton = displaySeeAllButton;
        }

        /**
         * Search shows only when the mode allows it and either the hide_search_in_catalog resource
         * is false or the state shows search results. Example: FULLSCREEN with
         * hide_search_in_catalog true still returns true for a SEARCH_RESULTS state, while HOME
         * returns false whatever the resource says.
         */
        public final boolean displaySearchButton(final Context context, final CatalogDisplayState displayState) {
            final boolean forceDisplay = displayState.displayMode.equals(CatalogDisplayState.DisplayMode.SEARCH_RESULTS);
            final boolean allowSearch = !context.getResources().getBoolean(R.bool.hide_search_in_catalog);

            return displaySearchButton && (allowSearch || forceDisplay);
        }
    }

    /**
     * Binds the generic State base to catalog states and navigation actions; createSearch returns
     * a new, empty FurnitureSearch on every call.
     */
    final class FurnitureSearchFactory extends State<CatalogDisplayState, NavigationAction, FurnitureSearch> {
        @Override
        protected final FurnitureSearch createSearch() {
            return new FurnitureSearch();
        }
    }

    /**
     * One action per header button, matching the back, search and see-all flags of DisplayMode.
     */
    enum NavigationAction {
        BACK, SEARCH, SEE_ALL
    }
}
