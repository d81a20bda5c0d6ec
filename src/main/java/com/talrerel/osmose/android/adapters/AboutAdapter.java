/*
 * Displays the rows of an about screen, each item wrapping one Row whose rowType picks the layout,
 * the views the holder looks up and what gets bound into them. createItem wraps a row, and
 * createItemOfType builds an item through the (isFooter, height) constructor. Selecting a
 * license-file row passes that row to every registered ItemListener before the base selection
 * check runs. A value holder must be bound to an item of the same rowType, because bindHolder
 * writes only to the views that the holder's constructor looked up for that type.
 */
package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.cart.rows.FooterRow;
import com.talrerel.osmose.android.cart.rows.LicenseFileRow;
import com.talrerel.osmose.android.cart.rows.Row;
import com.talrerel.osmose.android.cart.rows.TextValueRow;
import com.talrerel.osmose.android.cart.rows.TitleRow;
import com.talrerel.osmose.android.listeners.ItemListener;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class AboutAdapter extends ItemAdapter {
    /**
     * Listeners run from canSelectItem for license-file rows only. Because this is a HashSet,
     * adding the same listener twice still calls it once, and the calling order is not defined.
     */
    public final Set<ItemListener> listeners = new HashSet<>(1);

    public AboutAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    public final boolean canSelectItem(TypedItem typedItem, int position) {
        AboutItem item = (AboutItem) typedItem;
        // Other row types skip the listeners and go straight to the base check. Listeners are told
        // about the row even if the base check then refuses the selection.
        if (item.value.rowType == Row.RowType.LICENSE_FILE) {
            for (ItemListener onItem : this.listeners) {
                onItem.onItem(item.value);
            }
        }
        return super.canSelectItem(item, position);
    }

    public static AboutItem createItem(Row row) {
        return new AboutItem(row);
    }

    /**
     * Passes isFooter false and the given height, so the item gets no Row from this call.
     */
    public static AboutItem createItemOfType(int height) {
        return new AboutItem(false, height);
    }

    public static final class AboutViewHolder extends ExpandableViewHolder {
        private TextView label;
        private TextView text;

        /**
         * Used by createHolder. It looks up neither label nor text, so both stay null.
         */
        public AboutViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }

        /**
         * EMPTY and SEPARATOR look up no views. TALREREL and TEXT_VALUE look up text and, by
         * falling through, label. LICENSE_FILE and TITLE look up label only. Any other type
         * throws.
         */
        public AboutViewHolder(View view, Row.RowType rowType, FlexibleAdapter adapter) {
            this(view, adapter);
            switch (rowType) {
                case EMPTY:
                case SEPARATOR:
                    return;
                case TALREREL:
                case TEXT_VALUE:
                    this.text = (TextView) view.findViewById(R.id.item_about_text);
                    // falls through: these rows also have a label
                case LICENSE_FILE:
                case TITLE:
                    this.label = (TextView) view.findViewById(R.id.item_about_label);
                    return;
                default:
                    throw new IllegalArgumentException("Unsupported about item type");
            }
        }
    }

    public static final class AboutItem extends AbstractTypedItem<Row, eu.davidea.viewholders.FlexibleViewHolder> {
        private AboutItem(Row row) {
            super(row);
        }

        private AboutItem(boolean isFooter, int height) {
            super(isFooter, height);
        }

        @Override
        public final eu.davidea.viewholders.FlexibleViewHolder createHolder(FlexibleAdapter adapter, View view) {
            return new AboutViewHolder(view, adapter);
        }

        @Override
        public final eu.davidea.viewholders.FlexibleViewHolder createValueHolder(FlexibleAdapter adapter, View view) {
            // The holder looks up views according to this item's rowType, which is the same type
            // bindHolder switches on.
            return new AboutViewHolder(view, value.rowType, adapter);
        }

        @Override
        public final void bindHolder(FlexibleAdapter adapter, eu.davidea.viewholders.FlexibleViewHolder holder, int position, List list) {
            AboutViewHolder aboutViewHolder = (AboutViewHolder) holder;
            // Each case casts value to the Row subclass for its rowType, so a row whose type and
            // class disagree throws ClassCastException here.
            switch (value.rowType) {
                case EMPTY:
                case SEPARATOR:
                    return;
                case TALREREL:
                    FooterRow talrerelRow = (FooterRow) value;
                    aboutViewHolder.label.setText(talrerelRow.firstText);
                    aboutViewHolder.text.setText(talrerelRow.secondText);
                    // Only TALREREL rows get a click listener, built from the row itself.
                    aboutViewHolder.itemView.setOnClickListener(DatasheetClickListener.create(talrerelRow));
                    return;
                case LICENSE_FILE:
                    aboutViewHolder.label.setText(((LicenseFileRow) value).text);
                    return;
                case TEXT_VALUE:
                    TextValueRow textValueRow = (TextValueRow) value;
                    aboutViewHolder.label.setText(textValueRow.label);
                    aboutViewHolder.text.setText(textValueRow.value);
                    return;
                case TITLE:
                    TitleRow titleRow = (TitleRow) value;
                    aboutViewHolder.label.setText(titleRow.text);
                    return;
                default:
                    throw new IllegalArgumentException("Unsupported about item type");
            }
        }

        @Override
        public final int getLayoutResId() {
            // Each layout must contain the ids the holder constructor looks up for the same type.
            // For example, the TEXT_VALUE layout must hold both item_about_text and
            // item_about_label.
            switch (value.rowType) {
                case EMPTY:
                    return R.layout.item_about_empty;
                case TALREREL:
                    return R.layout.item_about_talrerel;
                case LICENSE_FILE:
                    return R.layout.item_about_license;
                case SEPARATOR:
                    return R.layout.item_about_separator;
                case TEXT_VALUE:
                    return R.layout.item_about_text;
                case TITLE:
                    return R.layout.item_about_title;
                default:
                    throw new IllegalArgumentException("Unsupported about item type");
            }
        }
    }
}
