/*
 * A Glide request manager that returns GlideRequestBuilder for every requested resource type and
 * stores its request options as GlideRequestOptions.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestManager extends RequestManager
{
    @Override
    public final <ResourceType> RequestBuilder<ResourceType> as( final Class<ResourceType> clazz )
    {
        return new GlideRequestBuilder<ResourceType>( glide, this, clazz, context );
    }

    public GlideRequestManager( final Glide glide, final Lifecycle h, final RequestManagerTreeNode m, final Context context )
    {
        super( glide, h, m, context );
    }

    @Override
    protected final synchronized void setRequestOptions( final RequestOptions options )
    {
        // Options that are already the subclass are stored as given. Any other options are first
        // applied onto a fresh GlideRequestOptions, so the stored options are always of the
        // subclass type.
        if ( options instanceof GlideRequestOptions )
        {
            super.setRequestOptions( options );
        }
        else
        {
            super.setRequestOptions( new GlideRequestOptions().applyOptions( options ) );
        }
    }
}
