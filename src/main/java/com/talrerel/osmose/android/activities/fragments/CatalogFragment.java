/*
 * Lists catalogs in a recycler and hands a chosen catalog to the host's CatalogView screen, which
 * is found through the screen destination given to newInstance. setFilters loads catalogs only
 * while the adapter is empty. It streams them from the catalog cache on an IO thread and collects
 * them on the main thread. When the stream completes it appends a spacer item and replaces the
 * adapter's content in one call. A failure is sent to the host as a warning report instead.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.adapters.CatalogAdapter;
import com.talrerel.osmose.android.interfaces.listeners.CatalogListener;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loaders.CatalogCache;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.util.List;

public final class CatalogFragment extends BaseFragment implements CatalogListener {

    private CatalogAdapter adapter;
    private CatalogView catalogController;

    public final static CatalogFragment newInstance(final ActivityScreen.ScreenDestination screen) {
        final CatalogFragment fragment = new CatalogFragment();
        final Bundle arguments = new Bundle();
        // Drawer mode is chosen when the destination's name contains "DRAWER" after upper-casing,
        // so the case of the name does not matter. Any other name gives NORMAL.
        putOpeningArguments(arguments, screen.name().toUpperCase().contains("DRAWER") ? OpeningMode.DRAWER : OpeningMode.NORMAL, screen);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // A screen of the wrong type fails in the cast itself. The null check covers a host that
        // returns no screen, which the cast lets through.
        this.catalogController = (CatalogView) productListView.getScreen(targetedController);
        if (this.catalogController == null) {
            throw new ClassCastException(this.getActivity().getLocalClassName() + " must implement CatalogController");
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new CatalogAdapter(this);
        // Catalog picks in the adapter come back through showCatalog.
        adapter.catalogListeners.add(this);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.basic_recycler, container, false);
        final RecyclerView recycler = (RecyclerView) view.findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        // Each item gets a margin taken from the catalog_recyclers_itemsmargin dimension.
        registerRecycler(
                RecyclerUtils.createLinear(recycler, adapter)
                    .addLayoutItem(getResources().getDimensionPixelOffset(R.dimen.catalog_recyclers_itemsmargin))
        );
        return view;
    }

    @Override
    public final void refreshScreen() {
        super.refreshScreen();
        // Nothing else asks a newly shown list for its catalogs: every section counts as changed.
        setFilters();
    }

    @Override
    public final void onDetach() {
        // Nulled so showCatalog and setFilters cannot reach the host screen after detach.
        this.catalogController = null;
        super.onDetach();
    }

    @Override
    public final void showCatalog(final Catalog catalog) {
        catalogController.showCatalog(catalog);
    }

    @Override
    public final void setFilters(final AppSettings.Section... changed) {
        if (CatalogActivityHost.hasSection(null, changed)) {
            // A list that is already filled is never reloaded here. Only an empty adapter starts a
            // load.
            if (adapter.getItemCount() <= 0) {
                final List<CatalogAdapter.CatalogItem> items = Lists.newArrayList();
                final CatalogFragment fragment = this;
                final CatalogCache catalogs = DataLayerFactory.catalogs();
                // Read once on the main thread before subscribing, so the cache emits according to
                // the search visibility at that moment.
                final boolean searchVisible = catalogController.isSearchVisible();
                // Stored under the CATALOG key, so each new load takes the place of the previous
                // subscription's entry.
                subscriptions.replace(
                        SubscriptionKey.CATALOG,
                        io.reactivex.Flowable.create(emitter -> CatalogCache.emitCatalogs(catalogs, searchVisible, emitter), io.reactivex.BackpressureStrategy.BUFFER)
                                .cast(Catalog.class)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(
                                        catalog -> {
                                            // Items only collect here, on the main thread. The
                                            // adapter stays unchanged until the stream completes.
                                            items.add(fragment.adapter.new CatalogItem(catalog));
                                        },
                                        throwable -> {
                                            // In RxJava the error and completion callbacks are
                                            // exclusive, so after an error the collected items are
                                            // never shown.
                                            fragment.productListView.onReport(ReportBuilder.warning(throwable).withMessage(fragment.getString(R.string.error_generic)).report);
                                        },
                                        () -> {
                                            // The trailing spacer, sized by the search factory's
                                            // bottomHeight, is added only when there is at least
                                            // one catalog. An empty result leaves the adapter
                                            // empty, so the next setFilters tries again.
                                            if (!items.isEmpty()) {
                                                items.add(fragment.adapter.new CatalogItem(true, fragment.catalogController.getSearchFactory().bottomHeight));
                                            }
                                            fragment.adapter.updateItems(items);
                                        }
                                )
                );
            }
        }
    }

    /**
     * Keys for the fragment's subscription map. The catalog load is the only one.
     */
    private enum SubscriptionKey {
        CATALOG
    }

}
