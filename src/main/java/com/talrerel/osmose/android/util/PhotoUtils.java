/*
 * Turns a catalog's photo style into Glide settings and locates the screenshot folder. FIT_CENTER
 * is the only style handled specially; every other PhotoStyle value takes the default branch.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.util.FileUtils;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.io.File;

public final class PhotoUtils {
    public static RequestOptions getRequestOptions(final PhotoStyle photoStyle) {
        final RequestOptions options = new RequestOptions();
        // FIT_CENTER scales the whole image into the view; every other style fills the view with
        // center cropping.
        switch (photoStyle) {
            case FIT_CENTER:
                return options.fitCenter();
            default:
                return options.centerCrop();
        }
    }

    public static RequestBuilder applyPhotoStyle(final RequestBuilder requestBuilder, final View imageView, final PhotoStyle photoStyle, final boolean useTransitions) {
        switch (photoStyle) {
            case FIT_CENTER:
                // With transitions off, the view gets the app background colour so that the
                // margins fit-center leaves are filled; with transitions on, the background is
                // left as it is.
                if (!useTransitions) {
                    imageView.setBackgroundColor(TextUtils2.getColor(imageView.getContext(), R.color.background));
                }
                return requestBuilder;
            default:
                // Other styles first show a thumbnail loaded at a tenth of the target size. The
                // builder is returned so the caller can keep chaining.
                return requestBuilder.thumbnail(0.1F);
        }
    }

    /**
     * The category's style is passed only when a category is given; PhotoStyle.from chooses
     * between it and the catalog's style.
     */
    public static PhotoStyle getPhotoStyle(final Catalog catalog, final Optional<Category> category) {
        return PhotoStyle.from(catalog.categoryPhotoStyle(), category.isPresent()
                ? Optional.of(category.get().getPhotoStyle())
                : Optional.absent());
    }

    public static File getScreenshotFile(final Context context) {
        // Only builds the path, made of the public Pictures directory plus the sanitized folder
        // name from resources; nothing is created on disk.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FileUtils.sanitizeFileName(context.getString(R.string.screenshot_folder)));
    }
}
