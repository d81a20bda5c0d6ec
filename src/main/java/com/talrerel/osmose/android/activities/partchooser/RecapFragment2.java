/*
 * Lists the configurations held by a RecapController in a recycler, one row per configuration with
 * its selected flag, and forwards row clicks and check changes back to that controller. The
 * controller is fetched on attach and dropped on detach. The list is rebuilt from the controller's
 * selection map whenever filters are set, and this includes every start.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.RecapListAdapter;
import com.talrerel.osmose.android.activities.presenters.RecapController;
import com.talrerel.osmose.android.interfaces.listeners.ConfigurationCheckListener;
import com.talrerel.osmose.android.interfaces.listeners.ConfigurationClickListener;
import com.talrerel.osmose.android.util.recycler.LayoutManagerCachingLinear;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.core.analytics.AppSettings.Section;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.List;
import java.util.Map;

public final class RecapFragment2 extends BaseFragment implements
    ConfigurationClickListener,
    ConfigurationCheckListener {


  private RecapListAdapter adapter;
  private RecapController recapController;

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    // A screen of the wrong type fails at this cast; the explicit throw below covers a null
    // screen.
    recapController =
        (RecapController) productListView.getScreen(targetedController);
    if (recapController == null) {
      throw new ClassCastException(
          getActivity().getLocalClassName() + " must implement RecapController"
      );
    }
    // Notified once the controller is known, before any view exists.
    recapController.onLoading();
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment registers itself for both click and check events, which arrive at the two
    // listener methods at the end of the class.
    adapter = new RecapListAdapter(this, PhotoStyle.CENTER_CROP);
    adapter.clickListeners.add(this);
    adapter.checkListeners.add(this);
  }

  @Nullable
  @Override
  public View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState
  ) {
    final View rootView = inflater.inflate(
        R.layout.basic_recycler, container, false
    );
    final RecyclerView recyclerView =
        rootView.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    final LayoutManagerCachingLinear layoutManager =
        new LayoutManagerCachingLinear(recyclerView.getContext(), 1, false);
    layoutManager.setAutoMeasureEnabled(true);
    registerRecycler(
        RecyclerUtils.createWithLayoutManager(
            layoutManager,
            recyclerView, adapter
        )
    );
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Called with no sections, so the rebuild in setFilters on each start depends on hasSection
    // accepting an empty filter array.
    setFilters();
  }

  @Override
  public void setFilters(final Section... filters) {
    super.setFilters(filters);
    if (CatalogActivityHost.hasSection(null, filters)) {
      // Presized from the selection map. Items follow the map's iteration order: three entries
      // give three rows, each carrying its configuration and selected flag.
      final List<RecapListAdapter.Item> items =
          Lists.newArrayListWithCapacity(
              recapController.getConfigurationSelection().size()
          );
      for (final Map.Entry<Configuration, Boolean> entry : recapController.getConfigurationSelection()
          .entrySet()) {
        items.add(
            adapter.new Item(
                entry.getKey(), entry.getValue()
            )
        );
      }
      adapter.updateItems(items);
    }
  }

  @Override
  public void onDetach() {
    // Cleared before the superclass detaches; the two listener methods use this field directly, so
    // they need an attached fragment.
    recapController = null;
    super.onDetach();
  }

  @Override
  public void onConfigurationSelected(
      final Configuration configuration
  ) {
    recapController.showConfigurationDetails(configuration);
  }

  @Override
  public void setConfigurationSelected(
      final Configuration configuration,
      final boolean selected
  ) {
    recapController.setConfigurationSelected(configuration, selected);
  }
}
