/*
 * Wraps an activity in a Runnable whose run call starts the barcode screen from that activity, so
 * the launch can be passed to any code that only accepts a Runnable.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.support.annotation.NonNull;

final class BarcodeLaunchRunnable implements Runnable
{
    @NonNull
    private final Activity activity;

    private BarcodeLaunchRunnable(@NonNull final Activity activity)
    {
        this.activity = activity;
    }

    @NonNull
    public static Runnable create(@NonNull final Activity activity)
    {
        return new BarcodeLaunchRunnable(activity);
    }

    @Override
    public final void run()
    {
        BarcodeActivity.launch(activity);
    }
}
