/*
 * A stateless ReportCallback held as one shared instance; each report it receives is sent at once
 * through report.send.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.report.ReportCallback;

final class SendingReportCallback implements ReportCallback {
	private static final SendingReportCallback INSTANCE = new SendingReportCallback();

	private SendingReportCallback() {
	}

	public static ReportCallback getInstance() {
		return INSTANCE;
	}

	@Override
	public final void onReport(final ReportBuilder.Report report) {
		report.send();
	}
}
