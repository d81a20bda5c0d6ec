/*
 * Stateless singleton consumer that reports any throwable it receives as a warning. It is used as
 * the error callback by the persister.
 */
package com.talrerel.osmose.core.project.persistence;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.report.ReportBuilder;

import io.reactivex.functions.Consumer;

final class ThrowableReporter implements Consumer<Throwable> {
  private static final ThrowableReporter INSTANCE = new ThrowableReporter();

  private ThrowableReporter() {}

  public static Consumer<Throwable> getInstance() { return INSTANCE; }

  @Override
  public final void accept(final Throwable throwable) {
    AppController.getSettings().onReport(ReportBuilder.warning(throwable).report);
  }
}
