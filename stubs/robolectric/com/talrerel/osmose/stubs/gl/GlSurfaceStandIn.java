/*
 * STAND-IN for the GL surface of libGDX's Android backend (the GLSurfaceView that AndroidGraphics
 * makes, the GL thread behind it and the phone's OpenGL ES), which Robolectric's host has not: there,
 * AndroidGraphics.checkGL20 dies in EGL's native code. A Robolectric shadow of AndroidGraphics:
 * - the surface is a plain view; the backend's AndroidInput listens to it for touches, as on a device;
 * - its GL thread is libGDX's headless backend's loop (HeadlessApplication, 60 frames a second) with
 *   a GL20 that does nothing (NoOpGl20). On it, the backend's own renderer calls run as GLSurfaceView
 *   runs them: AndroidGraphics.onSurfaceChanged once the view has its size (the app's
 *   ApplicationListener is created, then resized), then onDrawFrame frame after frame (the runnables
 *   posted to Gdx.app, the touches to Gdx.input's input processor, render, and the pause, resume and
 *   dispose that the fragment asks for);
 * - frames run while the fragment is resumed (GLSurfaceView.onResume/onPause); the loop ends when the
 *   view leaves its window (the fragment's view or its activity destroyed), or once the Robolectric
 *   run (test) that started it is over. An error on the GL thread ends the loop and is thrown on the
 *   main thread, as it would crash the app on a device.
 * Gdx.app, Gdx.input and Gdx.graphics stay the Android backend's, as on a device; Gdx.files is the
 * headless backend's (the app's assets are on the test class path): the Android backend reads assets
 * through file descriptors that Robolectric can't close on Java 17.
 * Registered for every Robolectric run of the project in src/test/resources/robolectric.properties.
 */
package com.talrerel.osmose.stubs.gl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.graphics.GL20;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
public class GlSurfaceStandIn {

    private static final String TAG = "GlSurfaceStandIn";

    @RealObject private AndroidGraphics graphics;
    private AndroidApplicationBase app;
    private Surface surface;
    private final GL20 gl = NoOpGl20.create();
    private final Files files = new HeadlessFiles();
    /** GLSurfaceView.onResume was called, and onPause not since. */
    private volatile boolean resumed;
    private volatile Frames frames;

    /** The surface: a plain view. */
    @Implementation
    protected View createGLSurfaceView(final AndroidApplicationBase application, final ResolutionStrategy strategy) {
        app = application;
        surface = new Surface(application.getContext());
        return surface;
    }

    @Implementation
    protected void onResumeGLSurfaceView() {
        resumed = true;
        start();
        // the fragment's onResume has just set the Android backend's Gdx.files again
        useBackends();
    }

    @Implementation
    protected void onPauseGLSurfaceView() {
        resumed = false;
    }

    /** The fragment's pause waits for the GL thread to pause the app: when there is one. */
    @Implementation
    protected void pause() {
        if (running()) {
            reflector(GraphicsReflector.class, graphics).pause();
        }
    }

    /** The fragment's destroy waits for the GL thread to dispose of the app: when there is one. */
    @Implementation
    protected void destroy() {
        if (running()) {
            reflector(GraphicsReflector.class, graphics).destroy();
        }
    }

    private boolean running() {
        return frames != null && !frames.over;
    }

    private void start() {
        if (frames == null || frames.over) {
            frames = new Frames();
            frames.loop = new GlThread(frames);
        }
    }

    /** Ends the loop and waits for its thread, as GLSurfaceView does when its view is detached. */
    private void end() {
        if (frames != null) {
            frames.end();
            frames.loop.join();
            frames = null;
        }
    }

    /** The headless backend set its own Gdx.app, Gdx.input...: the app has the Android backend's. */
    private void useBackends() {
        Gdx.app = app;
        Gdx.input = app.getInput();
        Gdx.audio = app.getAudio();
        Gdx.net = app.getNet();
        Gdx.graphics = graphics;
        graphics.setGL20(gl);
        Gdx.files = files;
    }

    /** The GL thread: the headless backend's loop. */
    private static final class GlThread extends HeadlessApplication {
        GlThread(final ApplicationListener frames) {
            super(frames, config());
        }

        private static HeadlessApplicationConfiguration config() {
            final HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
            config.updatesPerSecond = 60;
            return config;
        }

        void join() {
            try {
                mainLoopThread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** What the GL thread does each frame: GLSurfaceView's calls to the backend's renderer. */
    private final class Frames implements ApplicationListener {
        private final Object run = RuntimeEnvironment.application;
        private final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[]{GL10.class}, (proxy, method, args) -> null);
        private int width, height;
        volatile GlThread loop;
        volatile boolean over;

        void end() {
            over = true;
            loop.exit();
        }

        @Override
        public void create() {
            useBackends();
        }

        @Override
        public void render() {
            if (loop == null || over) {
                return;
            }
            if (RuntimeEnvironment.application != run) {
                // the test that started it is over
                end();
                return;
            }
            if (!resumed) {
                return;
            }
            try {
                if (surface.attached && surface.width > 0 && surface.height > 0
                        && (surface.width != width || surface.height != height)) {
                    width = surface.width;
                    height = surface.height;
                    graphics.onSurfaceChanged(gl10, width, height);
                }
                graphics.onDrawFrame(gl10);
            } catch (Throwable error) {
                end();
                Log.e(TAG, "The GL thread died", error);
                new Handler(Looper.getMainLooper()).post(() -> {
                    throw new IllegalStateException("The GL thread died", error);
                });
            }
        }

        @Override
        public void resize(final int width, final int height) {
        }

        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }

        @Override
        public void dispose() {
        }
    }

    @ForType(AndroidGraphics.class)
    interface GraphicsReflector {
        @Direct
        void pause();

        @Direct
        void destroy();
    }

    /** The plain view that stands for the GLSurfaceView. */
    private final class Surface extends View {
        volatile int width, height;
        volatile boolean attached;

        Surface(final Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            width = w;
            height = h;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached = true;
            if (resumed) {
                start();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            attached = false;
            end();
            super.onDetachedFromWindow();
        }
    }
}
