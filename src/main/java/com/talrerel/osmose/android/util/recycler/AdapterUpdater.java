/*
 * Applies a new item list to an ItemAdapter when run; ItemAdapter.updateItems posts it to the main
 * thread. The list passed to of is sorted in place. If headers are shown, the current items'
 * headers are then swapped for equal header instances from the new list. Finally the adapter
 * receives the list through updateDataSet and keeps it in its items field.
 */
package com.talrerel.osmose.android.util.recycler;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;

import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class AdapterUpdater implements Runnable {

    private final ItemAdapter adapter;
    private final List items;

    private AdapterUpdater(ItemAdapter adapter, List newItems) {
        this.adapter = adapter;
        this.items = newItems;
    }

    public static Runnable of(ItemAdapter adapter, List newItems) {
        return new AdapterUpdater(adapter, newItems);
    }

    @Override
    public final void run() {

        /* Sort the items. */
        if (adapter.comparator.isPresent()) Collections.sort(items, (Comparator) adapter.comparator.get());
        else {
            try {
                // Natural ordering needs Comparable items; only IllegalArgumentException is caught
                // here.
                Collections.sort(items);
            } catch (IllegalArgumentException e) {
                // When the first item is an AbstractTypedItem, the error is rethrown with the
                // class name of its value to show which item type broke the sort; otherwise the
                // original exception is rethrown.
                if (!items.isEmpty() && items.get(0) instanceof AbstractTypedItem) {
                    throw new IllegalArgumentException(
                            "Item type : " + ((TypedItem) items.get(0)).getValue().getClass().getName(), e);
                }
                throw e;
            }
        }

        /* Link headers. */
        if (adapter.areHeadersShown()) {
            final List<IHeader> headers = Lists.newArrayList();
            for (TypedItem item : (List<TypedItem>) items) {
                if (item instanceof ISectionable) {
                    final IHeader currentHeader = ((ISectionable) item).getHeader();
                    if (currentHeader != null) headers.add(currentHeader);
                }
            }

            for (int i = 0; i < adapter.getItemCount(); i++) {
                final TypedItem oldItem = (TypedItem) adapter.getItem(i);
                if (oldItem instanceof ISectionable) {
                    final IHeader header = ((ISectionable) oldItem).getHeader();
                    if (header != null) {
                        // indexOf matches by equals, so an old item whose header equals a new
                        // header is pointed at the new instance; headers with no match stay as
                        // they are.
                        final int indexOfHeader = headers.indexOf(header);
                        if (indexOfHeader >= 0) ((ISectionable) oldItem).setHeader(headers.get(indexOfHeader));
                    }
                }
            }
        }

        adapter.updateDataSet(items);
        // The items field is replaced only after updateDataSet has taken the sorted list.
        adapter.items = items;
    }
}
