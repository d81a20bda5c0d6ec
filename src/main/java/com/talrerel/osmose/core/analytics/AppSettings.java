package com.talrerel.osmose.core.analytics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.loader.RetryHandler;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.report.ReportCallback;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker;
import com.talrerel.osmose.core.project.quote.QuoteGenerator;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;
import com.talrerel.osmose.tracking2.SensorListener;
import com.talrerel.osmose.tracking2.SensorTracker;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;

import io.reactivex.Scheduler;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Settings of the running application, reached through AppController.getSettings() once
 * AppController.init has run.
 */
public interface AppSettings extends ReportCallback {

  boolean isDemoMode();

  int getCameraZoomLevel();

  boolean isCameraLocked();

  boolean isStoreMode();

  Mode3d getRenderMode();

  PhotoRequirement getPriceConfig();

  int getAnimationDuration();

  Color getSelectionColor();

  Color getSecondaryColor();

  int getLineWidth();

  Vector3 getCameraOffset();

  /**
   * Variant of applyStateWith without a scroll callback or a connected-data flag.
   */
  void applyState(final LoadingStateTracker.LoadingState state);

  Scheduler getScheduler();

  enum Section {
    BOOKMARKS, CART, CATEGORY_CHILDREN, PART_CHOOSER_SELECTION, PRICE_CONFIGURABLE, PROJECTS,
    SETTINGS;
  }

  QuoteGenerator.QuoteStyle getViewState();

  /**
   * Accepts any number of sections, including none.
   */
  void showSections(final Section... sections);

  boolean isMagnetismEnabled();

  boolean isAdvancedSelection();

  boolean isCollisionEnabled();

  int getMaxRecentItems();

  float getCameraSpeed();

  float getZoomSpeed();

  float getRotationSpeed();

  int getScreenWidth();

  int getScreenHeight();

  boolean isConfigured();

  Vector2 getScreenOrigin();


  Model3D.MarkerCenter getMarkerAnchor();

  Vector3 getCameraPosition();

  boolean isDirectSend();

  /**
   * Both the key and the value are given, so this checks one specific value rather than the mere
   * presence of the key.
   */
  boolean hasValueFor(final String key, final String value);

  /**
   * Preferences are keyed by EditorPresenter.StateKey, and their values must be Serializable.
   */
  void loadPreferences(final Map<EditorPresenter.StateKey, Serializable> preferences);

  /**
   * Reports an error together with details on its context.
   */
  void reportError(final Throwable error, final ReportBuilder.ReportData data);

  /**
   * Shows the report's message, or else its cause's, to the user, and sends the report.
   */
  void showError(final ReportBuilder.Report report);

  Model3D.AxisPosition getHorizontalAxisPosition();

  Model3D.AxisPosition getVerticalAxisPosition();

  Model3D.AxisPosition getDepthAxisPosition();

  /**
   * Get setting state for key boolean.
   */
  boolean getBooleanSetting(final BooleanSetting setting);

  /**
   * AppController reads HIDE_DATASHEET_WEB_LINKS, HIDE_PARTS_TARGETS and
   * ENABLE_APPROXIMATIVE_ACCESSORY_MATCHING only once and caches them. It copies
   * DISPLAY_ACCESSORIES_IN_RECAP at init. Changing any of these four later has no effect on those
   * readers.
   */
  enum BooleanSetting {
    /**
     * Prevent Point of Interest from being moved.
     */
    DISABLE_POI_MOBILITY,
    /**
     * Display the accessories in the recap.
     */
    DISPLAY_ACCESSORIES_IN_RECAP,
    ENABLE_ADVANCED_SELECTION_EFFECT,
    ENABLE_ALIGNMENT_FROM_BEHIND,
    /**
     * Rendering anti-aliasing.
     */
    ENABLE_ANTIALIAS,
    ENABLE_APPROXIMATIVE_ACCESSORY_MATCHING,
    ENABLE_CAMERA_COLLISION,
    ENABLE_DIRECT_SEND,
    ENABLE_FURNITURE_ADJUSTMENT,
    ENABLE_MAGNETISM,
    ENABLE_POIC_AT_STARTUP,
    ENABLE_SCENE_SCALE,
    ENABLE_STORE_MODE,
    /**
     * Hide the web links to the datasheet.
     */
    HIDE_DATASHEET_WEB_LINKS,
    HIDE_PARTS_TARGETS,
    HIDE_THEME_WITHOUT_PRICE
  }

  /**
   * Numeric properties from application.
   */
  enum NumericSetting {
    /**
     * A multiplier applied to the initial camera position.
     */
    CAMERA_INITIAL_POSITION_FACTOR,
    DEMO_ROTATION_DELAY,
    /**
     * The trailing comma after the last constant is legal Java.
     */
    SCREENSHOTATOR_VIEW_ANGLE,
  }

  BigDecimal getNumericSetting(final NumericSetting key);

  boolean isFeatureEnabled(final String key);

  /**
   * Any number of sensor types can be passed after the listener.
   */
  SensorTracker resolveAccessories(
      final SensorListener listener,
      final SensorListener.SensorType... types
  );

  Pair<RetryHandler.ErrorAction, Throwable> failureFor(
      final Class target,
      final Throwable cause
  );

  /**
   * The user name may be absent, but a project name is always required.
   */
  File saveScreenshot(
      final Pixmap screenshot,
      final Optional<String> userName,
      final String projectName
  );

  File saveImage(
      final Pixmap image,
      final File folder,
      final String resolution,
      final boolean overwrite
  );

  /**
   * AppController enables the POI button only for FULL_POI, and it throws if this returns null.
   */
  PoiPlacementController.PoiMenuMode getPoiMode();

  void layoutRectangles(
      final Rectangle configurator,
      final Rectangle selection,
      final Rectangle configurable
  );

  void putBoolean(final String key, final boolean value);

  /**
   * Debug builds unlock the screenshotator, report and export actions.
   */
  boolean isDebugMode();

  boolean isReportEnabled();

  boolean isScreenshotEnabled();

  boolean isExportEnabled();

  boolean isProjectImportEnabled();

  boolean isKeepScreenOn();

  boolean isArAvailable();

  boolean isCameraAvailable();

  /**
   * Shows a message to the user, for a short time when shortDuration is set.
   */
  void showMessage(final String message, final boolean shortDuration);

  /**
   * Size of the white page, in centimeters: x is the width and y the height.
   */
  Vector2 getPageSize();

  Color getHighlightColor();

  int getPhysicsLevel();

  /**
   * Corrects the exposure of the photo at sourcePath into destinationPath; false when it failed.
   */
  boolean correctExposure(final String sourcePath, final String destinationPath);

  /**
   * Unlike applyState, this takes an optional scroll callback and a flag that forces connected
   * data.
   */
  void applyStateWith(final LoadingStateTracker.LoadingState state,
                      final Optional<ScrollCallback> scrollCallback,
                      final boolean forceConnectedData);

  /**
   * Whether the user confirmed the loading dialog shown for the current state.
   */
  boolean isConfirmed();
}
