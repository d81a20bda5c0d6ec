/*
 * Turns a configuration and its project into an ordered list of recap rows. Each row holds a type,
 * a position from one running counter, and, for cart rows, the view item it shows. An EMPTY spacer
 * row goes before each furniture, shade header and accessory header, and one more EMPTY row closes
 * the list. compareTo orders rows by position only, while equals and hashCode also compare type
 * and item.
 */
package com.talrerel.osmose.android.navigation;

import android.support.annotation.NonNull;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class ConfigurationRecapItem
        implements
        Serializable,
        Comparable {
    /**
     * CART_ITEM rows carry a view item; EMPTY rows are spacers whose item stays null.
     */
    public enum RecapItemType {
        CART_ITEM,
        EMPTY,
    }

    public final RecapItemType type;
    /**
     * Assigned 1, 2, 3… in creation order by createRecap; it is the only field compareTo uses.
     */
    private final int position;
    /**
     * Not final because the item constructor sets it after delegating; it stays null for EMPTY
     * rows.
     */
    public _ConfigurationViewItem item;

    @NonNull
    public static List<ConfigurationRecapItem> createRecap(
            @NonNull final Configuration configuration,
            @NonNull final Project project
    ) {
        // The raw list is sorted by the view items' own natural ordering before any row is built,
        // so row order follows that ordering.
        final List _ConfigurationViewItemList =
                new ProjectRecapView(configuration, project).getItems();
        final List<ConfigurationRecapItem> recapItemList = Lists.newArrayList();
        Collections.sort(_ConfigurationViewItemList);

        // The cursor is pre-incremented, so the first row gets position 1; for [FURNITURE, SHADE]
        // the result is EMPTY 1, FURNITURE 2, SHADE 3, then the trailing EMPTY 4.
        int cursor = 0;
        // Furnitures and headers are preceded by an empty spacer row
        for (_ConfigurationViewItem mergedCartItem : (List<_ConfigurationViewItem>) _ConfigurationViewItemList) {
            switch (mergedCartItem.getType()) {
                case FURNITURE:
                    recapItemList.add(new ConfigurationRecapItem(++cursor, RecapItemType.EMPTY));
                    recapItemList.add(new ConfigurationRecapItem(++cursor, mergedCartItem));
                    break;
                case SHADE:
                    recapItemList.add(new ConfigurationRecapItem(++cursor, mergedCartItem));
                    break;
                case SHADE_HEADER:
                    recapItemList.add(new ConfigurationRecapItem(++cursor, RecapItemType.EMPTY));
                    recapItemList.add(new ConfigurationRecapItem(++cursor, mergedCartItem));
                    break;
                case ACCESSORY_HEADER:
                    recapItemList.add(new ConfigurationRecapItem(++cursor, RecapItemType.EMPTY));
                    recapItemList.add(new ConfigurationRecapItem(++cursor, mergedCartItem));
                    break;
                case ACCESSORY:
                    recapItemList.add(new ConfigurationRecapItem(++cursor, mergedCartItem));
                    break;
                default:
                    // Any item type outside the five handled cases aborts the whole recap.
                    throw new IllegalArgumentException("Unknown cart item type");
            }
        }
        // Always added, so an empty configuration yields one EMPTY row at position 1.
        recapItemList.add(new ConfigurationRecapItem(++cursor, RecapItemType.EMPTY));
        // Positions were handed out in increasing order, so this sort keeps the order the loop
        // built.
        Collections.sort(recapItemList);
        return recapItemList;
    }

    private ConfigurationRecapItem(final int position, final RecapItemType type) {
        this.position = position;
        this.type = type;
    }

    private ConfigurationRecapItem(final int position, final _ConfigurationViewItem item) {
        this(position, RecapItemType.CART_ITEM);
        this.item = item;
    }

    @Override
    public boolean equals(final Object o) {
        boolean equal = false;
        // Exact class match, so subclass instances never compare equal.
        if (o != null && o.getClass() == ConfigurationRecapItem.class) {
            final ConfigurationRecapItem object = (ConfigurationRecapItem) o;
            equal = type.equals(object.type) && position == object.position &&
                    (item == null ? object.item == null : item.equals(object.item));
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + position;
        result = 31 * result + (item == null ? 0 : item.hashCode());
        return result;
    }

    @Override
    public int compareTo(@NonNull final Object o) {
        // Non-recap arguments throw ClassCastException; comparing with conditionals rather than
        // subtraction avoids int overflow.
        final ConfigurationRecapItem other = (ConfigurationRecapItem) o;
        return position < other.position
                ? -1
                : position == other.position
                        ? 0
                        : 1;
    }
}
