/*
 * Callback contract asked to export to a given file according to a screenshot request.
 */
package com.talrerel.osmose.core.listener;

import com.talrerel.osmose.core.chooser.config.ScreenshotController.ScreenshotRequest;

import java.io.File;

public interface FileExportListener {

  public void export(final File file, final ScreenshotRequest request);
}
