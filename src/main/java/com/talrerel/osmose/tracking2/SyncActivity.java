package com.talrerel.osmose.tracking2;

/**
 * The tracking status label shown over the AR view.
 */
public final class SyncActivity {
    private static volatile String label = "";

    private SyncActivity() {
    }

    public static String getLabel() {
        return label;
    }

    public static void setLabel(final String text) {
        label = text;
    }
}
