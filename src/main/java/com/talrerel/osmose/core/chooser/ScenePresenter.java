/*
 * Abstract BaseLifecycle that adds no state or code of its own: every operation on the 3D scene,
 * from listeners and mode to saving and highlighting, is left abstract for a subclass.
 */
package com.talrerel.osmose.core.chooser;

import com.talrerel.osmose.core.app.service.BaseLifecycle;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.SceneController;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

import java.io.Serializable;
import java.util.Map;

/**
 * A presenter of the 3D scene: a lifecycle whose listeners, mode, state and engine settings its
 * subclass handles.
 */
public abstract class ScenePresenter extends BaseLifecycle {

  /**
   * Listeners are typed Object, so any kind of listener can be passed.
   */
  public abstract void addListener(Object listener);

  public abstract void removeListener(Object listener);

  public abstract void setEnabled(boolean enabled);

  /**
   * The state is keyed by enum constants, with Serializable values.
   */
  public abstract void restoreExternalState(Map<Enum, Serializable> inputState);

  public abstract boolean setMode(Mode3d mode);

  public abstract SceneController getState();

  public abstract void loadState(ProjectState pendingProject);

  public abstract void reset();

  public abstract void save();

  public abstract void close();

  public abstract void applyHighlight();

  public abstract void refreshScene();
}
