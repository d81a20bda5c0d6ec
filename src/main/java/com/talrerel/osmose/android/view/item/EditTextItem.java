package com.talrerel.osmose.android.view.item;

import com.talrerel.osmose.android.util.views.TalrerelEditText.TextCommitListener;
import com.talrerel.osmose.core.util.ObjectUtils;

/**
 * A row with an editable text area.
 */
public class EditTextItem extends Item {

    /**
     * The listener that gets notified when the text is committed.
     */
    public final TextCommitListener changeListener;

    /**
     * Indicates that the text is a single line of text.
     */
    public final boolean singleLine;

    /**
     * The label.
     */
    public final String label;

    /**
     * The string it represents.
     */
    public String value;

    /**
     * Stores a function which accesses this item's value. This is useful to resynchronize the item's value after some
     * parameters have changed.
     */
    private final StringSupplier valueSupplier;

    /**
     * Creates an EditTextItem.
     *
     * @param orderNumber The row's number.
     * @param label The item's label.
     * @param singleLine Whether the text is a single line.
     * @param valueSupplier Supplies the value of the string.
     * @param listener The listener that gets notified when the user modifies the text.
     */
    public EditTextItem(
            final int orderNumber,
            final String label,
            final boolean singleLine,
            final StringSupplier valueSupplier,
            final TextCommitListener listener) {
        // The supplier is called during construction, so its source must be ready before the item
        // is built.
        super(ItemType.EDIT_TEXT, orderNumber);

        this.valueSupplier = valueSupplier;

        this.value = valueSupplier.get();
        this.label = label;
        this.singleLine = singleLine;
        // The caller's listener runs first and presumably stores the text. value is then reloaded
        // from the supplier, so it shows the model's result rather than the committed text. A null
        // listener fails only on commit.
        this.changeListener = text -> {
            listener.onTextCommitted(text);
            EditTextItem.this.value = valueSupplier.get();
        };
    }

    /**
     * Refreshes the value of the item.
     */
    @Override
    public final void refresh() {
        this.value = this.valueSupplier.get();
    }

    /**
     * label must be non-null. The supplier is compared by identity, and changeListener is a new
     * lambda for each item, so separately built items never compare equal. singleLine is not part
     * of equality.
     */
    @Override
    public boolean equals(final Object obj) {
        // Automatically checks type
        return super.equals(obj) &&
                (obj != null && obj.getClass() == EditTextItem.class) &&
                this.label.equals(((EditTextItem)obj).label) &&
                this.valueSupplier == ((EditTextItem)obj).valueSupplier &&
                (this.changeListener == null ? ((EditTextItem)obj).changeListener == null :
                        this.changeListener.equals(((EditTextItem)obj).changeListener));
    }

    /**
     * Mirrors the fields equals compares. value is left out so that refreshing does not change the
     * hash.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = ObjectUtils.hash(result, this.label);
        result = ObjectUtils.hash(result, this.valueSupplier);
        result = ObjectUtils.hash(result, this.changeListener);
        return result;
    }

}
