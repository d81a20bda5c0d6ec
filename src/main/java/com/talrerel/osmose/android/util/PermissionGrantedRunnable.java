/*
 * Wraps a catalog host so that, when run, it shows a crouton built with the crouton message layout
 * and the host's permission-granted string, letting that message be shown later by anything that
 * runs a Runnable.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;

public final class PermissionGrantedRunnable implements Runnable
{
    private final CatalogActivityHost activity;

    private PermissionGrantedRunnable( final CatalogActivityHost activity )
    {
        this.activity = activity;
    }

    public static Runnable create( final CatalogActivityHost activity )
    {
        return new PermissionGrantedRunnable( activity );
    }

    @Override
    public final void run()
    {
        activity.showCrouton( new CroutonBuilder().setLayout( R.layout.crouton_message ).setMessage( activity.getString( R.string.permission_granted_read_project ) ).config );
    }
}
