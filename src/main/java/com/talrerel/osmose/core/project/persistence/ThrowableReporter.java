package com.talrerel.osmose.core.project.persistence;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.report.ReportBuilder;

import io.b.d.f_2;

/**
 * Shared stateless error callback that reports any failure as a warning, without a project
 * attached.
 */
final class ThrowableReporter implements f_2<Throwable> {
  private static final ThrowableReporter INSTANCE = new ThrowableReporter();

  private ThrowableReporter() {}

  public static f_2<Throwable> getInstance() { return INSTANCE; }

  @Override
  public final void accept(final Throwable throwable) {
    AppController.getSettings().sendReport(ReportBuilder.warning(throwable).report);
  }
}
