/*
 * Packs a DataSync with a text and a flag into a Runnable; the values are fixed when create is
 * called, and run passes them unchanged to DataSync.runParameterizedAction, so the action can be
 * handed to any code that runs Runnables later.
 */
package com.talrerel.osmose.android.data;

final class ParameterizedActionRunnable implements Runnable {
    public static Runnable create(final DataSync dataSync,
                                  final String text,
                                  final boolean flag) {
        return new ParameterizedActionRunnable(dataSync, text, flag);
    }

    private final DataSync sync;
    private final String text;
    private final boolean flag;

    private ParameterizedActionRunnable(final DataSync dataSync,
                                        final String text,
                                        final boolean flag) {
        this.sync = dataSync;
        this.text = text;
        this.flag = flag;
    }

    @Override
    public final void run() {
        DataSync.runParameterizedAction(this.sync, this.text, this.flag);
    }
}
