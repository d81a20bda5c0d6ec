/*
 * Singleton RxJava error consumer shared by the cart email code. A received object that is not a
 * Throwable fails the cast with ClassCastException, and nothing gets reported.
 */
package com.talrerel.osmose.core.cart.email;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.report.ReportBuilder;

import io.reactivex.functions.Consumer;

// Reports the received throwable as a warning.
final class ThrowableLogger implements Consumer {
    private static final ThrowableLogger INSTANCE = new ThrowableLogger();
    private ThrowableLogger() { }

    public static Consumer get() {
        return INSTANCE;
    }

    @Override
    public final void accept(final Object throwable) {
        AppController.getSettings().onReport(ReportBuilder.warning((Throwable) throwable).report);
    }
}
