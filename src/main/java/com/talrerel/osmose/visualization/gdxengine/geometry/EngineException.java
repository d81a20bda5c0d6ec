/*
 * Unchecked exception, a GdxRuntimeException that carries only a message.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.utils.GdxRuntimeException;

public final class EngineException extends GdxRuntimeException {
    public EngineException(String msg) {
        super(msg);
    }
}
