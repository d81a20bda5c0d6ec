/*
 * Declares exporting a capture with a screenshot type, a UI action and an object to edit, plus an
 * optional cache file.
 */
package com.talrerel.osmose.core.chooser.config;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.loader.Screenshots;

import java.io.File;

public interface CaptureFileStore {
  void export(
      Screenshots.ScreenshotType whitePage,
      ActionListener.UiAction afterValidate,
      Object captureToEdit);

  Optional<File> getCacheFile();
}
