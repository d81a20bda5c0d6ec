/*
 * Base fragment for the part chooser pages. onCreate builds a PartChooserAdapter2 and a
 * multiple-selection ActionModeSelector, and createView builds the grid RecyclerView around them;
 * subclasses supply only the empty text and the column count. Content comes in through
 * createUpdateCallback, which turns chooser entries into adapter items, adds optional section
 * headers and a trailing loading item, and returns a callback that applies them later; selection
 * comes in through setItems and showReport. Almost every update is posted to the recycler or the
 * UI thread and checks views.attached again before touching the adapter, because the view may be
 * gone by then. The selectionPending flag makes setItems scroll to the first header until that
 * scroll completes.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.adapters.PartChooserAdapter2;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.navigation.SectionSelection;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;
import com.talrerel.osmose.core.cache.SceneController;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Default representation of a part chooser page.
 *
 */
public abstract class PartChooserFragment3 extends com.talrerel.osmose.android.activities.partchooser.BasePartChooserFragment {

    /**
     * Holds the selected items over the adapter. setItems rebuilds the selection through it, and
     * showLoading clears it.
     */
    com.talrerel.osmose.android.util.recycler.ActionModeSelector<com.talrerel.osmose.android.util.recycler.item.TypedItem<PartChooserItem, ? extends eu.davidea.viewholders.FlexibleViewHolder>> selector;
    /**
     * Created in onCreate rather than per view, so it outlives view recreation. That is why
     * createView adds the presenter as a listener each time and onDestroyView removes it.
     */
    com.talrerel.osmose.android.adapters.PartChooserAdapter2 adapter;

    /**
     * True while the first header still needs to be scrolled into place. createView and
     * hideLoading set it; the end of that scroll clears it, and so does an empty header list.
     */
    boolean selectionPending;

    public PartChooserFragment3(ActivityScreen.ScreenDestination chooserType) {
        super(chooserType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is bound to the configuration selected when the fragment is created.
        adapter = new PartChooserAdapter2(this, getPresenterState().getSelectedConfiguration());
        // MULTIPLE_SELECTION lets setItems mark several items in one pass.
        selector =
                new com.talrerel.osmose.android.util.recycler.ActionModeSelector<>(
                        adapter,
                        com.talrerel.osmose.android.util.recycler.ActionModeSelector.SelectionMode
                                .MULTIPLE_SELECTION);
    }

    @Override
    protected final View createView(
            LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        View view =
                layoutInflater.inflate(
                        R.layout.fragment_part_chooser_content_items, parent, false);
        // Paired with the removal in onDestroyView, so recreating the view does not register the
        // presenter twice.
        adapter.listeners.add(presenter);
        // Must run before views.recycler is used on the lines below.
        views.attach(view, savedInstanceState);
        TextView emptyView = (TextView) view.findViewById(R.id.fragment_part_chooser_empty);
        emptyView.setText(getEmptyText());
        views.recycler.setHasFixedSize(true);
        // Headers and the empty item span the whole row; all other items take one of the
        // subclass's columns. The item margin comes from a dimension resource.
        int columnCount = getColumnCount();
        RecyclerUtils builder = RecyclerUtils.createGrid(views.recycler, adapter)
                .setSpanCount(columnCount)
                .addFullSpanTypes(new int[] {R.layout.item_part_chooser_header, R.layout.item_part_chooser_empty})
                .addLayoutItem(getResources().getDimensionPixelOffset(R.dimen.furniture_part_recyclers_item_margins));
        // The builder carries the empty view and this fragment into registerRecycler.
        builder.emptyView = emptyView;
        builder.type = this;
        registerRecycler(builder);
        // Redraws any items the adapter already holds from an earlier view.
        adapter.notifyDataSetChanged();
        // Arms the scroll to the first header for the next setItems.
        selectionPending = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        adapter.listeners.remove(presenter);
        super.onDestroyView();
    }

    @Override
    public final void showReport(SceneController.ElementLoadStatus itemStatus) {
        super.showReport(itemStatus);
        PartChooserItem item = itemStatus.item;
        // The section number is narrowed to int for the lookup. A null result from findHeader
        // becomes an absent header.
        Optional<PartChooserAdapter2.HeaderItem> header =
                Optional.fromNullable(adapter.findHeader((int) item.sectionNumber()));
        postRunnable(
                () -> {
                    // The runnable may run after the view is destroyed, so attachment is checked
                    // at run time.
                    if (views.attached) {
                        TypedItem<PartChooserItem, ? extends eu.davidea.viewholders.FlexibleViewHolder> itemForSelection =
                                adapter.newItem(item, header);
                        // The rebuilt item is used only to look up its position in the adapter;
                        // the selection depends on that lookup finding the matching item.
                        adapter.selectPosition(adapter.getGlobalPositionOf(itemForSelection));
                    }
                });
    }

    /**
     * Builds the new item list now, on the calling thread, but leaves applying it to the returned
     * callback.
     */
    @Override
    protected final ScrollCallback createUpdateCallback(
            List<ConfigurationRepository.ChooserEntry> content) {
        final ScrollCallback callback;
        if (!views.attached) {
            // With no view there is nothing to fill, so the callback does nothing.
            callback = () -> {};
        } else {
            List<TypedItem<PartChooserItem, ? extends eu.davidea.viewholders.FlexibleViewHolder>> itemsPanelItems = Lists.newArrayList();
            // Headers appear only for ALL_ITEMS_WITH_SECTIONS; in any other mode every item gets
            // an absent header.
            boolean displaySections =
                    navigationItem.contentType == SectionSelection.SectionContentType.ALL_ITEMS_WITH_SECTIONS;
            for (ConfigurationRepository.ChooserEntry entry : content) {
                // An entry without an item also gets no header. Each alternative becomes one
                // adapter item sharing the entry's header; for example, an entry with three
                // alternatives in sectioned mode adds three items that carry the same header.
                Optional<PartChooserAdapter2.HeaderItem> header = entry.item.isPresent()
                        ? (displaySections
                                ? Optional.of(PartChooserAdapter2.createHeaderItem(entry.item.get()))
                                : Optional.absent())
                        : Optional.absent();
                for (PartChooserItem childItem : entry.alternatives) {
                    itemsPanelItems.add(adapter.newItem(childItem, header));
                }
            }
            /* Add a loading item after the entries. */
            if (!itemsPanelItems.isEmpty()) {
                // The trailing loading item is sized by the presenter's bottomHeight. An empty
                // list gets no loading row.
                itemsPanelItems.add(adapter.new ChooserItem(true, getPresenterState().bottomHeight));
            }
            callback =
                    () -> {
                        if (views.attached) {
                            // The attached check covers a view destroyed between building the list
                            // and running the callback.
                            adapter.updateItems(itemsPanelItems);
                        }
                    };
        }
        return callback;
    }

    /**
     * Number of grid columns; createView reads it when it builds the grid.
     */
    protected abstract int getColumnCount();

    /**
     * Replaces the selection with the given items. Posted to the recycler, it clears the selector,
     * then rebuilds each item with its own section header, if it has one, and passes it to
     * handleItemLongClick. It does nothing while the view is detached.
     */
    @Override
    public final void setItems(List<? extends PartChooserItem> items) {
        if (views.attached) {
            views.recycler.post(
                    () -> {
                        selector.clearSelection();
                        for (PartChooserItem item : items) {
                            Optional<PartChooserAdapter2.HeaderItem> header =
                                    item.sectionHeader().isPresent() ? Optional.of(
                                            PartChooserAdapter2.createHeaderItem(item.sectionHeader().get()))
                                            : Optional.absent();
                            selector.handleItemLongClick(adapter.newItem(item, header));
                        }
                        // Calls keep retrying the scroll until its completion callback clears the
                        // flag, so overlapping calls may each start one.
                        if (selectionPending && adapter != null && views.attached) {
                            getActivity()
                                    .runOnUiThread(
                                            () -> {
                                                // Checked again because this UI-thread runnable can
                                                // run after the view is gone.
                                                if (views.attached) {
                                                    List<Integer> headerPositions =
                                                            adapter.getHeaderPositions();
                                                    if (!headerPositions.isEmpty()) {
                                                        // The flag is cleared only from the completion
                                                        // callback, not when the scroll starts.
                                                        ViewAnimations.scrollToPosition(
                                                                views,
                                                                views.recycler,
                                                                headerPositions.get(0),
                                                                false,
                                                                () -> selectionPending = false);
                                                    } else {
                                                        // There is no header to scroll to, so the pending
                                                        // scroll is dropped at once.
                                                        selectionPending = false;
                                                    }
                                                }
                                            });
                        }
                    });
        }
    }

    /**
     * Clears the selection while new content loads. The adapter is checked inside the runnable
     * because the runnable runs later.
     */
    @Override
    public final void showLoading() {
        if (views.attached) {
            getActivity().runOnUiThread(() -> {
                if (adapter != null) {
                    selector.clearSelection();
                }
            });
        }
    }

    /**
     * Empties the adapter and arms the header scroll again for the next setItems.
     */
    @Override
    public final void hideLoading() {
        if (views.attached) {
            getActivity().runOnUiThread(() -> {
                if (adapter != null) {
                    selectionPending = true;
                    adapter.updateItems(Collections.emptyList());
                }
            });
        }
    }
}
