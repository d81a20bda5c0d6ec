/*
 * Application-wide Glide module, found through the @GlideModule annotation, that makes images
 * decode as ARGB_8888 unless a request says otherwise.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

@GlideModule
public class GlideConfiguration extends AppGlideModule {
    /**
     * Returning false stops Glide from also searching the manifest for older-style modules.
     */
    @Override
    public final boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public final void applyOptions(Context context, final GlideBuilder builder) {
        super.applyOptions(context, builder);
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888));
    }
}
