package com.talrerel.osmose.android.cart.rows;

/**
 * Row of type TALREREL holding three texts
 */
public class FooterRow extends Row {
    public final String secondText;
    public final String firstText;
    public final String thirdText;

    /**
     * @param firstText first text of the row
     * @param secondText second text of the row
     * @param thirdText third text of the row
     */
    public FooterRow(String firstText, String secondText, String thirdText) {
        // Sort order is fixed at 9, so every footer sorts after the text-value rows, which are
        // fixed at 7.
        super(RowType.TALREREL, 9);
        this.secondText = secondText;
        this.firstText = firstText;
        this.thirdText = thirdText;
    }

    @Override
    public boolean equals(Object o) {
        // All three texts must be non-null, or equals and hashCode throw on this row.
        return super.equals(o) &&
                o != null &&
                o.getClass() == FooterRow.class &&
                this.firstText.equals(((FooterRow) o).firstText) &&
                this.secondText.equals(((FooterRow) o).secondText) &&
                this.thirdText.equals(((FooterRow) o).thirdText);
    }

    @Override
    public int hashCode() {
        return ((super.hashCode() * 31 + firstText.hashCode()) * 31 + secondText.hashCode()) * 31 + thirdText.hashCode();
    }
}
