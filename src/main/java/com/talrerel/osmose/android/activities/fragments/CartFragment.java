/*
 * Shows the cart as a recycler list with totals and a send button. On attach it takes two screens
 * from the host: the cart presenter, which it activates with the opening mode only if it is not
 * yet active and then registers itself with, and the sender screen, which it hands out through
 * getRecapView. Part and sub-part callbacks go on to the presenter, and onHide rebuilds the
 * adapter from the presenter's rows before updating the totals. View references live in CartViews,
 * attached in onCreateView and detached in onDestroyView, so each method that touches a view
 * checks views.attached first.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.adapters.CartAdapter;
import com.talrerel.osmose.android.cart.process.rows.ConfigRow;
import com.talrerel.osmose.android.cart.process.rows.ProjectRow;
import com.talrerel.osmose.android.cart.process.rows.SortableRow;
import com.talrerel.osmose.android.mvp.views.controllers.ContentController;
import com.talrerel.osmose.android.listeners.PartListener;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.FilterablePresenter;
import com.talrerel.osmose.android.mvp.screens.RecapScreen;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.SenderStyles;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.android.util.views.LoadingIndicators;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

public final class CartFragment extends BaseFragment implements ContentController, PartListener, ItemAdapter.ExpandListener {

    /**
     * Created in onCreate, so it outlives view recreation and is still there when onHide or
     * onExpandChanged run with no view.
     */
    private CartAdapter adapter;
    /**
     * Package-private so CartClickListener can reach it. Set in onAttach and nulled in onDetach,
     * so presenter calls are valid only between the two.
     */
    FilterablePresenter cartController;
    private final CartViews views = new CartViews();
    /**
     * Recap screen taken from the host in onAttach and returned as is by getRecapView.
     */
    private RecapScreen sender;

    public final static CartFragment newInstance() {
        return new CartFragment();
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException if the host returns another type for
        // CART_IN_ACTIVITY.
        this.cartController = (FilterablePresenter) productListView.getScreen(ActivityScreen.ScreenDestination.CART_IN_ACTIVITY);
        // An already active presenter is not sent the opening action again, so re-attaching to a
        // live cart does not restart it.
        if (!cartController.isActive()) {
            cartController.onAction(openingMode);
        }
        // Paired with removeItem in onDetach. Without that call the presenter would keep a
        // reference to a detached fragment.
        cartController.addItem(this);
        this.sender = (RecapScreen) productListView.getScreen(ActivityScreen.ScreenDestination.SENDER_IN_ACTIVITY);
        // Unlike the cart presenter, the sender screen gets the opening action on every attach.
        sender.onAction(openingMode);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new CartAdapter(this);
        // Expand and part events from the adapter come back to this fragment, through
        // onExpandChanged and the PartListener methods.
        adapter.addExpandListener(this);
        adapter.listeners.add(this);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pull-to-refresh is enabled only when the adapter already holds rows.
        this.productListView.setRefreshEnabled(!adapter.isEmpty());
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_cart, container, false);
        // Must run before the send button is used below, because attach is what fills the
        // CartViews references.
        views.attach(view, savedInstanceState);

        // The listener reaches the presenter through the fragment, so a click after onDetach would
        // find cartController null.
        views.sendButton.setOnClickListener(CartClickListener.create(this));

        final RecyclerView recycler = (RecyclerView) view.findViewById(R.id.fragment_cart_recycler);
        recycler.setHasFixedSize(true);

        final View empty = view.findViewById(android.R.id.empty);
        ((TextView) empty).setText(CartResources.getCartString(getContext(), CartResources.CartMessage.noCart));

        final RecyclerUtils recyclerUtils = RecyclerUtils.createLinear(recycler, adapter);
        // The empty-cart text goes to the recycler helper as its empty view before the helper is
        // registered.
        recyclerUtils.emptyView = empty;
        registerRecycler(recyclerUtils);
        return view;
    }

    @Override
    public final void onDestroyView() {
        // Clears the view references before the superclass tears the view down, so later callbacks
        // see attached as false.
        views.detach();
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        // Unregisters first, while the presenter reference is still set, and then drops both
        // screens.
        cartController.removeItem(this);
        cartController = null;
        sender = null;
        super.onDetach();
    }

    @Override
    public final void refreshScreen() {
        super.refreshScreen();
        // Nothing else asks a newly shown cart for its rows: every section counts as changed.
        setFilters();
    }

    @Override
    public final void onExpandChanged(final boolean expanded) {
        if (views.attached) {
            // The send button is disabled while a row is expanded: expanded true gives enabled
            // false.
            views.sendButton.setEnabled(!expanded);
        }
        productListView.setRefreshEnabled(!adapter.isEmpty());
    }

    @Override
    public final void onCommentsSelected() {
        if (views.attached) {
            // Shows the loading indicator only while the adapter list is empty, per
            // showIfEmptyList.
            views.loadingIndicator.showIfEmptyList(adapter);
        }
    }

    @Override
    public final void onHide() {
        // Measured before updateItems, so it reflects the old list. With an old size of 0 and 3
        // new rows, updateRange is skipped. With an old size of 2, it covers 0 up to the new size.
        final boolean shouldRefresh = adapter.size() > 0;
        final List<CartAdapter.CartItem> items = Lists.newArrayList();
        // One item per presenter row (the host shows them below its toolbar).
        for (final SortableRow item : cartController.getItems()) {
            items.add(adapter.new CartItem(item));
        }
        // Replaces the adapter's whole content with one CartItem per presenter row.
        adapter.updateItems(items);
        if (shouldRefresh) {
            adapter.updateRange(0, adapter.size());
        }
        if (views.attached) {
            views.loadingIndicator.hide();
        }
        // Runs after the list is rebuilt, and only changes anything while views are attached.
        updateTotals();
    }

    @Override
    public final RecapScreen getRecapView() {
        return sender;
    }

    @Override
    public final void onPartAdded(final ConfigRow part, final int position) {
        // The add, remove and sub-part callbacks only forward to the presenter and change no views
        // here.
        cartController.onPartAdded(part, position);
    }

    @Override
    public final void onSubPartAdded(final ProjectRow subpart, final int position) {
        cartController.onSubPartAdded(subpart, position);
    }

    @Override
    public final void onPartRemoved(final ConfigRow part, final int position) {
        cartController.onPartRemoved(part, position);
    }

    @Override
    public final void onSubPartRemoved(final ProjectRow subpart, final int position) {
        cartController.onSubPartRemoved(subpart, position);
    }

    @Override
    public final void onPartMoved(final ConfigRow part, final int subpartId) {
        // Totals are read from the presenter before it handles the move, so they show its state
        // before the move.
        updateTotals();
        cartController.onPartMoved(part, subpartId);
    }

    @Override
    public final void onPartUpdated(final ConfigRow part, final int subpartId) {
        // With no attached views the update is dropped entirely: the presenter is not told, and no
        // rows are selected.
        if (views.attached) {
            cartController.onPartUpdated(part, subpartId);
            adapter.selectAll();
            updateTotals();
        }
    }

    @Override
    public final void setFilters(final AppSettings.Section... changed) {
        // The presenter refreshes only when hasSection reports CART among the changed sections.
        if (CatalogActivityHost.hasSection(AppSettings.Section.CART, changed)) {
            cartController.refresh();
        }
    }

    private void updateTotals() {
        if (views.attached) {
            // The pair's first value is the indicative total and the second is the eco-tax. An
            // absent value hides the matching views.
            final Pair<Optional<String>, Optional<String>> data = cartController.getSearchState();
            final Optional<String> indicativePrice = data.first;
            final Optional<String> ecoTaxPrice = data.second;
            if (indicativePrice.isPresent()) {
                // The total and its indicative-price label are shown or hidden together.
                views.total.setVisibility(View.VISIBLE);
                views.indicativePrice.setVisibility(View.VISIBLE);
                views.total.setText(indicativePrice.get());
            } else {
                // INVISIBLE rather than GONE, so the hidden totals still take their layout space.
                views.total.setVisibility(View.INVISIBLE);
                views.indicativePrice.setVisibility(View.INVISIBLE);
            }
            if (ecoTaxPrice.isPresent()) {
                views.ecoTax.setVisibility(View.VISIBLE);
                views.ecoTax.setText(ecoTaxPrice.get());
            } else {
                views.ecoTax.setVisibility(View.INVISIBLE);
                // The old eco-tax text is cleared as well, so a stale amount cannot reappear when
                // the view is shown again.
                views.ecoTax.setText(null);
            }
        }
    }

    /**
     * View references are set in onAttach and nulled in onDetach. The totals start INVISIBLE
     * until updateTotals shows them.
     */
    private static final class CartViews extends ViewPresenter {

        private LoadingIndicators.LoadingIndicator loadingIndicator;
        private TextView total;
        private TextView ecoTax;
        private View indicativePrice;
        private Button sendButton;

        @Override
        public final void onAttach(final View view, final Bundle savedInstanceState) {
            // The loading indicator is created with the cart's loading message as soon as views
            // attach, and onHide hides it once rows arrive.
            loadingIndicator = LoadingIndicators.showLoading(
                view, CartResources.getCartString(view.getContext(), CartResources.CartMessage.noCartLoading)
            );
            total = (TextView) view.findViewById(R.id.fragment_cart_total);
            total.setVisibility(View.INVISIBLE);
            ecoTax = (TextView) view.findViewById(R.id.fragment_cart_total_ecotax);
            ecoTax.setVisibility(View.INVISIBLE);
            indicativePrice = view.findViewById(R.id.fragment_cart_indicative_price);
            indicativePrice.setVisibility(View.INVISIBLE);
            sendButton = (Button) view.findViewById(R.id.fragment_cart_button_send);
            // The button label depends on the sender style stored for this context.
            sendButton.setText(SenderStyles.getSenderString(view.getContext(), SenderStyles.getSenderStyle(view.getContext()), SenderStyles.SenderAction.SEND));
        }

        @Override
        public final void onDetach() {
            // Every reference is nulled so the detached view tree is not held by the fragment.
            this.loadingIndicator = null;
            this.total = null;
            this.ecoTax = null;
            this.indicativePrice = null;
            this.sendButton = null;
        }

    }

}
