package com.talrerel.osmose.android.services;

import com.talrerel.osmose.core.report.ReportBuilder;

/**
 * Reports every error and returns true, so each one counts as handled.
 */
final class ErrorLoggingPredicate implements io.b.d.p<Throwable> {
  private static final ErrorLoggingPredicate instance;

  static {
    instance = new ErrorLoggingPredicate();
  }

  private ErrorLoggingPredicate() {
    super();
  }

  public static io.b.d.p<Throwable> getInstance() {
    return instance;
  }

  @Override
  public final boolean a(final Throwable throwable) {
    ReportBuilder.error(throwable).report.send();
    return true;
  }
}
