/*
 * Shows the settings items of a settings controller in a recycler list and keeps the rows in step
 * with the controller's change callbacks. newInstance packs the opening mode, source screen and an
 * optional section into the arguments. onAttach fetches and initialises the controller and
 * registers the fragment as its listener until onDetach. onCreateView lays the view out either as
 * a fixed-width transparent popup or as a padded full view, depending on the controller's mode.
 * setFilters rebuilds the rows from the controller's items, and onCollapsed applies the requested
 * section once.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.presenters.SettingsController;
import com.talrerel.osmose.android.adapters.SettingsAdapter;
import com.talrerel.osmose.android.adapters.SettingsAdapter.SettingsItem;
import com.talrerel.osmose.android.mvp.screens.AccountScreen;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.view.item.Item;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.analytics.AppSettings;

import java.util.List;

public final class SettingsFragment extends BaseFragment
    implements AccountScreen.AccountListener, ItemAdapter.CollapseListener {

  /**
   * Argument key for the requested section; onCollapsed removes it after use, so the section is
   * applied at most once.
   */
  private static final String EXPECTED_SECTION = "SettingsSectionMarker";

  /**
   * Kept for the fragment's whole life; it is attached to each new view in onCreateView and
   * detached in onDestroyView, so its recycler reference is null between views.
   */
  private final SettingsViewHolder holder = new SettingsViewHolder();

  private SettingsController settingsController;
  private SettingsAdapter adapter;

  public static SettingsFragment newInstance(
      final ActivityScreen.ScreenDestination fromScreen,
      final Optional<AccountScreen.AccountSection> expectedSection
  ) {
    final SettingsFragment fragment = new SettingsFragment();
    final Bundle arguments = new Bundle();

    // The section is stored only when present, so its absence leaves no key for onCollapsed to
    // find.
    putOpeningArguments(arguments, BaseFragment.OpeningMode.NORMAL, fromScreen);
    if (expectedSection.isPresent()) {
      arguments.putSerializable(EXPECTED_SECTION, expectedSection.get());
    }

    fragment.setArguments(arguments);

    return fragment;
  }

  @Override
  public final void onAttach(final Context context) {
    super.onAttach(context);
    // targetedController comes from the base class; a null screen is reported as a
    // ClassCastException naming the activity's class.
    settingsController = (SettingsController) productListView.getScreen(targetedController);

    if (settingsController == null) {
      throw new ClassCastException(
          getActivity().getLocalClassName() + " must implement SettingsController"
      );
    }

    if (!settingsController.isActive()) {
      settingsController.initMode();
    }

    // Registered here and cleared in onDetach, so controller callbacks reach the fragment only
    // while it is attached.
    settingsController.setListener(this);
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter is built once per fragment and reused by each view; setFilters skips rebuilding
    // while it is still null.
    adapter = new SettingsAdapter(this);
  }

  @Override
  public final View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState
  ) {
    final View settingsView = inflater.inflate(
        R.layout.fragment_settings, container, false
    );
    holder.attach(settingsView, savedInstanceState);

    holder.recyclerView.setHasFixedSize(true);
    final RecyclerUtils recyclerUtils = RecyclerUtils.createLinear(holder.recyclerView, adapter);
    recyclerUtils.type = this;

    registerRecycler(recyclerUtils);

    final Resources resources = getResources();
    switch (settingsController.getMode()) {
      case AccountScreen.AccountViewType.POPUP:
        // Layout params exist here because inflate got the container as its root; in popup mode
        // only the width is replaced.
        final ViewGroup.LayoutParams params = settingsView.getLayoutParams();
        params.width = getResources().getDimensionPixelSize(R.dimen.visualization_settings_width);
        settingsView.setLayoutParams(params);
        settingsView.setBackgroundColor(
            TextUtils2.getColor(getContext(), R.color.background_transparent)
        );
        settingsView.setPadding(0, 0, 0, 0);
        break;

      default:
        settingsView.setBackgroundColor(
            TextUtils2.getColor(getContext(), R.color.background_darker)
        );

        // Outside popup mode the view gets equal side padding from settings_side_margin and none
        // at top and bottom.
        final int side = resources.getDimensionPixelOffset(R.dimen.settings_side_margin);
        final int vertical = 0;
        settingsView.setPadding(side, vertical, side, vertical);
        break;
    }

    // Focus taken here is given up again in onPause.
    settingsView.requestFocus();

    return settingsView;
  }

  @Override
  public final void onDestroyView() {
    holder.detach();
    super.onDestroyView();
  }

  @Override
  public final void onResume() {
    super.onResume();
    settingsController.checkStoreModeLock();
  }

  @Override
  public final void onPause() {
    // Focus is cleared before super.onPause; getView must not be null at this point.
    getView().clearFocus();
    super.onPause();

    // The keyboard is hidden for whichever view of the activity holds focus after the clear above.
    ViewAnimations.hideKeyboard(getActivity().getCurrentFocus());
  }

  @Override
  public final void onDetach() {
    // The listener is cleared before the controller reference is dropped, so the controller keeps
    // no link to a detached fragment.
    settingsController.setListener(null);
    settingsController = null;

    super.onDetach();
  }

  @Override
  public final void setFilters(final AppSettings.Section... filters) {
    super.setFilters(filters);
    // Rows are rebuilt only when the filters include SETTINGS and onCreate has already made the
    // adapter; each controller item becomes one adapter item, in order, and updateItems replaces
    // the list.
    if (CatalogActivityHost.hasSection(AppSettings.Section.SETTINGS, filters) && (adapter != null)) {
      final List<SettingsItem> items = Lists.newArrayListWithCapacity(
          settingsController.getItems().size()
      );

      for (final Item item : settingsController.getItems()) {
        items.add(adapter.createItem(item));
      }
      adapter.updateItems(items);
    }
  }

  @Override
  public final void onItemsChanged() {
    // The items reread their values, so every row is bound again.
    adapter.notifyDataSetChanged();
  }

  @Override
  public final void onValueChanged(final Item item) {
    // Looks up an adapter item built from the changed item. A miss (-1) is ignored.
    final int position = adapter.indexOf(adapter.createItem(item));
    if (position >= 0) {
      adapter.notifyItemChanged(position);
    }
  }

  @Override
  public final void onPairChanged(final Item sourceItem, final Item targetItem) {
    final int sourcePosition = adapter.indexOf(adapter.createItem(sourceItem));
    // Nothing happens when the source row is missing, even if the target row exists.
    if (sourcePosition >= 0) {
      final int targetPosition = adapter.indexOf(adapter.createItem(targetItem));

      // After scrolling to the source row, the target row, if present, is highlighted and selected.
      ViewAnimations.scrollToPosition(
          holder, holder.recyclerView, sourcePosition, true, () -> {
            if (targetPosition >= 0) {
              adapter.highlighted = Optional.of(targetPosition);
              adapter.selectPosition(targetPosition);
            }
          }
      );
    }
  }

  @Override
  public final void onCollapsed() {
    // The requested section is applied on the first collapse only; removing the key stops later
    // collapses from setting it again.
    if (getArguments().containsKey(EXPECTED_SECTION)) {
      settingsController.setSection(
          (AccountScreen.AccountSection) getArguments().getSerializable(EXPECTED_SECTION)
      );
      getArguments().remove(EXPECTED_SECTION);
    }
  }

  private static final class SettingsViewHolder extends ViewPresenter {

    private RecyclerView recyclerView;

    @Override
    public final void onAttach(final View view, final Bundle savedInstanceState) {
      recyclerView = (RecyclerView) view.findViewById(R.id.fragment_settings_recycler);
    }

    @Override
    public final void onDetach() {
      recyclerView = null;
    }
  }
}
