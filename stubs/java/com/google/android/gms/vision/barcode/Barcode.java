// Stand-in for com.google.android.gms.vision.barcode.Barcode (Play services vision, not served):
// a detected code.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;
    public static final int ALL_FORMATS = 0;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode() {}

    public Barcode(final int format, final String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = rawValue;
    }
}
