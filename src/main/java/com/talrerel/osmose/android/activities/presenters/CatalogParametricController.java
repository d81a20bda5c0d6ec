/*
 * Keeps a catalog screen's parametric values when the screen is recreated, and turns the start and
 * end of a parametric flow into navigation or cart actions on its host presenter. saveState writes
 * the dimension map, the count map and the modified flag into a nested bundle. restoreState merges
 * them back into the same ParametricValues object that getState returns. prepare and release do
 * nothing once the host has no view or its activity is finishing.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.os.Bundle;

import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.catalog.display.ParametricState;

import java.util.HashMap;

final class CatalogParametricController implements ParametricState {
  CatalogPresenter host;
  /**
   * Final and shared: getState hands out this same instance, so restoreState merges into it with
   * putAll instead of replacing it, and code holding the reference sees the restored values.
   */
  final ParametricValues state = new ParametricValues();

  public void saveState(Bundle savedState) {
    Bundle parametricBundle = new Bundle();
    parametricBundle.putSerializable("bigdecimals", state.dimensions);
    parametricBundle.putSerializable("integers", state.counts);
    parametricBundle.putBoolean("isPostFurnitureData", state.modified);
    // The key goes through host.key, and restoreState must build it through the same call to find
    // this bundle again.
    savedState.putBundle(host.key("CatalogParametricController_PARAMETRIC_KEY"), parametricBundle);
  }

  public void restoreState(Bundle savedState) {
    if (savedState == null) {
      return;
    }
    Bundle parameters = savedState.getBundle(host.key("CatalogParametricController_PARAMETRIC_KEY"));
    if (parameters != null) {
      state.dimensions.putAll((HashMap) parameters.getSerializable("bigdecimals"));
      state.counts.putAll((HashMap) parameters.getSerializable("integers"));
      // A bundle without the flag restores it as false.
      state.modified = parameters.getBoolean("isPostFurnitureData", false);
    }
  }

  @Override
  public ParametricValues getState() {
    return state;
  }

  @Override
  public void prepare(CatalogDisplayState state) {
    if (!host.hasView() || host.activity.isFinishing()) {
      return;
    }
    // Pushes a copy of the given state switched to PARAMETRIC_ITEM_COUNT mode onto the host's
    // navigation stack.
    host.getSearchFactory().navigationFragment.push(
      new CatalogDisplayState(
        state,
        CatalogDisplayState.DisplayMode.PARAMETRIC_ITEM_COUNT
      ),
      false,
      false
    );
  }

  @Override
  public void release(CatalogDisplayState state) {
    if (!host.hasView() || host.activity.isFinishing()) {
      return;
    }
    // The end action decides the outcome. ADD_TO_CART and VISUALIZE pass the configured furniture
    // to the host with true. DISPLAY_CATEGORY pushes the state in DIRECT_CHILDREN mode, and any
    // other action throws.
    switch (state.action.get()) {
      case ADD_TO_CART:
        host.onFurnitureSelected(state.getConfiguration().get().furniture(), true);
        break;
      case VISUALIZE:
        host.onFurnitureToggled(state.getConfiguration().get().furniture(), true);
        break;
      case DISPLAY_CATEGORY:
        host.getSearchFactory().navigationFragment.push(
          new CatalogDisplayState(
            state,
            CatalogDisplayState.DisplayMode.DIRECT_CHILDREN
          ),
          false,
          false
        );
        break;
      default:
        throw new IllegalArgumentException("Unsuported parametric end action : " + state.action.get());
    }
  }
}
