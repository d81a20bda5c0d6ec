/*
 * STAND-IN for the phone's OpenGL ES 2.0 (the GL20 that libGDX's Android backend binds natively),
 * which the JVM has not: a GL20 that draws nothing. Every call does nothing and returns zero, except
 * that shaders compile, programs link, frame buffers are complete, object names are handed out and
 * there are 16 texture units, so that an engine's create/render runs as it does on a device.
 * Used by GlSurfaceStandIn, and by the engine tests' own headless loop (HeadlessEngine).
 */
package com.talrerel.osmose.stubs.gl;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

public final class NoOpGl20 {

    private NoOpGl20() {
    }

    /** A new GL20 that does nothing (its object names count from 1). */
    public static GL20 create() {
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
                    return "NoOpGl20";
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
}
