/*
 * start is synchronized and guarded by a static flag, so only its first call builds the headless
 * application. It then puts a dynamic proxy in Gdx.gl and Gdx.gl20, and the proxy answers each
 * GL20 call from the method's name and return type.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

/**
 * Test support: starts libGDX's headless backend once and puts a mock GL20 in place, whose
 * shaders always compile and link (with no attributes or uniforms) and whose other calls do
 * nothing and return 0.
 */
public final class HeadlessGdx {
    /**
     * Set before any work, so a later call returns at once even if this one threw partway.
     */
    private static boolean started;

    private HeadlessGdx() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // An empty ApplicationAdapter: nothing is drawn, and the application only brings up the
        // backend.
        new HeadlessApplication(new ApplicationAdapter() {
        }, new HeadlessApplicationConfiguration());
        GL20 gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    // glGetShaderiv and glGetProgramiv write their answer into the IntBuffer
                    // argument at index 0. Attribute and uniform counts get 0; any other query,
                    // such as compile or link status, gets 1.
                    if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                        int pname = (Integer) args[1];
                        boolean none = pname == GL20.GL_ACTIVE_ATTRIBUTES || pname == GL20.GL_ACTIVE_UNIFORMS;
                        ((IntBuffer) args[2]).put(0, none ? 0 : 1);
                        return null;
                    }
                    Class<?> type = method.getReturnType();
                    if (type == String.class) {
                        return "";
                    }
                    if (type == int.class) {
                        // glCreate and glGen calls get 1 so callers receive a nonzero handle.
                        // Every other int query gets 0.
                        return name.startsWith("glCreate") || name.startsWith("glGen") ? 1 : 0;
                    }
                    if (type == boolean.class) {
                        return false;
                    }
                    if (type == float.class) {
                        return 0f;
                    }
                    // Void methods and other object returns get null.
                    return null;
                });
        Gdx.gl = gl;
        Gdx.gl20 = gl;
    }
}
