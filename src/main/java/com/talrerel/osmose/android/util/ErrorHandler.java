package com.talrerel.osmose.android.util;

/**
 * Handles an error deferred through {@link ErrorRunnable}: the error is reported with
 * {@link BugReportManager#reportError(Throwable)}.
 */
final class ErrorHandler {

    private ErrorHandler() {
    }

    static void logError(final ErrorHandler handler, final Throwable error) {
        BugReportManager.reportError(error);
    }
}
