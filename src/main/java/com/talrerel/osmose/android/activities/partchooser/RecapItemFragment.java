/*
 * Shows one configuration's recap lines in a vertical recycler. The configuration comes from the
 * arguments under the key RecapFragment.showRecap writes, and the controller from productListView
 * by targetedController. An adapter exists only when the configuration has furniture; onStart then
 * rebuilds its items from ConfigurationRecapItem.createRecap with the controller's project.
 * Clicking a configuration opens the catalog for its furniture.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.RecapAdapter;
import com.talrerel.osmose.android.listeners.ConfigurationListener;
import com.talrerel.osmose.android.mvp.screens.ProjectDetailsView;
import com.talrerel.osmose.android.navigation.ConfigurationRecapItem;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.storage.Repositories;

import java.util.List;

public final class RecapItemFragment extends BaseFragment implements ConfigurationListener {
  private RecapAdapter adapter;
  private Configuration configuration;
  private ProjectDetailsView controller;

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    controller = (ProjectDetailsView) productListView.getScreen(targetedController);
    // A missing screen is reported as a ClassCastException whose message names the activity.
    if (controller == null) {
      throw new ClassCastException(
          getActivity().getLocalClassName() + " must implement RecapController");
    }
    // Tells the controller that a detail view is loading as soon as the fragment attaches.
    controller.onLoading();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configuration =
        (Configuration) getArguments().getSerializable("tool_recap_item_configuration_key");
    final Furniture furniture = configuration.furniture();
    // Without furniture the adapter stays null, which onCreateView and onClear check for.
    if (furniture != null) {
      adapter =
          new RecapAdapter(this, this, furniture, Repositories.categories().findByFurnitureId(furniture.id()));
    }
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.basic_recycler, container, false);
    final RecyclerView list = (RecyclerView) view.findViewById(R.id.recycler);
    list.setHasFixedSize(true);
    // No adapter exists for a configuration without furniture, and a recycler is only released
    // with one.
    if (adapter != null) {
      registerRecycler(RecyclerUtils.createLinear(list, adapter));
    }
    return view;
  }

  @Override
  public void onClear() {
    // Does nothing after onDetach has cleared controller, or when there is no adapter.
    if (controller == null || adapter == null) {
      return;
    }
    // Reselects all items, then lets the controller refresh.
    adapter.selectAll();
    controller.notifyViews();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Same furniture condition as the adapter creation, so adapter is non-null inside this branch.
    if (configuration.furniture() != null) {
      // Counted before the update, so the range refresh runs only when the adapter already held items,
      // as on a later start.
      final boolean notEmpty = adapter.getItemCount() > 0;
      final List<RecapAdapter.RecapItem> items = Lists.newArrayList();
      for (final ConfigurationRecapItem configurationRecapItem :
          ConfigurationRecapItem.createRecap(configuration, controller.getProject())) {
        items.add(adapter.new RecapItem(configurationRecapItem));
      }
      adapter.updateItems(items);
      if (notEmpty) {
        // Refreshes every row, from 0 to the new item count.
        adapter.updateRange(0, adapter.getItemCount());
      }
    }
  }

  @Override
  public void onDetach() {
    // Nulling controller makes onClear return early once the fragment is detached.
    controller = null;
    super.onDetach();
  }

  @Override
  public void onConfiguration(final Configuration configuration) {
    // Opens the catalog for the clicked configuration's furniture with no extra option.
    CatalogActivity.startForFurniture(
        getActivity(), configuration.furniture(), Optional.absent());
  }
}
