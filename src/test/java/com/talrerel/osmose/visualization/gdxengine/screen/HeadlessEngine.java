package com.talrerel.osmose.visualization.gdxengine.screen;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.talrerel.osmose.tracking.TrackingProvider;
import com.talrerel.osmose.visualization.gdxengine.geometry.TexturePreviewOverlay;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test host: runs the real VisualizationListener under libGDX's headless backend, the stand-in for
 * the Android backend. The GL stand-in reports compiled shaders and complete frame buffers, and the
 * mock screen is 320x240, so the engine's create/render loop runs as on a device.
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

    /**
     * Runs a listener built elsewhere, e.g. the renderer of the app's GL fragment, whose Android host
     * has no GL under Robolectric. A null session keeps the listener's own.
     */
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
                Gdx.gl = Gdx.gl20 = compilingGl();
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

    /**
     * GL stand-in: every call does nothing and returns zero, except that shaders compile, programs
     * link, frame buffers are complete, object names are handed out and there are 16 texture units.
     */
    static GL20 compilingGl() {
        final int[] names = {1};
        final InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "glCreateShader":
                case "glCreateProgram":
                case "glGenTexture":
                case "glGenBuffer":
                case "glGenFramebuffer":
                case "glGenRenderbuffer":
                    return names[0]++;
                case "glGetShaderiv":
                    ((IntBuffer) args[2]).put(0, 1);
                    return null;
                case "glGetProgramiv":
                    ((IntBuffer) args[2]).put(0, (Integer) args[1] == GL20.GL_LINK_STATUS ? 1 : 0);
                    return null;
                case "glCheckFramebufferStatus":
                    return GL20.GL_FRAMEBUFFER_COMPLETE;
                case "glGetIntegerv":
                    ((IntBuffer) args[1]).put(0, (Integer) args[0] == GL20.GL_MAX_TEXTURE_IMAGE_UNITS ? 16 : 0);
                    return null;
                case "glGetString":
                case "glGetShaderInfoLog":
                case "glGetProgramInfoLog":
                    return "";
                case "hashCode":
                    return 1;
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "CompilingGL";
                default:
                    break;
            }
            final Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return false;
            } else if (type == int.class) {
                return 0;
            } else if (type == float.class) {
                return 0f;
            } else if (type == long.class) {
                return 0L;
            }
            return null;
        };
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, handler);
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
