/*
 * Every capture, mask and photo operation is keyed by a capture type. Captures are grouped per
 * project and masks per capture identifier. Precomputed captures and environment rooms are kept
 * beside the capture rows and are read back by project.
 */
package com.talrerel.osmose.core.c.d.store;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.capture.async.CaptureManager;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;
import java.util.Set;

/**
 * Stores captures, their masks, precomputed captures and 3D environment rooms. Loads return a
 * PropertyCache, while inserts return the new row identifiers.
 */
public interface CaptureStore {
  List<Long> insertCaptures(
      BaseCapture.CaptureType type, Set<? extends BaseCapture> captures, long projectId);

  /**
   * Updates the given attributes of the capture row.
   */
  void updateCapture(BaseCapture capture, CaptureManager.CaptureAttribute... savingModes);

  PropertyCache queryCaptures(BaseCapture.CaptureType type, long projectId);

  /**
   * deleteMasks and queryMasks take the same type and capture identifier as this method.
   */
  void deleteCaptures(BaseCapture.CaptureType type, long captureId);

  List<Long> insertMasks(BaseCapture.CaptureType type, Set<? extends BaseCapture> captures);

  void updateMask(BaseCapture capture);

  PropertyCache queryMasks(BaseCapture.CaptureType type, long captureId);

  void deleteMasks(BaseCapture.CaptureType type, long captureId);

  List<Long> insertPrecomputedCaptures(List<Pair<Long, Long>> precomputedCaptureIds);

  PropertyCache queryPrecomputedCaptures(long projectId);

  /**
   * Each pair links a project identifier to an environment identifier, as the parameter name
   * shows, and queryEnvironmentRooms reads the rooms back per project.
   */
  void insertEnvironmentRooms(List<Pair<Long, Long>> projectIdToEnvironmentId);

  PropertyCache queryEnvironmentRooms(long projectId);

  PropertyCache queryCapturePhotos(BaseCapture.CaptureType type, long projectId);

  /**
   * Mask files are read for several captures in one call, while queryMasks reads a single capture.
   */
  PropertyCache queryMaskFiles(BaseCapture.CaptureType type, List<Long> captureIds);
}
