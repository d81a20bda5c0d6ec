// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (Play services vision, not
// served): reads no image, so it finds no code unless one is handed to it with hand(rawValue). A code
// keeps its id from frame to frame while it stays in the picture; a code that comes into it gets a new
// one.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public final class BarcodeDetector extends Detector<Barcode> {
    private String handed;
    private String last;
    private int id;

    private BarcodeDetector() {}

    /** The code the next frame "contains" (none for null). */
    public void hand(final String rawValue) {
        handed = rawValue;
        receiveFrame(new Frame.Builder().build());
    }

    @Override
    public SparseArray<Barcode> detect(final Frame frame) {
        final SparseArray<Barcode> found = new SparseArray<>();
        if (handed != null) {
            if (!handed.equals(last)) id++;
            found.put(id, new Barcode(Barcode.QR_CODE, handed));
        }
        last = handed;
        handed = null;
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
