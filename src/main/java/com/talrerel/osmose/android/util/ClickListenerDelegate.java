/*
 * Passes the crouton given at creation, together with the clicked view, to
 * BugReportManager.dismissCrouton each time a view carrying this listener is clicked.
 */
package com.talrerel.osmose.android.util;

import android.view.View;

import de.keyboardsurfer.android.widget.crouton.Crouton;

final class ClickListenerDelegate implements View.OnClickListener
{
    private final Crouton handler;

    private ClickListenerDelegate( final Crouton handler )
    {
        this.handler = handler;
    }

    public static View.OnClickListener create( final Crouton handler )
    {
        return new ClickListenerDelegate( handler );
    }

    @Override
    public final void onClick( final View view )
    {
        BugReportManager.dismissCrouton( handler, view );
    }
}
