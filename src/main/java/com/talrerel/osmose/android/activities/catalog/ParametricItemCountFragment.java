/*
 * Lets the user pick how many items (doors) a parametric configuration has. onCreateView reads the
 * current width from the controller's parametric state and asks the configuration for the allowed
 * minimum and maximum for that width. It builds one button per count in that range, each with an
 * ItemCountClickListener. It seeds the static selectedCount with the midpoint and writes it to the
 * state only when no count is stored yet. updateSelection activates the button matching the
 * state's count, or selectedCount when none is stored.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.catalog.display.ParametricState.ParametricValues.CountKey;
import com.talrerel.osmose.android.catalog.display.ParametricState.ParametricValues.DimensionKey;
import com.talrerel.osmose.android.util.CartResources;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * Fragment holding the item count item. Simply the grid of item possibilities.
 */
public final class ParametricItemCountFragment extends ParametricFragment {

  /**
   * Holds the grid and a map from each count to its button; both are rebuilt for every view.
   */
  private final Views views = new Views();

  /**
   * Static count holding the values of selection for displaying the results
   */
  static int selectedCount = 1;

  /**
   * The arguments come from the parent class's createArguments.
   */
  public static ParametricItemCountFragment newInstance(
      CatalogDisplayState item, ActivityScreen.ScreenDestination destination) {
    ParametricItemCountFragment f = new ParametricItemCountFragment();
    f.setArguments(createArguments(item, destination));
    return f;
  }

  @Override
  protected final ViewHolder getViewHolder() {
    return views;
  }

  @Override
  public final View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    int columnsResource;
    // The column resource depends on the display mode; FULLSCREEN and any other mode use the
    // fullscreen resource.
    switch (catalogController.getDisplayMode()) {
    case VISUALIZATION:
      columnsResource = R.integer.parametric_itemcount_columns_configurator;
      break;
    case DRAWER:
      columnsResource = R.integer.parametric_itemcount_columns_drawer;
      break;
    case FULLSCREEN:
    default:
      columnsResource = R.integer.parametric_itemcount_columns_fullscreen;
      break;
    }
    views.grid.setColumnCount(getResources().getInteger(columnsResource));

    // The width must already be set in the parametric state; Optional.get throws when it is
    // absent.
    BigDecimal width =
        catalogController.getParametricState().getState().getDimension(DimensionKey.WIDTH).get();

    // Bounds are inclusive and depend on the chosen width.
    int min = catalogItem.parametricConfiguration.get().minimumDoorCountFor(width);
    int max = catalogItem.parametricConfiguration.get().maximumDoorCountFor(width);

    // Integer division rounds down: with min 2 and max 5, (2 + 5) / 2 = 3.
    selectedCount = (min + max) / 2; // default value

    // A count already in the state is kept, so reopening the screen keeps the user's choice; only
    // an unset state receives the midpoint.
    if (!catalogController.getParametricState().getState().getCount(CountKey.ITEM_COUNT).isPresent()) {
      catalogController
          .getParametricState()
          .getState()
          .setCount(CountKey.ITEM_COUNT, Optional.of(selectedCount));
    }

    // One button per count from min to max inclusive: min 2 and max 4 gives buttons 2, 3 and 4.
    for (int counter = min; counter <= max; ++counter) {
      View itemLayout =
          inflater.inflate(R.layout.item_parametric_itemcount_button, views.grid, false);
      Button button = (Button) itemLayout.findViewById(R.id.item_parametric_itemcount_button);
      button.setText(String.valueOf(counter));
      button.setOnClickListener(ItemCountClickListener.create(this, counter));
      // Copies the inflated item's layout params into GridLayout params, then sizes the item to
      // its content and centres it in its cell.
      GridLayout.LayoutParams params = new GridLayout.LayoutParams(itemLayout.getLayoutParams());
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      // Undefined indexes, so each button goes into the next free cell in order.
      params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED);
      params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
      params.setGravity(Gravity.CENTER);
      views.grid.addView(itemLayout, params);
      // Keyed by count so that updateSelection can find the button for the selected value.
      views.buttons.put(counter, button);
    }
    // Highlights the initial selection once every button exists.
    updateSelection();
    return view;
  }

  @Override
  protected final int getContentLayoutId() {
    return R.layout.fragment_parametric_itemcount;
  }

  @Override
  protected final DimensionKey[] getSelectedOptions() {
    // This screen edits no dimension, only the item count.
    return new DimensionKey[0];
  }

  @Override
  protected final CountKey[] getSelectedValues() {
    return new CountKey[] {CountKey.ITEM_COUNT};
  }

  @Override
  protected final String getTitle() {
    return getString(R.string.catalog_parametric_dimensions_itemcount_long);
  }

  @Override
  protected final String getButtonLabel() {
    String label;
    // The end action must be present. DISPLAY_CATEGORY, ADD_TO_CART and VISUALIZE each get a
    // label; any other action throws.
    switch (catalogItem.action.get()) {
    case DISPLAY_CATEGORY:
      label = getString(R.string.catalog_parametric_validation);
      break;
    case ADD_TO_CART:
      label =
          CartResources.getCartString(
              getContext(), CartResources.CartMessage.recapAddAndCartButton);
      break;
    case VISUALIZE:
      label = getString(R.string.furniture_visualize);
      break;
    default:
      throw new IllegalArgumentException(
          "Unsupported parametric end action : " + catalogItem.action.get());
    }

    return label;
  }

  @Override
  protected final void onNothingSelected() {
    // Gives the parametric state back for this catalog item when nothing is selected.
    catalogController.getParametricState().release(catalogItem);
  }

  @Override
  protected final void prepareSelection() {
    // nothing to do here
  }

  /**
   * Does nothing while detached, because the buttons map is empty and the grid is null then.
   */
  final void updateSelection() {
    if (views.attached) {
      int selected =
          this.catalogController
              .getParametricState()
              .getState()
              .getCount(CountKey.ITEM_COUNT)
              .or(selectedCount);
      for (Map.Entry<Integer, Button> eachEntry : views.buttons.entrySet()) {
        // The Integer key is unboxed for the comparison, so exactly the button whose count equals
        // the selection is activated.
        eachEntry.getValue().setActivated(eachEntry.getKey() == selected);
      }
    }
  }

  @Override
  protected final void updateSelection(Set<DimensionKey> keys) {
    // nothing to do here
  }

  private static final class Views extends ViewHolder {

    private GridLayout grid;

    /**
     * Cleared on detach so that a rebuilt view does not keep buttons from an earlier one.
     */
    private final Map<Integer, Button> buttons = Maps.newHashMap();

    @Override
    public final void onAttach(final View root, final Bundle savedInstanceState) {
      super.onAttach(root, savedInstanceState);
      grid = (GridLayout) root.findViewById(R.id.fragment_parametric_itemcount_grid);
    }

    @Override
    public final void onDetach() {
      super.onDetach();
      grid = null;
      buttons.clear();
    }
  }
}
