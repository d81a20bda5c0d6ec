/*
 * Singleton RxJava consumer that casts its argument to Throwable and shows the warning report
 * built from it. Unlike ScriptRunner.handleError, it leaves any running script untouched.
 */
package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.analytics.AppController;

import io.reactivex.functions.Consumer;

public final class SaveErrorHandler implements Consumer {

    private static final SaveErrorHandler INSTANCE = new SaveErrorHandler();

    private SaveErrorHandler() {
    }

    public static Consumer instance() {
        return INSTANCE;
    }

    @Override
    public void accept(Object throwable) {
        AppController.getSettings().showError(ReportBuilder.warning((Throwable) throwable).report);
    }
}
