/*
 * Stateless singleton RxJava function that saves a screenshot request through
 * Screenshots.saveScreenshot; an IOException from the save becomes the stream's error.
 */
package com.talrerel.osmose.core.loader;

import io.reactivex.functions.Function;

import java.io.IOException;

public final class ResultFunction implements Function<Screenshots.ScreenshotRequest, Object> {
    private static final ResultFunction INSTANCE = new ResultFunction();

    private ResultFunction() {
    }

    public static Function<Screenshots.ScreenshotRequest, Object> instance() {
        return ResultFunction.INSTANCE;
    }

    @Override
    public Object apply(final Screenshots.ScreenshotRequest screenshotRequest) throws IOException {
        return Screenshots.saveScreenshot(screenshotRequest);
    }

}
