package com.talrerel.osmose.core.report;

import com.talrerel.osmose.core.report.ReportBuilder.Report;

/** Callback called for {@link ReportBuilder} reporting. */
public interface ReportCallback {
  /** @param report {@link Report} to send in callback. */
  void onReport(final Report report);

}
