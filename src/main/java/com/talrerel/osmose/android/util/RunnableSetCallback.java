/*
 * Defers a call to BugReportManager.writeReport, passing the set and report callback given at
 * creation, so writing the report can be handed to anything that runs a Runnable.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.report.ReportCallback;

import java.util.HashSet;

final class RunnableSetCallback implements Runnable
{
    private final HashSet items;
    private final ReportCallback callback;

    private RunnableSetCallback( final HashSet items, final ReportCallback callback )
    {
        this.items = items;
        this.callback = callback;
    }

    public static Runnable create( final HashSet items, final ReportCallback callback )
    {
        return new RunnableSetCallback( items, callback );
    }

    @Override
    public final void run()
    {
        BugReportManager.writeReport( items, callback );
    }
}
