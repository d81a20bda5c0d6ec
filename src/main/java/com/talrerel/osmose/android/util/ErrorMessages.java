/*
 * Turns a throwable into a warning report whose user-facing message depends on the throwable's
 * kind; the text comes from string resources except for version errors.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.api.auth.OAuthException;
import com.talrerel.osmose.android.exceptions.CheckedException;
import com.talrerel.osmose.android.exceptions.WrappedException;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;
import com.talrerel.osmose.core.report.ReportBuilder;

import java.net.UnknownHostException;

public final class ErrorMessages
{
    public static ReportBuilder.Report getErrorMessage( final Throwable t, final Context context )
    {
        final ReportBuilder warning = ReportBuilder.warning( t );
        ReportBuilder report;
        // Bad logins are checked before wrapped exceptions, and both show fixed messages without a
        // stack trace.
        if ( OAuthException.isBadLogin( t ) )
        {
            report = warning.withoutStackTrace().withMessage( context.getString( R.string.error_bad_login ) );
        }
        else if ( t instanceof WrappedException )
        {
            report = warning.withoutStackTrace().withMessage( context.getString( R.string.error_forbidden_access ) );
        }
        else
        {
            report = warning;
            if ( t instanceof BadVersionException )
            {
                // The server's own message for this version
                report = warning.withoutStackTrace().withMessage( t.getMessage() );
            }
            else
            {
                // Checked and unknown-host errors drop the stack trace. Every remaining case gets
                // the retry message, and throwables of any other kind keep their stack trace.
                if ( t instanceof CheckedException || t instanceof UnknownHostException )
                {
                    report = warning.withoutStackTrace();
                }
                report = report.withMessage( context.getString( R.string.error_cache_please_retry ) );
            }
        }
        return report.report;
    }
}
