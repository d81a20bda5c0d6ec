/*
 * Shares one stateless list callback that casts each received object to Throwable and passes it to
 * BugReportManager.reportError; an object that is not a Throwable causes a ClassCastException.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.util.callback.ListCallback;

final class ThrowableErrorHandler implements ListCallback
{
    private static final ThrowableErrorHandler instance;

    private ThrowableErrorHandler()
    {
    }

    public static ListCallback getInstance()
    {
        return instance;
    }

    static
    {
        instance = new ThrowableErrorHandler();
    }

    @Override
    public final void call( final Object o )
    {
        BugReportManager.reportError( (Throwable) o );
    }
}
