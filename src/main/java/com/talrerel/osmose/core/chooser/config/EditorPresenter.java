/*
 * Defines the editor presenter contract: it loads a project or a saved project state, adds
 * accessories, switches 3D modes, keeps listeners and hands out its collaborators, such as the
 * configuration repository, capture store, toolbox and scene controller. Lifecycle, execute,
 * action and refresh callbacks come from the interfaces it extends. StateKey names entries of the
 * Enum-keyed state map, and VisibilityState holds the three values that getVisibility can return.
 */
package com.talrerel.osmose.core.chooser.config;

import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.SceneController;
import com.talrerel.osmose.core.app.service.Lifecycle;
import com.talrerel.osmose.core.capture.correction.CaptureManager;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.Executable;
import com.talrerel.osmose.core.listener.RefreshListener;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Accessory;

import java.io.Serializable;
import java.util.HashMap;

public interface EditorPresenter extends Lifecycle, Executable, ActionListener, RefreshListener {
  void loadState(final ProjectState input);

  void loadProject(final Project project);

  void onProjectSaved(final Project project);

  void addAccessory(
      Accessory accessory,
      boolean updateView,
      boolean put);

  /**
   * Listeners are typed as Object, so any object is accepted at compile time, and removeListener
   * takes the same type.
   */
  void addListener(final Object listener);

  boolean setMode(final Mode3d mode);

  void removeListener(final Object listener);

  SessionSettings getSettings();

  ConfigurationRepository getConfigurationRepository();

  CaptureFileStore getCaptureFileStore();

  CaptureManager getCaptureRepository();

  Toolbox getToolbox();

  VisibilityState getVisibility();

  SceneController getState();

  LoadingStateTracker getLoadingTracker();

  /**
   * Keys are typed only as Enum and values must be Serializable. SessionSettings.restoreExternalState
   * takes a map of the same shape.
   */
  HashMap<Enum, Serializable> getStateMap();

  void reset();

  void save();

  void close();

  void refreshScene();

  void applyHighlight();

  boolean isLoaded();

  /**
   * Keys for the map returned by getStateMap, whose keys are typed only as Enum.
   */
  enum StateKey {
    DIALOG_CLOSE_ON_RESTART,
    DIALOG_OPENED,
    EXPOSURE_TEMP_FILE,
    EXPOSURE_RESET_CAPTURE,
    EXPOSURE_CAPTURE,
    HAS_OPENING_ACTION,
    ERASER_TEMP_FILE,
    ERASER_RESET_CAPTURE,
    ERASER_CAPTURE,
    OPENING_MODE,
    SCREENSHOT_FILE,
    STATE_TO_LOAD,
    UI_MULTISELECTION_ENABLED,
    UI_POI,
    UI_POIC_ENABLED,
    UI_POII_ENABLED,
    UI_TOOLBOX
  }

  enum VisibilityState {
    HIDDEN,
    ENABLED,
    DISABLED
  }
}
