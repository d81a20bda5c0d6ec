package com.talrerel.osmose.android.activities.presenters;

import io.reactivex.functions.Consumer;

/**
 * Shared single instance that holds no state; every error goes to SenderController.reportRemoveError.
 */
final class ErrorConsumer2 implements Consumer<Throwable> {
    private static final Consumer<Throwable> INSTANCE = new ErrorConsumer2();

    private ErrorConsumer2() {
    }

    public static Consumer<Throwable> getInstance() {
        return INSTANCE;
    }

    @Override
    public final void accept(Throwable throwable) {
        SenderController.reportRemoveError(throwable);
    }
}
