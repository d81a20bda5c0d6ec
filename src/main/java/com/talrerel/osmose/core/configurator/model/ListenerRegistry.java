/*
 * Holds one concurrent set per listener kind, exposed as public final fields so callers add to and
 * iterate them directly. Sets built by Sets.newConcurrentHashSet allow adds and removes while
 * another thread iterates. removeFromAll either drops one object from every set, so an object
 * registered under several kinds is removed from all of them, or clears every set.
 */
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
import com.talrerel.osmose.core.app.listener.CaptureListener;
import com.talrerel.osmose.core.app.listener.ToolboxListener;
import com.talrerel.osmose.core.app.listener.WhitePageCameraListener;
import com.talrerel.osmose.core.listener.ToggleListener;

import java.util.Set;

public final class ListenerRegistry {
  /**
   * Because each field is a set, registering the same listener twice keeps a single entry, and one
   * removal drops it.
   */
  public final Set<ToggleListener> toggleListeners = Sets.newConcurrentHashSet();

  public final Set<ModeListener> modeListeners = Sets.newConcurrentHashSet();

  public final Set<ProjectListener> projectListeners = Sets.newConcurrentHashSet();

  public final Set<DrawingListener> drawingListeners = Sets.newConcurrentHashSet();

  public final Set<ActionListener> actionListeners = Sets.newConcurrentHashSet();

  public final Set<AccessoryListener> accessoryListeners = Sets.newConcurrentHashSet();

  public final Set<BooleanSettingListener> booleanSettingListeners = Sets.newConcurrentHashSet();

  public final Set<FileExportListener> fileExportListeners = Sets.newConcurrentHashSet();

  public final Set<RefreshListener> refreshListeners = Sets.newConcurrentHashSet();

  public final Set<WhitePageCameraListener> whitePageCameraListeners = Sets.newConcurrentHashSet();

  /**
   * executables is cleared and searched by removeFromAll like the listener sets.
   */
  public final Set<Executable> executables = Sets.newConcurrentHashSet();
  public final Set<ToolboxListener> toolboxListeners = Sets.newConcurrentHashSet();
  public final Set<CaptureListener> captureListeners = Sets.newConcurrentHashSet();

  // Removes the given listener everywhere, or every listener when none is given.
  public void removeFromAll(final Optional<Object> object) {
    // Removing a value that a set does not hold changes nothing, so the caller need not know which
    // kinds the object was registered under.
    if (object.isPresent()) {
      final Object value = object.get();
      toggleListeners.remove(value);
      modeListeners.remove(value);
      projectListeners.remove(value);
      drawingListeners.remove(value);
      actionListeners.remove(value);
      booleanSettingListeners.remove(value);
      accessoryListeners.remove(value);
      fileExportListeners.remove(value);
      refreshListeners.remove(value);
      whitePageCameraListeners.remove(value);
      executables.remove(value);
      toolboxListeners.remove(value);
      captureListeners.remove(value);
    } else {
      // An absent value empties all eleven sets, including whitePageCameraListeners and executables.
      toggleListeners.clear();
      // The sets are cleared one after another, not atomically, so a listener added concurrently
      // to a set that was already cleared survives.
      modeListeners.clear();
      projectListeners.clear();
      drawingListeners.clear();
      actionListeners.clear();
      booleanSettingListeners.clear();
      accessoryListeners.clear();
      fileExportListeners.clear();
      refreshListeners.clear();
      whitePageCameraListeners.clear();
      executables.clear();
      toolboxListeners.clear();
      captureListeners.clear();
    }
  }

}
