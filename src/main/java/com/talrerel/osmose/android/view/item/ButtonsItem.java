package com.talrerel.osmose.android.view.item;

import android.view.View.OnClickListener;

import com.talrerel.osmose.core.util.ObjectUtils;

/**
 * An item with several buttons.
 */
public class ButtonsItem extends Item {

    /**
     * The label to display.
     */
    public final String label;

    /**
     * The left button's label to display.
     */
    public String leftLabel;

    /**
     * The right button's label to display.
     */
    public String rightLabel;

    /**
     * The buttons' click listener.
     */
    public final OnClickListener listener;

    /**
     * The left button's click listener.
     */
    public OnClickListener leftListener;

    /**
     * The right button's click listener.
     */
    public OnClickListener rightListener;

    /**
     * Creates a ButtonsItem.
     *
     * @param orderNumber The row's number.
     */
    public ButtonsItem(
            final int orderNumber,
            final String label,
            final OnClickListener listener) {
        super(ItemType.BUTTONS, orderNumber);

        this.label = label;
        this.listener = listener;
    }

    /**
     * Also compares the mutable left and right labels and listeners, so setting them after
     * construction changes equality.
     */
    @Override
    public boolean equals(final Object obj) {
        // Automatically checks type
        return super.equals(obj) &&
                (obj != null && obj.getClass() == ButtonsItem.class) &&
                ObjectUtils.equal(this.label, ((ButtonsItem)obj).label) &&
                ObjectUtils.equal(this.listener, ((ButtonsItem)obj).listener) &&
                ObjectUtils.equal(this.leftLabel, ((ButtonsItem)obj).leftLabel) &&
                ObjectUtils.equal(this.leftListener, ((ButtonsItem)obj).leftListener) &&
                ObjectUtils.equal(this.rightLabel, ((ButtonsItem)obj).rightLabel) &&
                ObjectUtils.equal(this.rightListener, ((ButtonsItem)obj).rightListener);
    }

    /**
     * leftLabel, rightLabel and both side listeners are public and mutable and feed the hash.
     * Changing them while the item sits in a hash-based collection leaves it under the old hash,
     * and lookups miss it.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = ObjectUtils.hash(result, this.label);
        result = ObjectUtils.hash(result, this.listener);
        result = ObjectUtils.hash(result, this.leftLabel);
        result = ObjectUtils.hash(result, this.leftListener);
        result = ObjectUtils.hash(result, this.rightLabel);
        result = ObjectUtils.hash(result, this.rightListener);
        return result;
    }

}
