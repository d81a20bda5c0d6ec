package com.talrerel.osmose.android.cart.rows;

/**
 * One license file row in our list
 */
public class LicenseFileRow extends Row {
    public final String text;
    public final int code;

    /**
     * @param sortOrder this row's place amongst others
     * @param text      the label of this row
     * @param code      a number attached to this row
     */
    public LicenseFileRow(int sortOrder, String text, int code) {
        super(RowType.LICENSE_FILE, sortOrder);
        this.text = text;
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        // code takes no part in equality or hash, so rows differing only in code are equal. text
        // must be non-null.
        return super.equals(o) &&
                o != null &&
                o.getClass() == LicenseFileRow.class &&
                this.text.equals(((LicenseFileRow) o).text);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + text.hashCode();
    }
}
