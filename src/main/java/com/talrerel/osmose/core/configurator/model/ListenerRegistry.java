package com.talrerel.osmose.core.configurator.model;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.listener.AccessoryListener;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.BooleanSettingListener;
import com.talrerel.osmose.core.listener.DrawingListener;
import com.talrerel.osmose.core.listener.Executable;
import com.talrerel.osmose.core.listener.FileExportListener;
import com.talrerel.osmose.core.listener.ModeListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.listener.RefreshListener;
import com.talrerel.osmose.core.app.listener.StateListener;
import com.talrerel.osmose.core.listener.ToggleListener;

import java.util.Set;

/**
 * Holds one listener set per listener type. Nothing here locks, so callers must keep additions and
 * removals on one thread.
 */
public final class ListenerRegistry {
  public final Set<ToggleListener> contactListeners = Sets.b();

  public final Set<ModeListener> dialogListeners = Sets.b();

  public final Set<ProjectListener> gestureListeners = Sets.b();

  public final Set<DrawingListener> touchListeners = Sets.b();

  public final Set<ActionListener> sceneListeners = Sets.b();

  public final Set<AccessoryListener> cameraListeners = Sets.b();

  public final Set<BooleanSettingListener> renderListeners = Sets.b();

  public final Set<FileExportListener> inputListeners = Sets.b();

  public final Set<RefreshListener> furnitureListeners = Sets.b();

  public final Set<StateListener> stateListeners = Sets.b();

  public final Set<Executable> errorListeners = Sets.b();

  // Removes the given listener everywhere, or every listener when none is given.
  public void removeFromAll(final Optional<Object> object) {
    // The object is removed from every set whatever its type. Sets that don't contain it are left
    // unchanged.
    if (object.isPresent()) {
      final Object value = object.c();
      contactListeners.remove(value);
      dialogListeners.remove(value);
      gestureListeners.remove(value);
      touchListeners.remove(value);
      sceneListeners.remove(value);
      renderListeners.remove(value);
      cameraListeners.remove(value);
      inputListeners.remove(value);
      furnitureListeners.remove(value);
      stateListeners.remove(value);
      errorListeners.remove(value);
    } else {
      // An absent value empties all eleven sets, including stateListeners and errorListeners.
      contactListeners.clear();
      dialogListeners.clear();
      gestureListeners.clear();
      touchListeners.clear();
      sceneListeners.clear();
      renderListeners.clear();
      cameraListeners.clear();
      inputListeners.clear();
      furnitureListeners.clear();
      stateListeners.clear();
      errorListeners.clear();
    }
  }

}
