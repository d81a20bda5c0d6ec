/*
 * Shows navigation entries in the drawer list and tells registered listeners which entry the user
 * picked. Each DrawerItem wraps either a NavigationItem, made through of, or a header built from a
 * position by createHeader. The item supplies the row layout, creates DrawerViewHolder instances
 * and binds a NavigationItem's icon, title and text size into the holder's title view. Selection
 * goes through canSelectItem, which notifies every listener before the base ItemAdapter decides
 * whether the selection is accepted.
 */
package com.talrerel.osmose.android.drawer;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.navigation2.NavigationItem;
import com.talrerel.osmose.android.listeners.HolderListener;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * An adapter to display the items of the drawer.
 */
public final class DrawerAdapter extends ItemAdapter {

    /**
     * Listeners notified when an item is selected.
     */
    public final Set<HolderListener> listeners = new HashSet<>();

    /**
     * Standard Constructor.
     */
    public DrawerAdapter(@NonNull final Activity activity) {
        super(activity);
    }

    /**
     * Listeners run on every selection attempt, before the base class answers, so they are told
     * even when that answer is false. Each listener gets the item's value cast to NavigationItem,
     * so any item reaching here is expected to be a DrawerItem holding one.
     */
    @Override
    public final boolean canSelectItem(@NonNull final TypedItem item, final int position) {
        // Notify the listeners that the given item has been selected.
        final DrawerItem drawerItem = (DrawerItem) item;
        //noinspection ConstantConditions
        for (final HolderListener listener : listeners) {
            // The set is a HashSet, so listeners run in no fixed order, and adding the same
            // listener twice registers it once.
            listener.onHolder((NavigationItem) drawerItem.value);
        }
        //noinspection ConstantConditions
        return super.canSelectItem(drawerItem, position);
    }

    /**
     * Factory method.
     */
    @NonNull
    public static DrawerItem of(@NonNull final NavigationItem navigationItem) {
        // The navigation entry becomes the item's value, which bindHolder and canSelectItem cast
        // back to NavigationItem.
        return new DrawerItem(navigationItem);
    }

    /**
     * Creates a header.
     */
    @NonNull
    public static DrawerItem createHeader(final int position) {
        // Headers are built as not selectable, with the position passed to AbstractTypedItem as
        // the segment id; this constructor takes no NavigationItem.
        return new DrawerItem(false, position);
    }

    /**
     * An item of the drawer.
     */
    public final static class DrawerItem extends AbstractTypedItem {

        @Override
        public final int getLayoutResId() {
            return R.layout.item_drawer_list;
        }

        @Override
        public final DrawerViewHolder createValueHolder(
                @NonNull final FlexibleAdapter adapter,
                @NonNull final View view)
        {
            // Passing false as header makes the holder look up its title view, which bindHolder
            // then writes to.
            return new DrawerViewHolder(view, adapter, false);
        }

        @Override
        public final void bindHolder(
                @NonNull final FlexibleAdapter adapter,
                @NonNull final FlexibleViewHolder viewHolder,
                final int position,
                @Nullable final List payloads)
        {
            final DrawerViewHolder holder = (DrawerViewHolder) viewHolder;
            final NavigationItem value = (NavigationItem) this.value;
            holder.title.setCompoundDrawablesWithIntrinsicBounds(value.iconRes, 0, 0, 0);
            holder.title.setText(value.titleRes);
            // Web links use the tiny dimension and all other entries the medium one. getDimension
            // already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling it a
            // second time.
            if (value.type == NavigationItem.NavigationItemType.WEB_LINK) {
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                          holder.title.getResources().getDimension(R.dimen.text_tiny));
            } else {
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                          holder.title.getResources().getDimension(R.dimen.text_medium));
            }
        }

        @Override
        public final DrawerViewHolder createHolder(@NonNull final FlexibleAdapter adapter,
                                                      @NonNull final View view)
        {
            // This passes true, so the returned holder never looks up its title view and its title
            // stays null.
            return new DrawerViewHolder(view, adapter, true);
        }

        /**
         * Standard Constructor.
         */
        private DrawerItem(final boolean selectable, final int segmentId) {
            super(selectable, segmentId);
        }

        /**
         * Standard Constructor.
         */
        private DrawerItem(@NonNull final NavigationItem navigationItem) {
            super(navigationItem);
        }

    }

    /**
     * The drawer view holder.
     */
    public final static class DrawerViewHolder extends ExpandableViewHolder {

        /**
         * Null unless the holder was created with header set to false.
         */
        private TextView title;

        /**
         * Standard Constructor.
         */
        public DrawerViewHolder(@NonNull final View view, FlexibleAdapter adapter, final boolean header) {
            super(view, adapter);
            if (!header) {
                this.title = (TextView) view.findViewById(R.id.item_drawer_title);
            }
        }

    }

}
