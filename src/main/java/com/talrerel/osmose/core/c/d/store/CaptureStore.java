package com.talrerel.osmose.core.c.d.store;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.capture.async.CaptureManager;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;
import java.util.Set;

/**
 * Loads return a PropertyCache, while idsOf returns plain identifier lists.
 */
public interface CaptureStore {
  PropertyCache byId(long id);

  PropertyCache byTypeAndProject(BaseCapture.CaptureType type, long projectId);

  PropertyCache byTypeAndIds(BaseCapture.CaptureType type, List<Long> ids);

  List<Long> idsOf(BaseCapture.CaptureType type, Set<? extends BaseCapture> captures);

  /**
   * This overload adds a project identifier to the same type and capture set arguments.
   */
  List<Long> idsOf(
      BaseCapture.CaptureType type, Set<? extends BaseCapture> captures, long projectId);

  List<Long> idsOf(List<Pair<Long, Long>> canonicalIdsAndTypeIds);

  void save(BaseCapture toSave);

  /**
   * A call passing no attributes binds to save(BaseCapture), not to this varargs overload.
   */
  void save(BaseCapture toSave, CaptureManager.CaptureAttribute... attributes);

  PropertyCache byProject(long projectId);

  /**
   * Deletes all captures of a given type for the given project.
   *
   * @param captureType the type of captures to remove
   * @param projectId the project's ID
   */
  void delete(BaseCapture.CaptureType captureType, long projectId);

  void delete(List<Pair<Long, Long>> canonicalAndIds);

  PropertyCache lookup(BaseCapture.CaptureType camera, long projectId);

  /**
   * clear takes a capture type and an identifier, as delete and lookup take a type and project
   * identifier.
   */
  void clear(BaseCapture.CaptureType render, long id);

  PropertyCache listByType(BaseCapture.CaptureType capture, long projectId);
}
