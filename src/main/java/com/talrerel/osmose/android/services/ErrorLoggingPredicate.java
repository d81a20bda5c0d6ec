package com.talrerel.osmose.android.services;

import com.talrerel.osmose.core.report.ReportBuilder;

/**
 * A shared predicate that sends a report for each error and always returns true, so
 * onErrorComplete in downloadFiles turns every failure of the full-download request into
 * completion.
 */
final class ErrorLoggingPredicate implements io.reactivex.functions.Predicate<Throwable> {
  private static final ErrorLoggingPredicate instance;

  static {
    instance = new ErrorLoggingPredicate();
  }

  private ErrorLoggingPredicate() {
    super();
  }

  public static io.reactivex.functions.Predicate<Throwable> getInstance() {
    return instance;
  }

  @Override
  public final boolean test(final Throwable throwable) {
    ReportBuilder.error(throwable).report.send();
    return true;
  }
}
