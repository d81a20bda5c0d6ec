package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.talrerel.osmose.stubs.gl.NoOpGl20;
import com.talrerel.osmose.tracking.TrackingProvider;
import com.talrerel.osmose.visualization.gdxengine.geometry.TexturePreviewOverlay;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Test host for the engine's own tests: runs the real VisualizationListener under libGDX's headless
 * backend, the stand-in for the Android backend. The GL stand-in (NoOpGl20, stubs/) reports compiled
 * shaders and complete frame buffers, and the mock screen is 320x240, so the engine's create/render
 * loop runs as on a device. (The app's own runs have the GL surface's stand-in, GlSurfaceStandIn.)
 */
public final class HeadlessEngine {

    static final int WIDTH = 320;
    static final int HEIGHT = 240;

    final VisualizationListener listener;
    private final HeadlessApplication application;
    private volatile long frames;
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    private final CountDownLatch created = new CountDownLatch(1);
    private final CountDownLatch disposed = new CountDownLatch(1);

    HeadlessEngine(final RenderModeManager.RenderMode mode, final int flags) throws InterruptedException {
        this(mode, flags, null);
    }

    HeadlessEngine(final RenderModeManager.RenderMode mode, final int flags, final TrackingProvider session)
            throws InterruptedException {
        this(new VisualizationListener(mode, flags, (TexturePreviewOverlay.ImageParams) null, 1, true, 0), session);
    }

    /** Runs a listener built elsewhere; a null session keeps the listener's own. */
    public HeadlessEngine(final VisualizationListener listener, final TrackingProvider session)
            throws InterruptedException {
        this.listener = listener;
        if (session != null) {
            listener.setSession(session);
        }
        final HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = 200;
        application = new HeadlessApplication(new ApplicationListener() {
            @Override
            public void create() {
                Gdx.gl = Gdx.gl20 = NoOpGl20.create();
                Gdx.graphics = new ScreenGraphics();
                try {
                    listener.create();
                    listener.resize(WIDTH, HEIGHT);
                } catch (Throwable t) {
                    failure.compareAndSet(null, t);
                }
                created.countDown();
            }

            @Override
            public void resize(final int width, final int height) {
            }

            @Override
            public void render() {
                if (failure.get() != null) {
                    return;
                }
                try {
                    listener.render();
                } catch (Throwable t) {
                    failure.compareAndSet(null, t);
                }
                frames++;
            }

            @Override
            public void pause() {
                listener.pause();
            }

            @Override
            public void resume() {
                listener.resume();
            }

            @Override
            public void dispose() {
                try {
                    listener.dispose();
                } catch (Throwable t) {
                    failure.compareAndSet(null, t);
                }
                disposed.countDown();
            }
        }, config);
        if (!created.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("engine not created");
        }
        check();
    }

    /** Waits until the loop has rendered the given number of further frames. */
    public void frames(final int count) throws InterruptedException {
        final long target = frames + count;
        final long end = System.currentTimeMillis() + 30_000;
        while (frames < target && failure.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        check();
    }

    /** Waits, frame after frame, until the condition holds (what other threads deliver); fails after 15 s. */
    public void framesUntil(final BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Still waiting after 15 s");
            }
            frames(1);
        }
    }

    /**
     * Taps the screen at (x, y). The headless input keeps no processor, so the touch goes to the
     * engine's own input chain, the multiplexer the screen was built with.
     */
    public void tap(final VisualizationScreen scene, final int x, final int y) throws Exception {
        final java.lang.reflect.Field field = VisualizationScreen.class.getDeclaredField("inputMultiplexer");
        field.setAccessible(true);
        final InputProcessor input = (InputProcessor) field.get(scene);
        onGlThread(() -> {
            input.touchDown(x, y, 0, 0);
            input.touchUp(x, y, 0, 0);
        });
        frames(3);
    }

    /** Runs the task on the render thread and waits for it. */
    public void onGlThread(final Runnable task) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                failure.compareAndSet(null, t);
            }
            done.countDown();
        });
        done.await(30, TimeUnit.SECONDS);
        check();
    }

    long frameCount() {
        return frames;
    }

    public void stop() throws InterruptedException {
        application.exit();
        disposed.await(30, TimeUnit.SECONDS);
        check();
    }

    private void check() {
        final Throwable t = failure.get();
        if (t != null) {
            throw new AssertionError("engine failed", t);
        }
    }

    /** Mock screen of WIDTH x HEIGHT at 160 ppi with a fixed 60 Hz frame time. */
    static final class ScreenGraphics extends MockGraphics {
        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public int getBackBufferWidth() {
            return WIDTH;
        }

        @Override
        public int getBackBufferHeight() {
            return HEIGHT;
        }

        @Override
        public float getDeltaTime() {
            return 1f / 60f;
        }

        @Override
        public int getFramesPerSecond() {
            return 60;
        }

        @Override
        public float getPpiX() {
            return 160f;
        }

        @Override
        public float getPpiY() {
            return 160f;
        }

        @Override
        public float getDensity() {
            return 1f;
        }
    }
}
