/*
 * Request options whose apply and clone return this subclass; apply goes through applyOptions,
 * which casts the base class's merged result back to GlideRequestOptions.
 */
package com.talrerel.osmose.android.util;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable
{
    @Override
    public final RequestOptions apply( final BaseRequestOptions<?> options )
    {
        return applyOptions( options );
    }

    @Override
    public final GlideRequestOptions clone()
    {
        return (GlideRequestOptions) super.clone();
    }

    public final GlideRequestOptions applyOptions( final BaseRequestOptions<?> options )
    {
        return (GlideRequestOptions) super.apply( options );
    }
}
