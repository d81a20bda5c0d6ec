/*
 * Runnable that copies edited lines onto a capture and then writes only its lines attribute
 * through the manager's capture store, on whichever thread runs it.
 */
package com.talrerel.osmose.core.capture.async;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.common.geometry.LinesData;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;

public final class LinesSaveTask implements Runnable {
  private final CaptureManager manager;
  private final LinesData lines;
  private final BaseCapture capture;

  private LinesSaveTask(CaptureManager manager, LinesData lines, BaseCapture capture) {
    this.manager = manager;
    this.lines = lines;
    this.capture = capture;
  }

  public static Runnable create(CaptureManager manager, LinesData lines, BaseCapture capture) {
    return new LinesSaveTask(manager, lines, capture);
  }

  @Override
  public void run() {
    // A null or empty lines value is stored as absent, so removing every line clears the stored
    // lines instead of saving an empty value.
    capture.setLines(lines.lines == null || lines.lines.isEmpty() ? Optional.absent()
                                                                   : Optional.of(lines.lines));
    manager.dao().updateCapture(capture, CaptureManager.CaptureAttribute.LINES);
  }
}
