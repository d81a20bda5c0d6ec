/*
 * Shows the slides of the home controller's current selection as a two-column grid where at most
 * one slide is highlighted. onAttach finds the HOME screen and registers this fragment with
 * addSlide; onDetach removes it again. onCreate builds the adapter, with this fragment listening
 * to its items, and the single-selection helper before onCreateView hands them to the recycler.
 * showContent, run on every start, rebuilds the items from homeController.getSelection() and then
 * reapplies the highlight through showSelectedSlide; tapping a slide updates the highlight and
 * asks the controller to show that slide.
 */
package com.talrerel.osmose.android.activities.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.adapters.HomeSlidesAdapter;
import com.talrerel.osmose.android.adapters.HomeSlidesAdapter.HomeSlideItem;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.HomeView;
import com.talrerel.osmose.android.mvp.screens.SlideView;
import com.talrerel.osmose.android.listeners.HomeSlideListener;
import com.talrerel.osmose.android.util.recycler.ActionModeSelector;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

import java.util.List;

/**
 * Liste des slides de la Home Page.
 */
public final class HomeSlidesFragment extends BaseFragment implements SlideView, HomeSlideListener {

  /**
   * Set between onAttach and onDetach; showContent and showSelectedSlide use it without a null
   * check, unlike onSlideSelected.
   */
  private HomeView homeController;

  private HomeSlidesAdapter slidesAdapter;
  private ActionModeSelector<HomeSlideItem> selection;

  /**
   * Mode constants passed to showSelectedSlide. values returns a copy, so callers cannot alter the
   * shared array.
   */
  public static final class SlideLoadMode {

    public static final int SLIDES_LOADED = 1;
    public static final int SLIDE_SELECTED = 2;

    private static final int[] VALUES = { SLIDES_LOADED, SLIDE_SELECTED };

    public static int[] values() {
      // Callers get a copy, so the shared array cannot be changed from outside.
      return VALUES.clone();
    }

    protected SlideLoadMode() {
    }
  }

  /* == PAGE VIEW == */

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    homeController = (HomeView) productListView.getScreen(ActivityScreen.ScreenDestination.HOME);
    if (homeController == null) {
      throw new ClassCastException(getActivity().getLocalClassName() + " must implement HomeController");
    }
    // Paired with removeSlide in onDetach.
    homeController.addSlide(this);
  }

  @Override
  public final void onDetach() {
    // Unregisters only when a controller was obtained.
    if (homeController != null) {
      homeController.removeSlide(this);
    }
    homeController = null;
    super.onDetach();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    slidesAdapter = new HomeSlidesAdapter(this);
    // Registering this fragment routes item events from the adapter to onSlideSelected.
    slidesAdapter.listeners.add(this);
    // SINGLE_SELECTION keeps at most one highlighted item.
    selection = new ActionModeSelector<HomeSlideItem>(slidesAdapter, ActionModeSelector.SelectionMode.SINGLE_SELECTION);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_home_slides_grid, container, false);
    RecyclerView recycler = (RecyclerView) view.findViewById(R.id.fragment_home_slides_recycler);
    recycler.setHasFixedSize(true);
    // Two columns, with the item margin taken from a dimension resource; the empty view is
    // attached to the same configuration before it is registered.
    RecyclerUtils recyclerConfig =
        RecyclerUtils.createGrid(recycler, slidesAdapter).setSpanCount(2)
            .addLayoutItem(getResources().getDimensionPixelOffset(R.dimen.homeslides_recyclers_itemsmargin));
    recyclerConfig.emptyView = view.findViewById(R.id.fragment_home_slides_empty);
    registerRecycler(recyclerConfig);
    return view;
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Content is rebuilt on each start, so the grid matches the controller's selection at that
    // moment.
    showContent();
  }

  /* == CONTENT == */

  @Override
  public final void showContent() {
    List<HomeSlideItem> items = Lists.newArrayList();
    for (HomeSlide homeSlide : homeController.getSelection().slides) {
      items.add(slidesAdapter.createItem(homeSlide));
    }
    /* Adds a padding item at the end of the grid when requested. */
    if (!items.isEmpty() && getArguments() != null) {
      // A padding item is added only when there are real items and the argument is above zero: 3
      // slides with padding 48 give 4 items, the last being HomeSlideItem(true, 48); no slides
      // gives an empty list with no padding.
      int padding = getArguments().getInt("HOME_SLIDES_PADDING_TAG", 0);
      if (padding > 0) {
        items.add(slidesAdapter.new HomeSlideItem(true, padding));
      }
    }
    slidesAdapter.updateItems(items);
    // The highlight is reapplied after the items are replaced.
    showSelectedSlide(SlideLoadMode.SLIDES_LOADED);
  }

  @Override
  public final void showSelectedSlide(int mode) {
    // An absent selected slide clears the highlight; otherwise a new item is built from the slide
    // rather than looked up among the adapter's items.
    HomeSlide slide = homeController.getSelection().selectedSlide.orNull();
    if (slide == null) {
      selection.clearSelection();
    } else {
      selection.handleItemLongClick(slidesAdapter.createItem(slide));
    }
  }

  /* == HOMESLIDE == */

  @Override
  public final void accept(Optional<PhotoPointOfInformation> pointOfInformation) {
  }

  @Override
  public final void onCommentsSelected() {
  }

  @Override
  public final void onSlideSelected(HomeSlide slide) {
    // The highlight is updated first, then the controller is told, with this fragment as source
    // and SLIDE_SELECTED as mode.
    selection.handleItemClick(slidesAdapter.createItem(slide));
    if (homeController != null) {
      homeController.showSlide(Optional.of(this), slide, SlideLoadMode.SLIDE_SELECTED);
    }
  }
}
