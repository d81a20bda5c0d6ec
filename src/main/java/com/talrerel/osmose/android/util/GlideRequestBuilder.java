/*
 * A Glide request builder whose clone returns this same subclass type, so copies keep it without
 * casts at call sites; GlideRequestManager returns it from every as call.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public final class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable
{
    @Override
    public final GlideRequestBuilder<TranscodeType> clone()
    {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    GlideRequestBuilder( final Glide glide, final RequestManager l, final Class<TranscodeType> clazz, final Context context )
    {
        super( glide, l, clazz, context );
    }
}
