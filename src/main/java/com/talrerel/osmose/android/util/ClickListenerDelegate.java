package com.talrerel.osmose.android.util;

import android.view.View;

/**
 * Sends a view click, together with the handler captured at creation, to BugReportManager's report
 * dialog click handling.
 */
final class ClickListenerDelegate implements View.OnClickListener
{
    private final b.a.a.a.a.b_2 handler;

    private ClickListenerDelegate( final b.a.a.a.a.b_2 handler )
    {
        this.handler = handler;
    }

    public static View.OnClickListener create( final b.a.a.a.a.b_2 handler )
    {
        return new ClickListenerDelegate( handler );
    }

    @Override
    public final void onClick( final View view )
    {
        BugReportManager.onReportDialogClick( handler, view );
    }
}
