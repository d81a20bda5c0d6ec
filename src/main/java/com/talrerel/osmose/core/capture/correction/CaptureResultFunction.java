package com.talrerel.osmose.core.capture.correction;

import com.google.common.base.Function;
import com.talrerel.osmose.tracking2.SensorListener;

/**
 * Shared stateless function that casts its input to SensorListener and subscribes it with
 * subscribeSensors; other input types throw.
 */
final class CaptureResultFunction implements Function {
    private static final CaptureResultFunction instance = new CaptureResultFunction();
    public static Function getInstance() {
        return instance;
    }
    private CaptureResultFunction() {
        // Nothing to do here.
    }
    @Override
    public final Object apply(Object input) {
        return WhitePageController.subscribeSensors((SensorListener) input);
    }
}
