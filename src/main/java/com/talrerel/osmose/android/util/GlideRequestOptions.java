package com.talrerel.osmose.android.util;

import com.bumptech.glide.e.d_2;

/**
 * Casts superclass results back to GlideRequestOptions; if the runtime type differs,
 * ClassCastException is thrown.
 */
public final class GlideRequestOptions extends d_2 implements Cloneable
{
    @Override
    public final d_2 a( final d_2 options )
    {
        return applyOptions( options );
    }

    @Override
    public final Object clone()
    {
        return (GlideRequestOptions) super.a();
    }

    public final GlideRequestOptions applyOptions( final d_2 options )
    {
        return (GlideRequestOptions) super.a( options );
    }
}
