/*
 * Checks ItemAdapter, a FlexibleAdapter base class that puts header items first, value items
 * sorted by value, and footer items last. It also reports changes to its expand state and passes
 * clicks on value items to subclasses. The test feeds a mixed list through updateItems and idles
 * the main looper so the update is applied. It then reads back the order, the value count, the
 * expand events and the click handling.
 */
package com.talrerel.osmose.android.util.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {

    private static final class Holder extends FlexibleViewHolder {
        Holder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }

    /**
     * Item(value) makes a value item; Item(footer) makes a footer when true and a header when
     * false, as the sorted order below shows.
     */
    private static final class Item extends AbstractTypedItem<String, Holder> {
        Item(final String value) { super(value); }
        Item(final boolean footer) { super(footer, 8); }
        @Override public Holder createHolder(final FlexibleAdapter adapter, final View view) { return new Holder(view, adapter); }
        @Override public void bindHolder(final FlexibleAdapter adapter, final Holder holder, final int position, final List payloads) { }
        @Override public Holder createValueHolder(final FlexibleAdapter adapter, final View view) { return new Holder(view, adapter); }
        @Override public int getLayoutResId() { return R.layout.item_button; }
    }

    /**
     * Records every item passed to onSelectableItemClick; canSelectItem allows all items, so only
     * the adapter's own checks decide what reaches it.
     */
    private static final class Adapter extends ItemAdapter<Item> {
        final List<Item> clicked = new ArrayList<>();
        Adapter(final Activity activity) { super(activity); }
        @Override public boolean canSelectItem(final Item item, final int position) { return true; }
        @Override public void onSelectableItemClick(final Item item, final int position) { clicked.add(item); }
    }

    @Test
    public void sortsHeadersFirstAndTracksTheExpandState() {
        final Adapter adapter = new Adapter(Robolectric.buildActivity(Activity.class).setup().get());
        final List<Boolean> expandStates = new ArrayList<>();
        adapter.addExpandListener(expandStates::add);

        // Input order is pine, header, oak, footer; the result is header, oak, pine, footer.
        adapter.updateItems(new ArrayList<>(Arrays.asList(new Item("pine"), new Item(false), new Item("oak"), new Item(true))));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TypedItem.ItemType.HEADER, adapter.getItem(0).getType());
        assertEquals("oak", adapter.getItem(1).getValue());
        assertEquals("pine", adapter.getItem(2).getValue());
        assertEquals(TypedItem.ItemType.FOOTER, adapter.getItem(3).getType());
        // getItems(false) returns 2 of the 4 items here: the two values, without the header and
        // the footer.
        assertEquals(2, adapter.getItems(false).size());
        // Expanded while empty, collapsed once values are listed.
        assertEquals(Arrays.asList(true, false), expandStates);
        assertFalse(adapter.isExpanded());

        // Only value items are selectable and clickable.
        assertFalse(adapter.onItemClick(0));
        assertTrue(adapter.onItemClick(1));
        adapter.onItemLongClick(0);
        adapter.onItemLongClick(2);
        assertEquals(Arrays.asList(adapter.getItem(2)), adapter.clicked);
    }
}
