/*
 * Shared base for the part chooser list fragments. On attach it registers with the pricing service
 * and with the presenter found by its screen destination, and it undoes both on detach. Rebuilding
 * the list runs through dismiss: it collects the presenter's chooser entries and their
 * optionables, asks the subclass for an update callback, and hands both to LoadPartsRunnable on
 * the UI thread. If the navigation item has a section, only entries for that section are
 * collected. Subclasses supply the view, the update callback and the empty text, and the binder's
 * attached flag guards each step that touches the view.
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
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.navigation.SectionSelection;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.Dismissable;
import com.talrerel.osmose.android.mvp.screens.PartChooserScreen;
import com.talrerel.osmose.android.mvp.screens.PartListView;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cache.SceneController;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository;
import com.talrerel.osmose.core.listener.AccessoryListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import java.util.List;

public abstract class BasePartChooserFragment
extends BaseFragment implements Dismissable, PartListView, ItemAdapter.CollapseListener, AccessoryListener, ProjectListener {
    /**
     * Holds the recycler reference between attach and detach; its attached flag is checked before
     * any view work.
     */
    protected final RecyclerViewBinder views = new RecyclerViewBinder();

    protected PartChooserScreen presenter;
    protected SectionSelection navigationItem;
    private final ActivityScreen.ScreenDestination chooserType;

    public BasePartChooserFragment(ActivityScreen.ScreenDestination chooserType) {
        this.chooserType = chooserType;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        AppController.getPricingService().addListener(this);
        // productListView comes from BaseFragment; the cast requires the screen under chooserType
        // to be a PartChooserScreen.
        presenter = (PartChooserScreen) productListView.getScreen(chooserType);
        presenter.addListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Arguments must have been set by a newInstance factory; without them getArguments returns
        // null and this line throws.
        navigationItem = (SectionSelection) args.getSerializable(CHOOSER_NAVIGATION_ITEM_KEY);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onDestroyView() {
        // Detaching before calling super clears the recycler reference that the binder holds.
        views.detach();
        super.onDestroyView();
    }

    @Override
    public void refreshScreen() {
        super.refreshScreen();
        // A refresh stands for a change of every section, so the list is rebuilt from the
        // presenter state.
        setFilters();
    }

    @Override
    public final void showProject(Project project) {

    }

    @Override
    public void onDetach() {
        AppController.getPricingService().removeListener(this);
        // Undoes the two registrations made in onAttach; presenter is cleared afterwards so the
        // fragment keeps no reference to the screen once it is detached.
        if (presenter != null) {
            presenter.removeListener(this);
        }
        presenter = null;
        super.onDetach();
    }

    @Override
    public final void setLoading(final boolean enabled) {
        if (views.attached) {
            // The rebuild is deferred to the recycler's message queue through
            // FragmentInitRunnable, which calls setFilters with PRICE_CONFIGURABLE.
            views.recycler.post(FragmentInitRunnable.create(this));
        }
    }

    @Override
    public final void setFilters(final AppSettings.Section... sections) {
        super.setFilters(sections);

        // When this holds and the presenter is not in showAll, dismiss rebuilds the list;
        // refreshScreen reaches here with an empty sections array.
        if (CatalogActivityHost.hasSection(null, sections) && !presenter.getState().showAll) {
            dismiss();
        }
    }

    @Override
    public final void selectAccessory(Accessory accessory) {}

    @Override
    public final void next() {}

    @Override
    public final void previous() {
        presenter.getItems();
    }

    @Override
    public final void onCollapsed() {
        // When the adapter reports a collapse, the presenter is asked to hideEmpty.
        presenter.hideEmpty();
    }

    @Override
    public void showReport(SceneController.ElementLoadStatus status) {

    }

    @Override
    public final void dismiss() {
        if (views.attached) {
            final List optionables = Lists.newArrayList();
            final Optional<ConfigurationRepository.ChooserEntry> selectedSection = navigationItem.section;
            final List<ConfigurationRepository.ChooserEntry> items = Lists.newArrayList();
            for (final ConfigurationRepository.ChooserEntry currentEntry : presenter.getState().parts) {
                // An absent section keeps every entry; e.g. with entries A, B and C and section B,
                // only B and its optionables are collected.
                if (selectedSection.isPresent() && !currentEntry.equals(selectedSection.get())) {
                    continue;
                }
                items.add(currentEntry);
                for (final PartChooserItem item : currentEntry.alternatives) {
                    final Optional currentOptionable = item.asOptionable();
                    if (currentOptionable.isPresent()) {
                        optionables.add(currentOptionable.get());
                    }
                }
            }

            final ScrollCallback callback = createUpdateCallback(items);
            // The callback is built while the view is known to be attached; LoadPartsRunnable
            // checks again when it runs on the UI thread.
            getActivity().runOnUiThread(LoadPartsRunnable.create(this, optionables, callback));
        }
    }

    /**
     * Turns the chosen entries into a callback that updates the list; it runs after the
     * optionables have been stored.
     */
    protected abstract ScrollCallback createUpdateCallback(final List<ConfigurationRepository.ChooserEntry> items);

    protected abstract String getEmptyText();

    /**
     * Needs an attached fragment, since presenter is null before onAttach and after onDetach.
     */
    protected final PartChooserScreen.PartChooserState getPresenterState() {
        return presenter.getState();
    }

    /**
     * Keeps the chooser's RecyclerView, looked up by id on attach and dropped on detach.
     */
    final static class RecyclerViewBinder extends ViewPresenter {
        RecyclerView recycler;

        @Override
        public final void onAttach(View view, Bundle savedInstanceState) {
            recycler = (RecyclerView) view.findViewById(R.id.fragment_part_chooser_recycler);
        }

        @Override
        public final void onDetach() {
            recycler = null;
        }
    }

    /**
     * Bundle key that the newInstance factories and onCreate share for the SectionSelection
     * argument.
     */
    static final String CHOOSER_NAVIGATION_ITEM_KEY = "CHOOSER_NAVIGATION_ITEM_KEY";
}
