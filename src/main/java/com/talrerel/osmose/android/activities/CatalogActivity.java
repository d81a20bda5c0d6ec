package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.catalog.CatalogFragment2;
import com.talrerel.osmose.android.navigation2.NavigationItem;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.tracking.ScreenTracker;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.storage.Repositories;

import java.util.List;

public class CatalogActivity extends CatalogActivityHost {
  public static void start(final Activity from, final CatalogDisplayState displayState) {
    from.startActivity(createIntent(from, displayState));
  }

  public static void startForFurniture(
      final Activity from, final Furniture furniture, final Optional<String> displayReference) {
    // The state is built from the furniture's catalog, the company the repository finds for that
    // catalog, the furniture id and the optional display reference.
    start(from, new CatalogDisplayState(
        furniture.catalog(),
        Repositories.companies().findByCatalog(furniture.catalog()),
        furniture.id(),
        displayReference));
  }

  public static Intent createIntent(final Activity from, final CatalogDisplayState displayState) {
    final Intent intent = new Intent(from, CatalogActivity.class);
    final Bundle bundle = new Bundle();
    // Stored under the key that onCreate and onStart read back with getSerializableExtra.
    bundle.putSerializable("CATALOG_ITEM_KEY", displayState);
    intent.putExtras(bundle);
    // Adds task-clearing flags only when the caller is a LinkActivity routing a link that did not
    // come from inside the app; see LinkActivity.applyFlags.
    LinkActivity.applyFlags(from, intent);
    return intent;
  }

  @Override
  protected final List<ActivityScreen.ScreenDestination> getScreenDestinations() {
    final List<ActivityScreen.ScreenDestination> screens = super.getScreenDestinations();
    screens.add(ActivityScreen.ScreenDestination.CATALOG_IN_ACTIVITY);
    screens.add(ActivityScreen.ScreenDestination.DATASHEET_IN_ACTIVITY);
    return screens;
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (fragments().findByTag("CatalogFragmentTag") == null) {
      super.addFragment(CatalogFragment2.newInstance(
          0,
          ActivityScreen.ScreenDestination.CATALOG_IN_ACTIVITY,
          (CatalogDisplayState) getIntent().getSerializableExtra("CATALOG_ITEM_KEY")),
          "CatalogFragmentTag");
    }
    setMenu(R.menu.help);
  }

  @Override public void onStart() {
    final CatalogDisplayState catalogDisplayState = (CatalogDisplayState) getIntent().getSerializableExtra("CATALOG_ITEM_KEY");
    // A null extra, or any mode other than the two search modes, selects CATALOG; for example
    // SEARCH_RESULTS selects SEARCH.
    if (catalogDisplayState != null &&
        (catalogDisplayState.displayMode == CatalogDisplayState.DisplayMode.SEARCH_RESULTS
            || catalogDisplayState.displayMode == CatalogDisplayState.DisplayMode.CATALOGS_FOR_SEARCH)) {
      navigationItem = NavigationItem.forType(NavigationItem.NavigationItemType.SEARCH);
    } else {
      navigationItem = NavigationItem.forType(NavigationItem.NavigationItemType.CATALOG);
    }
    super.onStart();
  }

  @Override protected void onResume() {
    super.onResume();
    ScreenTracker.track(ScreenTracker.Screen.CATALOG);
  }

  @Override
  public final boolean onMenuItemClicked(final MenuItem item) {
    boolean handled;
    switch (item.getItemId()){
      case R.id.menu_open_help: {
        // The screen under CATALOG_IN_ACTIVITY must be a CatalogView; the top() state it yields
        // may be null, which the else branch handles.
        final CatalogDisplayState state =
            ((CatalogView) getScreen(
                ActivityScreen.ScreenDestination.CATALOG_IN_ACTIVITY)
            ).getSearchFactory().navigationFragment
                .top();
        String help;
        if (state != null) {
          // Because && binds tighter than ||, this tests for ALL_CHILDREN, or for a present
          // category with child items; so a state in another mode whose category has children
          // still gets the furnitures topic.
          if (state.displayMode.equals(CatalogDisplayState.DisplayMode.ALL_CHILDREN)
              || state.category.isPresent() && state.category
              .get()
              .hasChildItems()) {
            help = "CATALOG_SCREEN_FURNITURES_ID";
          } else if (state.displayMode.equals(CatalogDisplayState.DisplayMode.DATASHEET)) {
            // A DATASHEET state needs a present configuration, since get() on an absent Guava
            // Optional throws; furniture that is not displayable gets the no-visualize topic.
            help = state.getConfiguration().get().furniture().isDisplayable()
                ? "FURNITURE_SCREEN_VISUALIZE_ID"
                : "FURNITURE_SCREEN_NOVISUALIZE_ID";
          } else {
            help = "CATALOG_SCREEN_CATEGORY_ID";
          }
        } else {
          // With no navigation state the category topic is the fallback, as in the last branch
          // above.
          help = "CATALOG_SCREEN_CATEGORY_ID";
        }
        showHelp(help);
        handled = true;
        break;
      }
      default:
        handled = super.onMenuItemClicked(item);
    }
    return handled;
  }
}
