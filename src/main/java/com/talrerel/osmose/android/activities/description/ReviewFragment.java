/*
 * Lists the current draft's comments in a recycler, with a spinner that chooses the order. On
 * attach it resolves the catalog view for its screen destination, takes that view's configuration
 * view and registers with it, and onDetach undoes both. Each refill wraps every comment of the
 * draft into an adapter item and hands the new list to the adapter. Picking a sort sets the
 * adapter's comparator and refills the list.
 */
package com.talrerel.osmose.android.activities.description;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.CommentAdapter;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.catalog.listeners.ConfigurationView;
import com.talrerel.osmose.android.catalog.listeners.LifecycleListener;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.core.model.objects.server.Comment;

import java.util.List;

public final class ReviewFragment extends BaseFragment implements LifecycleListener {

    private CatalogView controller;
    private ConfigurationView presenter;
    private CommentAdapter adapter;

    public static ReviewFragment newInstance(final ActivityScreen.ScreenDestination targetedController) {
        final ReviewFragment fragment = new ReviewFragment();
        final Bundle arguments = new Bundle();
        putOpeningArguments(arguments, OpeningMode.NORMAL, targetedController);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // Depends on BaseFragment having set targetedController from the opening arguments before
        // this cast.
        controller = (CatalogView) productListView.getScreen(targetedController);
        presenter = controller.getConfigurationView();
        // Registers this fragment with the configuration view; onDetach reverses it with
        // onDeselect.
        presenter.onSelect(this);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before onShow fills it and before onCreateView binds it to the
        // recycler.
        adapter = new CommentAdapter(this);
        // presenter is already set here because a fragment's onAttach runs before its onCreate.
        onShow();
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_description_review_full, container, false);

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_review_full_recycler);
        // Tells RecyclerView that its size does not depend on the items, so content changes need
        // no new layout of the recycler itself.
        recyclerView.setHasFixedSize(true);
        RecyclerUtils recyclerUtils = RecyclerUtils.createLinear(recyclerView, adapter)
                .addLayoutItem(getResources().getDimensionPixelOffset(R.dimen.review_recyclers_itemsmargin));
        recyclerUtils.emptyView = rootView.findViewById(R.id.fragment_review_full_empty);
        registerRecycler(recyclerUtils);

        final Spinner spinner = (Spinner) rootView.findViewById(R.id.fragment_review_spinner);
        spinner.setAdapter(
                ArrayAdapter.createFromResource(getActivity(), R.array.sort_comment_array,
                        android.R.layout.simple_spinner_dropdown_item));
        // Applies the spinner's current position at once, since the listener is attached only
        // after this call.
        applySort(spinner.getSelectedItemPosition());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                                             final long id) {
                applySort(position);
            }

            @Override
            public final void onNothingSelected(final AdapterView<?> parent) {
                // With nothing selected the list falls back to rating order, as for position 0.
                applySort(0);
            }
        });

        return rootView;
    }

    /**
     * Position 0 sorts by rating, position 1 clears the comparator and -1 leaves the list as it
     * is. Any other position throws, so the sort array may hold at most two entries.
     */
    private void applySort(final int pos) {
        switch (pos) {
            // No selection leaves the list as it is
            case -1:
                break;

            case 1:
                // Clearing the comparator and refilling lets the adapter list the comments without
                // rating order.
                adapter.comparator = Optional.absent();
                onShow();
                break;

            case 0:
                // getInstance never returns null, so this Optional is always present.
                adapter.comparator = Optional.fromNullable(CommentRatingComparator.getInstance());
                // Re-submits the draft's comments after the comparator changes (the adapter's own
                // items may not be in yet: updates are posted).
                onShow();
                break;

            default:
                throw new IllegalArgumentException("");
        }
    }

    @Override
    public final void onDetach() {
        // Unregisters from both views before dropping them; after this controller and presenter
        // are null.
        controller.removeListener(this);
        controller = null;
        presenter.onDeselect(this);
        presenter = null;
        super.onDetach();
    }

    @Override
    public final void onLoad() {
    }

    @Override
    public final void onShow() {
        // Capacity equals the comment count, since each comment becomes exactly one item.
        final List<CommentAdapter.CommentItem> list = Lists.newArrayListWithCapacity(presenter.getDraft().comments.size());
        for (final Comment comment : presenter.getDraft().comments) {
            list.add(CommentAdapter.createItem(comment));
        }
        // The adapter receives a new list on every call, never the draft's own comment collection.
        adapter.updateItems(list);
    }

    @Override
    public final void onHide() {
    }
}
