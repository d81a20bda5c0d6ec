/*
 * STAND-IN for the surface behind a TextureView (the camera preview's), which Robolectric's host has
 * not: its TextureView never gets a SurfaceTexture, so isAvailable() stays false and the
 * SurfaceTextureListener is never called. A Robolectric shadow of TextureView, on Robolectric's: once
 * the view is in its window with a size (where a device makes the surface, at its first draw), it gets
 * a SurfaceTexture and its listener's onSurfaceTextureAvailable is called, as on a device; TextureView's
 * own code then calls onSurfaceTextureSizeChanged and onSurfaceTextureDestroyed. Nothing is drawn on it.
 * Registered for every Robolectric run of the project in src/test/resources/robolectric.properties.
 */
package com.talrerel.osmose.stubs.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class PreviewSurfaceStandIn extends ShadowTextureView {

    @RealObject private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        view.post(this::makeSurface);
    }

    @Implementation
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        view.post(this::makeSurface);
    }

    /** The device's first draw: the surface is made, and the listener told. */
    private void makeSurface() {
        if (!view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0 || view.isAvailable()) {
            return;
        }
        final SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(view.getWidth(), view.getHeight());
        reflector(TextureViewReflector.class, view).setSurface(surface);
        final TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);
    }
}
