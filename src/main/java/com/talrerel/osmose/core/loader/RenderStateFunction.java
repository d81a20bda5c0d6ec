/*
 * Stateless singleton RxJava function that hands camera direction data to
 * Screenshots.toUserCapture and returns its result typed as Object, so the capture can be a step
 * in a stream.
 */
package com.talrerel.osmose.core.loader;

import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;

import io.reactivex.functions.Function;

public final class RenderStateFunction implements Function<CameraDirectionData, Object> {
    private static final RenderStateFunction INSTANCE = new RenderStateFunction();

    private RenderStateFunction() {
    }

    public static Function<CameraDirectionData, Object> instance() {
        return RenderStateFunction.INSTANCE;
    }

    @Override
    public Object apply(final CameraDirectionData cameraDirectionData) {
        return Screenshots.toUserCapture(cameraDirectionData);
    }

}
