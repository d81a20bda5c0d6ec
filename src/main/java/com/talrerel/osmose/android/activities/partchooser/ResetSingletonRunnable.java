/*
 * Stateless runnable that calls the static MainVisualizationFragment.onEditionEnded; create
 * returns one shared instance.
 */
package com.talrerel.osmose.android.activities.partchooser;

final class ResetSingletonRunnable implements Runnable {
    /**
     * Built once at class load.
     */
    private static final ResetSingletonRunnable INSTANCE = new ResetSingletonRunnable();

    private ResetSingletonRunnable() {}

    public static Runnable create() {
        return INSTANCE;
    }

    @Override public void run() {
        MainVisualizationFragment.onEditionEnded();
    }
}
