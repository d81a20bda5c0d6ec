/*
 * Shared RxJava consumer that casts each received error to Throwable and passes it to
 * WhitePageController.reportError; any other input type throws ClassCastException.
 */
package com.talrerel.osmose.core.capture.correction;

import io.reactivex.functions.Consumer;

final class ErrorConsumer implements Consumer {
    private static final ErrorConsumer instance = new ErrorConsumer();

    public static Consumer getInstance() {
        return instance;
    }

    private ErrorConsumer() {
        // Nothing to do here.
    }

    @Override
    public final void accept(Object error) {
        WhitePageController.reportError((Throwable) error);
    }
}
