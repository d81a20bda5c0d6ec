package com.talrerel.osmose.android.view.item;

import android.view.View.OnClickListener;

import com.talrerel.osmose.core.util.ObjectUtils;

/**
 * An item with a label and a button.
 */
public class ButtonWithLabelItem extends Item {

    /**
     * The label to display.
     */
    public final String label;

    /**
     * The click listener to add to the button.
     */
    public final OnClickListener clickListener;

    /**
     * The description of the button.
     */
    public final String description;

    /**
     * The first resource to display.
     */
    public final int firstResId;

    /**
     * The second resource to display.
     */
    public final int secondResId;

    /**
     * Whether the button is enabled.
     */
    public final boolean enabled;

    /**
     * Creates a ButtonWithLabelItem.
     *
     * @param orderNumber The row's number.
     */
    public ButtonWithLabelItem(
            final int orderNumber,
            final String label,
            final int firstResId,
            final int secondResId,
            final String description,
            final OnClickListener clickListener,
            final boolean enabled) {
        // The type is fixed here; callers choose only the row's position.
        super(ItemType.BUTTON_WITH_LABEL, orderNumber);

        this.label = label;
        this.firstResId = firstResId;
        this.secondResId = secondResId;
        this.description = description;
        this.clickListener = clickListener;
        this.enabled = enabled;
    }

    /**
     * label, description and clickListener must be non-null on this item or this throws
     * NullPointerException. Listeners are compared with their own equals, so a newly created
     * listener object makes the items unequal unless it overrides equals.
     */
    @Override
    public boolean equals(final Object obj) {
        // Automatically checks type
        return super.equals(obj) &&
                (obj != null && obj.getClass() == ButtonWithLabelItem.class) &&
                this.label.equals(((ButtonWithLabelItem)obj).label) &&
                this.description.equals(((ButtonWithLabelItem)obj).description) &&
                this.clickListener.equals(((ButtonWithLabelItem)obj).clickListener);
    }

    /**
     * Hashes the same fields equals compares, so items that compare equal hash alike.
     */
    @Override public int hashCode() {
        int result = super.hashCode();
        result = ObjectUtils.hash(result, this.label);
        result = ObjectUtils.hash(result, this.description);
        result = ObjectUtils.hash(result, this.clickListener);
        return result;
    }

}
