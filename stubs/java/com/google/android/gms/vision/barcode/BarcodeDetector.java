// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (Play services vision, not
// served): reads no image, so it finds no code unless one is handed to it with hand(rawValue).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public final class BarcodeDetector extends Detector<Barcode> {
    private String handed;

    private BarcodeDetector() {}

    /** The code the next frame "contains". */
    public void hand(final String rawValue) {
        handed = rawValue;
        receiveFrame(new Frame.Builder().build());
    }

    @Override
    public SparseArray<Barcode> detect(final Frame frame) {
        final SparseArray<Barcode> found = new SparseArray<>();
        if (handed != null) {
            found.put(0, new Barcode(Barcode.QR_CODE, handed));
            handed = null;
        }
        return found;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(final Context context) {}

        public Builder setBarcodeFormats(final int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
