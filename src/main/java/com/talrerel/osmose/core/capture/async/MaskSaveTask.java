/*
 * Runnable that rebuilds a capture's mask from new mask data, then deletes, inserts or updates the
 * stored mask, depending on whether the result is valid and whether the mask already has an id.
 */
package com.talrerel.osmose.core.capture.async;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.common.geometry.MaskData;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;

public final class MaskSaveTask implements Runnable {
  private final CaptureManager manager;
  private final BaseCapture.Mask mask;
  private final MaskData maskData;
  private final BaseCapture capture;

  private MaskSaveTask(
      CaptureManager manager, BaseCapture.Mask mask, MaskData maskData, BaseCapture capture) {
    this.manager = manager;
    this.mask = mask;
    this.maskData = maskData;
    this.capture = capture;
  }

  public static Runnable create(
      CaptureManager manager, BaseCapture.Mask mask, MaskData maskData, BaseCapture capture) {
    return new MaskSaveTask(manager, mask, maskData, capture);
  }

  @Override
  public void run() {
    // The old mask is cleaned first, and both representations are then rebuilt from maskData,
    // becoming absent when the data is null or empty.
    mask.cleanMask();
    mask.maskAsString = maskData.polylines == null || maskData.polylines.isEmpty()
        ? Optional.absent() : Optional.of(maskData.polylines);
    mask.maskAsImage = mask.maskAsString != null && maskData.image != null
        ? Optional.of(maskData.image) : Optional.absent();
    // An invalid mask is deleted by capture id. An id of zero or less means the mask was never
    // stored, so it is inserted and takes the first id returned for the one-capture set.
    if (!mask.isValid()) {
      manager.dao().deleteMasks(capture.type(), capture.id());
    } else if (mask.id() <= 0) {
      mask.setId(manager.dao()
          .insertMasks(capture.type(), Sets.newHashSet(capture))
          .get(0));
    } else {
      manager.dao().updateMask(capture);
    }
  }
}
