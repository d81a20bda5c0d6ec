package com.talrerel.osmose.android.view.item;

/**
 * A title item that displays a text label.
 */
public class TitleItem extends Item {

    /**
     * The item's text.
     */
    public final String text;

    /**
     * Creates a TitleItem.
     *
     * @param orderNumber The row's number.
     */
    public TitleItem(final int orderNumber, final String text) {
        // text must be non-null; equals and hashCode dereference it.
        super(ItemType.TITLE, orderNumber);

        this.text = text;
    }

    @Override
    public boolean equals(final Object obj) {
        // Automatically checks type
        return super.equals(obj) &&
                (obj != null && obj.getClass() == TitleItem.class) &&
                this.text.equals(((TitleItem)obj).text);
    }

    @Override
    public int hashCode() {
        // Multiplying by 31 mixes text into the order and type hash.
        return super.hashCode() * 31 + this.text.hashCode();
    }

}
