/*
 * Recycler-based part chooser list shared by the accessory, shade and theme choosers, which differ
 * only in screen destination and empty text. It builds a PartChooserAdapter for the presenter's
 * selected configuration and lays it out as a linear list with an empty view. When
 * BasePartChooserFragment rebuilds the list, this class turns the chooser entries into section
 * items. Loading changes empty the adapter through runnables posted to the UI thread.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.adapters.PartChooserAdapter;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import java.util.List;

public abstract class PartChooserFragment2 extends BasePartChooserFragment {
    /**
     * Read by ChooserClearRunnable and ChooserRefreshRunnable; it stays null until onCreate.
     */
    PartChooserAdapter adapter;

    public PartChooserFragment2(ActivityScreen.ScreenDestination chooserType) {
        super(chooserType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // presenter was set in onAttach, which the fragment lifecycle runs before onCreate.
        final Configuration configuration = presenter.getState().getSelectedConfiguration();
        adapter = new PartChooserAdapter(this, configuration);
    }

    @Override
    protected final View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_part_chooser_content_sections, container, false);
        // Paired with the removal in onDestroyView, so the presenter is registered once per
        // created view.
        adapter.listeners.add(presenter);

        views.attach(view, savedInstanceState);
        TextView emptyView = (TextView) view.findViewById(R.id.fragment_part_chooser_empty);
        emptyView.setText(getEmptyText());

        views.recycler.setHasFixedSize(true);
        RecyclerUtils recyclerUtils = RecyclerUtils
            .createLinear(views.recycler, adapter)
            .addLayoutItem(getResources().getDimensionPixelOffset(R.dimen.furniture_part_recyclers_item_margins));
        recyclerUtils.emptyView = emptyView;
        recyclerUtils.type = this;
        registerRecycler(recyclerUtils);

        return view;
    }

    @Override
    public void onDestroyView() {
        adapter.listeners.remove(presenter);
        super.onDestroyView();
    }

    @Override
    protected final ScrollCallback createUpdateCallback(final List<ConfigurationRepository.ChooserEntry> items) {
        final ScrollCallback result;
        // Without a view, a shared no-op callback is returned, so dismiss can still hand something
        // to LoadPartsRunnable.
        if (!views.attached) {
            result = EmptyChooserCallback.getInstance();
        } else {
            final List<TypedItem> adapterItems = Lists.newArrayList();
            for (final ConfigurationRepository.ChooserEntry item : items) {
                adapterItems.add(adapter.new PartChooserSectionItem(item));
            }

            // The trailing item, built with the presenter's bottomHeight, is added only when there
            // are sections; e.g. two entries give three items and zero entries give none.
            if (!adapterItems.isEmpty()) {
                adapterItems.add(adapter.new PartChooserSectionItem(true, getPresenterState().bottomHeight));
            }
            result = () -> {
                // The callback runs later, so attachment is checked again before the adapter is
                // touched.
                if (views.attached) {
                    adapter.updateItems(adapterItems);
                }
            };
        }
        return result;
    }

    @Override
    public final void setItems(final List<? extends PartChooserItem> items) {
        final ConfigurationRepository configurationRepository = AppController.getPricingService().getConfigurationRepository();
        getPresenterState().getSelectedConfiguration();
        // Photos from the given items are attached to the presenter's current parts through the
        // configuration repository.
        configurationRepository.attachPhotos(
            items,
            getPresenterState().parts
        );
    }

    @Override
    public final void showLoading() {
        // Both loading callbacks post to the UI thread and empty the adapter there.
        getActivity().runOnUiThread(ChooserRefreshRunnable.create(this));
    }

    @Override
    public final void hideLoading() {
        getActivity().runOnUiThread(ChooserClearRunnable.create(this));
    }
}
