package com.talrerel.osmose.android.util;

import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.e.d_2;
import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

public final class GlideRequestManager extends l
{
    @Override
    public final <ResourceType> k<ResourceType> a( final Class<ResourceType> clazz )
    {
        return new GlideRequestBuilder<ResourceType>( a, this, clazz );
    }

    public GlideRequestManager( final e_2 glide, final h h, final m m )
    {
        super( glide, h, m );
    }

    /**
     * Options that are not already GlideRequestOptions are first wrapped in a new one, so the
     * stored options keep that type and the casts elsewhere hold.
     */
    @Override
    protected final void a( final d_2 options )
    {
        if ( options instanceof GlideRequestOptions )
        {
            super.a( options );
        }
        else
        {
            super.a( new GlideRequestOptions().applyOptions( options ) );
        }
    }
}
