/*
 * Wraps an activity in a Runnable whose run passes it to BugReportManager.onReportWritten, so that
 * call can be handed to any code that takes a Runnable.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;

final class ActivityRunnable implements Runnable
{
    private final Activity activity;

    private ActivityRunnable( final Activity activity )
    {
        this.activity = activity;
    }

    public static Runnable create( final Activity activity )
    {
        return new ActivityRunnable( activity );
    }

    @Override
    public final void run()
    {
        BugReportManager.onReportWritten( activity );
    }
}
