/*
 * Keeps one configuration draft for a datasheet and passes events on to whatever views have
 * registered. When a configuration id arrives, it waits for the configuration and its furniture's
 * comments to be read. It then refills the draft with them and a computed list of description
 * tabs, and calls each registered view through the listener interfaces it implements. The other
 * callbacks only forward to the listeners of one interface each, or clear the draft. A view must
 * be registered through onSelect before a load to be told about it.
 */
package com.talrerel.osmose.android.activities.presenters;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.adapters.DescriptionAdapter;
import com.talrerel.osmose.android.catalog.listeners.ConfigurationView;
import com.talrerel.osmose.android.catalog.listeners.LifecycleListener;
import com.talrerel.osmose.android.catalog.listeners.PageListener;
import com.talrerel.osmose.android.mvp.catalog.listeners.AlbumListener;
import com.talrerel.osmose.android.presentation.catalog.listeners.BackListener;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.database.tables.CommentsTable;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Comment;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.storage.Repositories;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

/**
 * Datasheet screen: loads the configuration a datasheet shows with its comments into the draft,
 * and tells the registered views (datasheet, reviews, album) when it is loaded and when the
 * reviews or the album open and close.
 */
public final class DatasheetController extends BaseFragment implements ConfigurationView {
    /**
     * The same draft object is handed out by getDraft; fill and onClear reset it in place, so a
     * reference held elsewhere keeps seeing the current content.
     */
    private final ConfigurationDraft draft = new ConfigurationDraft();
    /**
     * Registered views, in registration order and typed as Object; each callback picks out the
     * ones that implement the interface it needs.
     */
    private final List<Object> listeners = new ArrayList<>();

    public DatasheetController(final ScreenDestination destination) {
        super(destination);
    }

    @Override
    public final void onSelect(final Object object) {
        // Duplicate registrations are ignored, so a view is notified once per event and a single
        // onDeselect removes it.
        if (!listeners.contains(object)) {
            listeners.add(object);
        }
    }

    @Override
    public final void onDeselect(final Object object) {
        listeners.remove(object);
    }

    /**
     * Loads the configuration and the comments of its furniture into the draft, at once, so that
     * the views find them when they start; the views are then told. A failed load is reported.
     */
    @Override
    public final void onConfigurationLoaded(final long id, final Optional<ParametricInformation> parametricInformation) {
        // Set before the try, so it stays set even when the load fails and is reported.
        ready = true;
        try {
            // blockingFirst waits on the calling thread for the first configuration emitted; an
            // empty or failed stream throws a RuntimeException, which lands in the catch below.
            final Configuration configuration = Flowable.<Configuration>create(
                    emitter -> com.talrerel.osmose.core.configuration.ConfigurationLoader.emitConfiguration(
                        DataLayerFactory.configurations(), id, parametricInformation, emitter),
                    BackpressureStrategy.BUFFER)
                .blockingFirst();
            // The cast assumes the COMMENTS cache entry is a CommentsTable; a ClassCastException
            // is also caught and reported.
            final CommentsTable table = (CommentsTable) Repositories.instance.cache.getCache(CacheDatabase.CacheType.COMMENTS);
            // All comments for the furniture id are collected once the query completes; an empty
            // list later hides the reviews tab.
            final List<Comment> comments = Flowable.<Comment>create(
                    emitter -> CommentsTable.queryComments(table, configuration.furniture().id(), emitter),
                    BackpressureStrategy.BUFFER)
                .toList()
                .blockingGet();
            // fill runs only when both reads succeeded, so a failed load leaves the previous draft
            // untouched.
            fill(configuration, comments);
        } catch (final RuntimeException e) {
            report(e);
        }
    }

    private void fill(final Configuration configuration, final List<Comment> comments) {
        // Cleared first because the lists below are appended to, and entries from a previous load
        // would otherwise accumulate.
        draft.reset();
        draft.configuration = configuration;
        // A configuration under an id of its own was changed from its furniture's default one.
        draft.modified = configuration.getId() != configuration.furniture().id();
        draft.comments.addAll(comments);
        draft.articles.addAll(tabsOf(configuration.furniture(), comments));
        // A copy is iterated, so a view that registers or unregisters during a call does not break
        // the loop; a view implementing several interfaces gets each call, in this order.
        for (final Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof BackListener) {
                ((BackListener) listener).loadContent();
            }
            if (listener instanceof LifecycleListener) {
                ((LifecycleListener) listener).onShow();
            }
            if (listener instanceof AlbumListener) {
                ((AlbumListener) listener).onAlbumChanged();
            }
        }
    }

    /**
     * The details first, then the catalog's tabs in the server's order, each after a divider. The
     * reviews and the album show only when there is something in them.
     */
    private static List<DescriptionAdapter.DescriptionTab> tabsOf(final Furniture furniture, final List<Comment> comments) {
        final List<DescriptionAdapter.DescriptionTab> tabs = new ArrayList<>();
        // Numbers every entry from 0, dividers included.
        int position = 0;
        tabs.add(new DescriptionAdapter.DescriptionTab(FurnitureDescTabs.DETAILS, position++));
        for (final FurnitureDescTabs.ServerTabs serverTab : furniture.catalog().getFurnitureDescriptionTabs()) {
            final FurnitureDescTabs tab;
            switch (serverTab) {
                case MORE_DETAILS:
                    tab = FurnitureDescTabs.DETAILS_MORE;
                    break;
                case PRESENTATION:
                    tab = FurnitureDescTabs.FULL_DESC;
                    break;
                case REVIEWS:
                    // With no comments the reviews tab and its divider are left out.
                    tab = comments.isEmpty() ? null : FurnitureDescTabs.COMMENTS;
                    break;
                case ALBUM:
                    tab = furniture.albumPhotos().isEmpty() ? null : FurnitureDescTabs.ALBUM;
                    break;
                default:
                    // Server tabs not mapped here are dropped along with their divider.
                    tab = null;
                    break;
            }
            // For server tabs MORE_DETAILS, REVIEWS and ALBUM, with no comments and some album
            // photos, the list is DETAILS 0, DIVIDER 1, DETAILS_MORE 2, DIVIDER 3, ALBUM 4.
            if (tab != null) {
                tabs.add(new DescriptionAdapter.DescriptionTab(FurnitureDescTabs.DIVIDER, position++));
                tabs.add(new DescriptionAdapter.DescriptionTab(tab, position++));
            }
        }
        return tabs;
    }

    private void report(final Throwable error) {
        // With no activity attached the error is dropped.
        if (activity != null) {
            activity.onReport(ReportBuilder.warning(error).report);
        }
    }

    /** The user opens the album at the given photo. */
    @Override
    public final void onCountChanged(final int count) {
        // The count is passed unchanged to every page listener as the selected page.
        for (final Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof PageListener) {
                ((PageListener) listener).onPageSelected(count);
            }
        }
    }

    @Override
    public final void onClear() {
        // Empties the draft while keeping the same object; listeners are not told.
        draft.reset();
    }

    @Override
    public final ConfigurationDraft getDraft() {
        return draft;
    }

    /** The album closes. */
    @Override
    public final void onSave() {
        for (final Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof PageListener) {
                ((PageListener) listener).onRefresh();
            }
        }
    }

    /** The user opens the reviews. */
    @Override
    public final void onCancel() {
        // Lifecycle listeners get onHide, the counterpart of the onLoad that onClose sends.
        for (final Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof LifecycleListener) {
                ((LifecycleListener) listener).onHide();
            }
        }
    }

    /** The reviews close. */
    @Override
    public final void onClose() {
        for (final Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof LifecycleListener) {
                ((LifecycleListener) listener).onLoad();
            }
        }
    }
}
