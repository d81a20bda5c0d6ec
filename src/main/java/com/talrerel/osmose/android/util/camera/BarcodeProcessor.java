package com.talrerel.osmose.android.util.camera;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.talrerel.osmose.android.presentation.screens.LinkScreen;

/**
 * Gives each detected barcode a tracker that hands its value, on the main thread, to the barcode
 * controller set by the scanning screen. Nothing is handed on while no controller is set.
 */
public final class BarcodeProcessor implements MultiProcessor.Factory<Barcode> {
    public LinkScreen barcodeController;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final Tracker<Barcode> create(final Barcode barcode) {
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(final int id, final Barcode item) {
                final String link = item.rawValue;
                mainHandler.post(() -> {
                    final LinkScreen controller = barcodeController;
                    if (controller != null) {
                        controller.onLinkOpened(link);
                    }
                });
            }
        };
    }
}
