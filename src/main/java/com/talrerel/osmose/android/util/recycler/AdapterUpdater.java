package com.talrerel.osmose.android.util.recycler;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;

import eu.davidea.flexibleadapter.b.i;
import eu.davidea.flexibleadapter.b.j;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts the given list in place, so the caller's list is reordered and then kept as adapter.items.
 */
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
                // Natural ordering requires Comparable items. Collections.sort throws
                // IllegalArgumentException when compareTo breaks its contract, and the rethrow
                // adds the value class of the first item.
                Collections.sort(items);
            } catch (IllegalArgumentException e) {
                if (!items.isEmpty() && items.get(0) instanceof AbstractTypedItem) {
                    throw new IllegalArgumentException(
                            "Item type : " + ((TypedItem) items.get(0)).getValue().getClass().getName(), e);
                }
                throw e;
            }
        }

        /* Link headers. */
        if (adapter.i()) {
            // Collects the headers of the new items. Old items whose header equals one of them are
            // pointed at the new instance, so an equal but distinct header object is replaced.
            final List<i> headers = Lists.a();
            for (TypedItem item : (List<TypedItem>) items) {
                if (item instanceof j) {
                    final i currentHeader = ((j) item).e();
                    if (currentHeader != null) headers.add(currentHeader);
                }
            }

            // Runs before adapter.b(items), so adapter.o(i) still returns the old items.
            for (int i = 0; i < adapter.a(); i++) {
                final TypedItem oldItem = (TypedItem) adapter.o(i);
                if (oldItem instanceof j) {
                    final i header = ((j) oldItem).e();
                    if (header != null) {
                        final int indexOfHeader = headers.indexOf(header);
                        if (indexOfHeader >= 0) ((j) oldItem).a(headers.get(indexOfHeader));
                    }
                }
            }
        }

        adapter.b(items);
        // Set after adapter.b(items), so items matches what was handed to the adapter.
        adapter.items = items;
    }
}
