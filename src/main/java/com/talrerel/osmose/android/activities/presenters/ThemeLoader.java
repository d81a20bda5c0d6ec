/*
 * Presents the cart as a flat list of rows grouped by project, computes the price totals shown
 * with it, and runs the confirmation dialogs for deleting one row or emptying the cart. Loading,
 * recap sending and configuration opening all run as subscriptions in taskRunner, keyed by
 * CartTask. onStop disposes all of them and detaches listeners from open dialogs, and
 * onCreateScreen gives dialogs found again by tag this instance's listeners. onSave and onRestore
 * carry selectedItem across recreation so the delete-one confirmation still has its row.
 * Registered ContentControllers are called when each refresh starts and again when it completes.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.ConfirmDialogFragment;
import com.talrerel.osmose.android.cart.process.rows.ConfigRow;
import com.talrerel.osmose.android.cart.process.rows.ProjectBottomSeparatorRow;
import com.talrerel.osmose.android.cart.process.rows.ProjectRow;
import com.talrerel.osmose.android.cart.process.rows.ProjectTopSeparatorRow;
import com.talrerel.osmose.android.cart.process.rows.AdsRow;
import com.talrerel.osmose.android.cart.process.rows.SortableRow;
import com.talrerel.osmose.android.cart.process.rows.TextRow;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.FilterablePresenter;
import com.talrerel.osmose.android.mvp.screens.RecapScreen;
import com.talrerel.osmose.android.mvp.views.controllers.ContentController;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.CartResources.CartMessage;
import com.talrerel.osmose.android.util.CartResources.CartStyle;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.loader.ConfiguratorOpener;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.Placement;
import com.talrerel.osmose.core.geometry.FloatQuaternion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Cart fragment listing the cart content by project
 * and handling its delete dialogs.
 */
public final class ThemeLoader extends BaseFragment implements FilterablePresenter {

    /** Running cart tasks, by {@link CartTask}. */
    final DisposableMap taskRunner = new DisposableMap();
    /** Register content presenters. (to be notified of updates). */
    private final PresenterRegistry presenterRegistry = new PresenterRegistry();
    /**
     * Rows rebuilt by refresh's completion callback and read by getItems, clearFilter and
     * getSearchState.
     */
    private final List<SortableRow> items = Lists.newArrayList();
    /**
     * Held as a field so the same instance is set on newly shown dialogs and reattached to
     * restored ones in onCreateScreen.
     */
    private final DialogInterface.OnClickListener deleteOneListener = new DeleteOneClickListener(this);
    /**
     * Created through the factory with this fragment, so a confirmed empty-cart dialog can reach
     * taskRunner and refresh.
     */
    private final DialogInterface.OnClickListener deleteAllListener = CartDialogClickListener.create(this);
    /** Row awaiting delete confirmation. */
    SortableRow selectedItem;

    public ThemeLoader(ActivityScreen.ScreenDestination screenDestination) {
        super(screenDestination);
    }

    @Override
    public final void onAction(OpeningMode openingMode) {
        this.openingMode = openingMode;
        ready = true;
    }

    @Override
    public final void onRestore(Bundle savedInstance) {
        // The superclass restores its own state first.
        super.onRestore(savedInstance);
        // savedInstance is null on a first creation, and then selectedItem stays unset.
        if (savedInstance != null) {
            // Read under the same key that onSave writes, which is also the delete-one dialog tag.
            selectedItem = (SortableRow) savedInstance.getSerializable(DialogTag.DELETE_ONE_ITEM.tag(this));
        }
    }

    @Override
    public final void onCreateScreen() {
        super.onCreateScreen();
        // Retrieve existing dialogs and update listeners.
        final ConfirmDialogFragment acknowledgeAll = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogTag.DELETE_ALL.tag(this));
        // A dialog is found only if one is open under this fragment's tag; otherwise there is
        // nothing to rewire.
        if (acknowledgeAll != null) {
            acknowledgeAll.clickListener = deleteAllListener;
        }
        final ConfirmDialogFragment acknowledgeOneDelete =
                (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogTag.DELETE_ONE_ITEM.tag(this));
        if (acknowledgeOneDelete != null) {
            acknowledgeOneDelete.clickListener = deleteOneListener;
        }
    }

    @Override
    public final void addItem(Object o) {
        // Only ContentController instances are registered; any other object is ignored.
        if (o instanceof ContentController) {
            presenterRegistry.presenters.add((ContentController) o);
        }
    }

    @Override
    public final void removeItem(Object o) {
        // Removing an object that was never registered leaves the set unchanged.
        presenterRegistry.presenters.remove(o);
    }

    @Override
    public final void onStop() {
        // Disposing first keeps pending callbacks such as refresh or error reports from running
        // once the screen has stopped.
        taskRunner.disposeAll();
        // Both dialog tags are checked, so an open delete-one or delete-all dialog keeps no
        // listener pointing at this instance.
        for (DialogTag value : DialogTag.values()) {
            final BaseDialogFragment deleteDialog =
                    (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(value.tag(this));
            if (deleteDialog != null) {
                deleteDialog.clearListeners();
            }
        }
        super.onStop();
    }

    @Override
    public final void onSave(Bundle outState) {
        super.onSave(outState);
        final SortableRow item = selectedItem;
        // With no row awaiting confirmation nothing is written, and onRestore then leaves
        // selectedItem null.
        if (item != null) {
            outState.putSerializable(DialogTag.DELETE_ONE_ITEM.tag(this), item);
        }
    }

    /**
     * A click on a configuration row opens the delete confirmation for that row.
     */
    @Override
    public final void onPartAdded(ConfigRow mRowClicked, int viewAdapterPosition) {
        showDeleteDialog(mRowClicked);
    }

    /**
     * A click on a project row opens the same dialog, with project wording.
     */
    @Override
    public final void onSubPartAdded(ProjectRow mRowClicked, int i) {
        showDeleteDialog(mRowClicked);
    }

    @Override
    public final void onPartRemoved(ConfigRow configRow, int adapterPosition) {
        // The configuration is copied so the row's recap is left untouched; the copy gets id -1
        // and a placement built from no-argument FloatVector3 and FloatQuaternion.
        final Configuration copy = configRow.recap.getConfiguration().copy();
        copy.setId(-1L);
        copy.setTransformations(new Placement(new FloatVector3(), new FloatQuaternion()));
        // The open runs under taskRunner, and a failure is reported as a warning carrying the
        // copied configuration.
        ConfiguratorOpener.openConfiguration(
                taskRunner,
                copy,
                ProjectState.LoadMode.CLEAN_LOAD_CONFIG,
                Optional.absent(),
                error -> activity.onReport(
                        ReportBuilder.warning(error)
                                .withConfiguration(copy).report
                )
        );
    }

    @Override
    public final void onSubPartRemoved(ProjectRow mRowClicked, int i) {
        // The project is copied with id -1 and an empty name before opening, so the cart's own
        // project object is not modified.
        final Project copy = mRowClicked.project.copy();
        copy.setId(-1L);
        copy.setName("");
        ConfiguratorOpener.openProject(
                taskRunner,
                error -> activity.onReport(
                        ReportBuilder.warning(error).withProject(copy).report
                ),
                copy,
                false
        );
    }

    @Override
    public final void onPartMoved(ConfigRow configRow, int adapterPosition) {
        // Sends the row's recap and calls refresh on success, so the list reflects the result;
        // errors are reported with the row's configuration.
        AppController.getRecapService().sendRecapView(
                taskRunner,
                this::refresh,
                error -> activity.onReport(
                        ReportBuilder.error(error).withConfiguration(configRow.recap.getConfiguration()).report
                ),
                configRow.recap
        );
    }

    @Override
    public final void onPartUpdated(ConfigRow configRow, int adapterPosition) {
        // The options are loaded again for the updated configuration before the recap is recomputed
        // and saved, so the new recap reflects them. Swapping these steps would recompute from the
        // previous options.
        DataLayerFactory.options().loadForConfiguration(configRow.recap.getConfiguration());
        // Same sending as onPartMoved, now working from the freshly loaded options.
        AppController.getRecapService().sendRecapView(
                taskRunner,
                this::refresh,
                error -> activity.onReport(
                        ReportBuilder.error(error).withConfiguration(configRow.recap.getConfiguration()).report
                ),
                configRow.recap
        );
    }

    /**
     * Stores the row before showing the dialog, so the delete-one listener and onSave can find it
     * while the dialog is open.
     */
    private void showDeleteDialog(final SortableRow mRowClicked) {
        selectedItem = mRowClicked;
        // Only PROJECT rows get the project wording; every other kind uses the generic delete
        // strings.
        final boolean shouldDeleteProject = mRowClicked.kind == SortableRow.RowKind.PROJECT;
        final ConfirmDialogFragment deleteConfirm = ConfirmDialogFragment.newInstance(
                true,
                CartResources.getCartString(
                        activity,
                        shouldDeleteProject
                                ? CartMessage.deleteProjectTitle
                                : CartMessage.deleteTitle
                ),
                CartResources.getCartString(
                        activity,
                        shouldDeleteProject
                                ? CartMessage.deleteProjectMessage
                                : CartMessage.deleteMessage
                ),
                CartResources.getCartString(
                        activity,
                        shouldDeleteProject
                                ? CartMessage.deleteProjectPositive
                                : CartMessage.deletePositive
                )
        );
        deleteConfirm.clickListener = deleteOneListener;
        // Shown under the per-fragment tag that onCreateScreen and onStop use to find it again.
        deleteConfirm.show(activity.getSupportFragmentManager(), DialogTag.DELETE_ONE_ITEM.tag(this));
    }

    @Override
    public final List<SortableRow> getItems() {
        return items;
    }

    @Override
    public final void refresh() {
        // Each registered controller gets onCommentsSelected before loading starts; onHide follows
        // when loading completes.
        for (ContentController contentController : presenterRegistry.presenters) {
            contentController.onCommentsSelected();
        }
        // A new list for each refresh, filled on the main thread, so emissions from an earlier
        // load never mix into this one.
        final List<ProjectRecapView> recapViews = new ArrayList<>();
        // Stored under DATA_LOADING, loaded on the io scheduler and delivered on the main thread.
        taskRunner.replace(
                CartTask.DATA_LOADING,
                Repositories.cart().contentAsObservable()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                        recapViews::add,
                        error -> activity.onReport(
                                ReportBuilder.warning(error)
                                    .withMessage(readString(R.string.error_data)).report
                        ),
                        () -> {
                            // If the fragment is no longer active, items keeps its previous rows,
                            // but controllers still receive onHide below.
                            if (isActive()) {
                                items.clear();
                                final CartStyle cartStyle = CartResources.getCartStyle(activity);
                                // The header text and ads rows appear only for a non-empty cart
                                // shown in PROJECT style.
                                if (!recapViews.isEmpty() && cartStyle.equals(CartStyle.PROJECT)) {
                                    items.add(new TextRow(readString(R.string.cart_header_text)));
                                    items.add(new AdsRow());
                                }
                                final List<RecapViewsByProject> recapViewsByProjects =
                                        AppController.getRecapService().groupByProject(recapViews);
                                // Each project becomes a run of rows, for example one recap with
                                // hasMultipleItems false gives top separator, config row, bottom
                                // separator; when true a ProjectRow summary follows the top
                                // separator.
                                for (RecapViewsByProject recapViewsByProject : recapViewsByProjects) {
                                    items.add(new ProjectTopSeparatorRow(recapViewsByProject.project()));
                                    if (recapViewsByProject.hasMultipleItems()) {
                                        items.add(new ProjectRow(
                                                recapViewsByProject.project(),
                                                recapViewsByProject.productCount(),
                                                recapViewsByProject.productsPriceAsString()
                                        ));
                                    }
                                    for (ProjectRecapView projectRecapView : recapViewsByProject.items()) {
                                        items.add(new ConfigRow(projectRecapView));
                                    }
                                    items.add(new ProjectBottomSeparatorRow(recapViewsByProject.project()));
                                }
                            }
                            for (ContentController contentController : presenterRegistry.presenters) {
                                contentController.onHide();
                            }
                        }
                )
        );
    }

    @Override
    public final void clearFilter() {
        // Collects the recaps of configuration rows in list order and hands them to the first
        // controller offering a recap view.
        final List<ProjectRecapView> recapViews = Lists.newArrayList();
        for (SortableRow item : items) {
            // The cast depends on refresh only adding CONFIG-kind rows as ConfigRow instances.
            if (item.kind == SortableRow.RowKind.CONFIG) {
                recapViews.add(((ConfigRow) item).recap);
            }
        }
        RecapScreen recapView = null;
        // HashSet order is unspecified, so with several candidates any one of them may be chosen;
        // with none, nothing is updated.
        for (ContentController contentController : presenterRegistry.presenters) {
            recapView = contentController.getRecapView();
            if (recapView != null) {
                break;
            }
        }
        if (recapView != null) {
            recapView.setRecapViews(recapViews);
        }
    }

    @Override
    public final Pair<Optional<String>, Optional<String>> getSearchState() {
        // Totals are summed over configuration rows only; header, separator and project rows add
        // nothing.
        BigDecimal priceWithoutEcoTax = BigDecimal.ZERO;
        BigDecimal ecotaxOfRecap = BigDecimal.ZERO;
        for (SortableRow item : items) {
            if (item.kind.equals(SortableRow.RowKind.CONFIG)) {
                final ProjectRecapView recapView = ((ConfigRow) item).recap;
                priceWithoutEcoTax = priceWithoutEcoTax.add(recapView.totalPrice());
                ecotaxOfRecap = ecotaxOfRecap.add(recapView.totalEcotax());
            }
        }
        final Catalog catalog = DataLayerFactory.catalogs().getCatalog(false);
        // BigDecimal.equals also compares scale, so only a sum equal to ZERO hides the text; for
        // rows of 10.50 and 4.50 the sum is 15.00 and the text is the cart_total string followed
        // by that price formatted for the catalog.
        Optional<String> totalPriceAsString = priceWithoutEcoTax.equals(BigDecimal.ZERO)
                ? Optional.absent()
                : Optional.of(
                String.format(
                        Locale.getDefault(),
                        "%s %s",
                        readString(R.string.cart_total),
                        TextUtils2.formatPrice(catalog, priceWithoutEcoTax)
                )
        );
        Optional<String> ecoTaxAsString;
        // Ecotax is shown only next to a shown total and only when its sum is nonzero; the leading
        // space separates it from the total text.
        if ((totalPriceAsString.isPresent()) && !ecotaxOfRecap.equals(BigDecimal.ZERO)) {
            ecoTaxAsString = Optional.of(
                    " " + Model.instance().ecotaxAsStringWithMoneySymbol(
                            catalog,
                            ecotaxOfRecap
                    )
            );
        } else {
            ecoTaxAsString = Optional.absent();
        }
        // First element is the total text, second the ecotax text, each absent when not shown.
        return new Pair<>(totalPriceAsString, ecoTaxAsString);
    }

    @Override
    public final void onClear() {
        // The empty-cart dialog, rewired to deleteAllListener after recreation because it is shown
        // under the DELETE_ALL tag.
        final ConfirmDialogFragment deleteConfirm = ConfirmDialogFragment.newInstance(
                true,
                CartResources.getCartString(
                        activity,
                        CartMessage.emptyTitle
                ),
                CartResources.getCartString(
                        activity,
                        CartMessage.emptyMessage
                ),
                CartResources.getCartString(
                        activity,
                        CartMessage.emptyPositive
                )
        );
        deleteConfirm.clickListener = deleteAllListener;
        deleteConfirm.show(activity.getSupportFragmentManager(), DialogTag.DELETE_ALL.tag(this));
    }

    /** Tags of the confirmation dialogs shown by this fragment. */
    private enum DialogTag {
        DELETE_ALL,
        DELETE_ONE_ITEM;
        /**
         * Passes the prefix plus the constant name, such as "CartControllerDialog-DELETE_ALL",
         * through the fragment's key; the result serves as the dialog tag and as the saved-state
         * key.
         */
        public final String tag(final BaseFragment fragment) {
            return fragment.key("CartControllerDialog-" + name());
        }
    }

    /**
     * Keys under which subscriptions are stored in taskRunner, one slot per kind of task.
     */
    enum CartTask {
        CONNECTOR,
        DATA_LOADING,
        REMOVE
    }

    /** Stores references on present {@link ContentController}-s which should receive our notifications. */
    private static final class PresenterRegistry {

        /**
         * A set, so a controller added twice is registered once, and notification order is
         * unspecified.
         */
        private final Set<ContentController> presenters = new HashSet<>();

    }

}
