package com.talrerel.osmose.android.util;

import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

/**
 * Builder created by GlideRequestManager. clone casts the superclass result and throws if its type
 * differs.
 */
public final class GlideRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable
{
    @Override
    public final Object clone()
    {
        return (GlideRequestBuilder) super.a();
    }

    GlideRequestBuilder( final e_2 glide, final l l, final Class<TranscodeType> clazz )
    {
        super( glide, l, clazz );
    }
}
