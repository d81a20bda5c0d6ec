/*
 * STAND-IN for Crashlytics (com.crashlytics.sdk.android:crashlytics), which is not served: only the
 * members the app calls. It writes what it is given to the log (tag "Crashlytics") instead of
 * sending crash reports.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {}

    public static void log(final String message) {
        Log.i("Crashlytics", message);
    }

    public static void logException(final Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}
