package com.talrerel.osmose.android.view.item;

/**
 * A subtitle item that displays a text label.
 */
public class SubtitleItem extends Item {

    /**
     * The item's text.
     */
    public final String text;

    /**
     * Creates a SubtitleItem.
     *
     * @param orderNumber The row's number.
     */
    public SubtitleItem(final int orderNumber, final String text) {
        // text must be non-null; equals and hashCode dereference it.
        super(ItemType.SUBTITLE, orderNumber);

        this.text = text;
    }

    @Override
    public boolean equals(final Object obj) {
        // Automatically checks type
        return super.equals(obj) &&
                (obj != null && obj.getClass() == SubtitleItem.class) &&
                this.text.equals(((SubtitleItem)obj).text);
    }

    @Override
    public int hashCode() {
        // Multiplying by 31 mixes text into the order and type hash.
        return super.hashCode() * 31 + this.text.hashCode();
    }

}
