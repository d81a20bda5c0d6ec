/*
 * Shared instance usable as an RxJava error handler. accept casts its argument to Throwable before
 * passing it on, so a value that is not a Throwable fails with ClassCastException.
 */
package com.talrerel.osmose.android.activities.presenters;

/**
 * Forwards errors of the cart removal to SenderController.reportRemoveError.
 */
final class ErrorConsumer implements io.reactivex.functions.Consumer {
    private static final ErrorConsumer INSTANCE = new ErrorConsumer();

    private ErrorConsumer() {}

    public static io.reactivex.functions.Consumer getInstance() {
        return INSTANCE;
    }

    @Override public final void accept(Object object) {
        SenderController.reportRemoveError((Throwable) object);
    }
}
