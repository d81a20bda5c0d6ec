/*
 * Hosts the libGDX 3D view as a fragment and, when the current mode uses the camera, a Vuforia
 * tracking engine that feeds the same renderer. onCreate builds the VisualizationListener from
 * resources, settings and the loaded version, and onCreateView wraps it in a transparent GL
 * surface. The start, resume, pause and stop callbacks drive the engine's tracking and the
 * subscriptions kept in stateMachine. Mode changes from the pricing service reach begin, which
 * posts ModeSwitchRunnable to the UI thread. That runnable reads and writes the package-visible
 * mode, vuforiaManager and disableCallback and calls the tracking methods here in a fixed order.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.views.ChoosableItem;
import com.talrerel.osmose.android.mvp.views.ProductListView;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.tracking.TrackingProvider;
import com.talrerel.osmose.ar.vuforia.VuforiaArEngine;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings.Section;
import com.talrerel.osmose.core.listener.DrawingListener;
import com.talrerel.osmose.core.listener.Executable;
import com.talrerel.osmose.core.listener.RefreshListener;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.loader.ConfigurationLoader;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.loader.ObservableBridge;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.geometry.TexturePreviewOverlay.ImageParams;
import com.talrerel.osmose.visualization.gdxengine.furniture.ViewFinder.ViewFinderKind;

import java.io.File;

public final class VisualizationFragment extends AndroidFragmentApplication
    implements ChoosableItem, Executable, DrawingListener, RefreshListener {

  /**
   * Set in onAttach and nulled in onDetach; every error handler and report path below goes through
   * it.
   */
  protected ProductListView activity;

  /**
   * Holds one tracking subscription per TrackingState key. startTracking replaces the entries,
   * stopTracking disposes each key, and onStop disposes everything.
   */
  private final DisposableMap stateMachine = new DisposableMap();
  /**
   * Absent until initVuforia assigns it, and absent again after ModeSwitchRunnable leaves camera
   * mode; every tracking call in this class checks isPresent first.
   */
  Optional<TrackingProvider> vuforiaManager = Optional.absent();
  /**
   * The mode last applied; ModeSwitchRunnable compares the service's new mode against it.
   */
  Mode3d mode = Mode3d.VIEWER;

  private VisualizationListener renderer;
  private enum TrackingState { DISTANCE_STATE, ORIENTATION_STATE, TRACKING }
  /**
   * Queued once on the renderer at the end of onCreate, after any Vuforia setup.
   */
  private final Resettable enableCallback = StartTrackingCallback.getInstance();
  /**
   * Package-visible because ModeSwitchRunnable resets it directly when the render mode stays the
   * same; switchRenderMode also passes it to the engine.
   */
  final Resettable disableCallback = StopTrackingCallback.getInstance();

  public static VisualizationFragment newInstance() {
    return new VisualizationFragment();
  }

  @Override
  public int compareTo(@NonNull final ChoosableItem another) {
    return 1;
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    // ---------------------------------------------------------------------------------------------
    // Activity
    // ---------------------------------------------------------------------------------------------
    try {
      // Any host that is not a ProductListView is rejected with a ClassCastException naming the
      // host activity.
      activity = (ProductListView) context;
      activity.addItem(this);
    } catch (final ClassCastException exception) {
      throw new ClassCastException(
          getActivity().getLocalClassName() + " must implement BaseActivityInterface"
      );
    }
    // ---------------------------------------------------------------------------------------------
    // Controller
    // ---------------------------------------------------------------------------------------------
    AppController.getPricingService().addListener(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // ---------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------
    mode = AppController.getPricingService().getState()
        .mode;
    // ---------------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------------
    final File previewOverlay = getResources()
        .getBoolean(R.bool.display_watermark)
        ? TextUtils2.copyAssetToCache(getContext(), new File("watermark.png"))
        : null;
    // The watermark is copied from assets only when display_watermark is set; without it
    // imageParams stays null and the renderer gets no overlay. The overlay height is the watermark
    // dimension minus 5 pixels, so 60 gives 55.
    final ImageParams imageParams = null != previewOverlay
        ? new ImageParams(
        previewOverlay.getAbsolutePath(),
        getResources().getDimensionPixelOffset(R.dimen.visualization_watermark_height)
            - 5
    )
        : null;
    int representation;
    // Uppercased so the string resource matches regardless of case. SQUARE selects the sliding
    // finder, and CLOCK or any other value selects the fixed one.
    switch (getString(R.string.view_finder_representation).toUpperCase()) {
      case "SQUARE":
        representation = ViewFinderKind.SLIDING;
        break;
      case "CLOCK":
      default:
        representation = ViewFinderKind.FIXED;
        break;
    }
    final RenderMode renderMode = ConfigurationLoader.toRenderMode(mode);
    int renderFlag = 0;
    // The low bit stays clear for the AR and freeze render modes and is set for every other mode.
    // Collision then adds 0x20, so a non-AR mode with collision gives 0x21.
    switch (renderMode) {
      case RENDER_MODE_AR:
      case RENDER_MODE_FREEZE:
        break;
      default:
        renderFlag = 1;
        break;
    }
    if (AppController.getSettings().isCollisionEnabled()) {
      renderFlag |= 0x20;
    }
    final int snapMode;
    // Snapping needs physics enabled in the loaded version. The resource flag then picks advanced
    // over simple; without physics, snapping is off.
    if (DataLayerFactory.version().loadVersion().enablePhysics) {
      final boolean enableAdvancedPhysic = getResources()
          .getBoolean(R.bool.enable_advanced_physic);
      snapMode = enableAdvancedPhysic
          ? SnapMode.ADVANCED
          : SnapMode.SIMPLE;
    } else {
      snapMode = SnapMode.NONE;
    }
    // ---------------------------------------------------------------------------------------------
    // Renderer
    // ---------------------------------------------------------------------------------------------
    renderer = new VisualizationListener(
        renderMode, renderFlag, imageParams, representation,
        DataLayerFactory.version().loadVersion().enableMultimeuble, snapMode
    );
    // A failed Vuforia start here is only reported as a warning, and creation continues.
    if (mode.useCamera()) {
      try {
        initVuforia();
      } catch (Exception exception) {
        activity.onReport(
            ReportBuilder.warning(exception)
                .withMessage(
                    getString(R.string.error_ar_on_create)
                )
                .report
        );
      }
    }
    // Added after any session has been set on the renderer by initVuforia.
    renderer.addPendingTask(enableCallback);
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState
  ) {
    //======================================================================================================
    // Configuration
    //======================================================================================================

    AndroidApplicationConfiguration configuration = new AndroidApplicationConfiguration();
    // Eight bits per colour channel and no alpha bits for the GL surface.
    configuration.r = 8;
    configuration.g = 8;
    configuration.b = 8;
    configuration.a = 0;

    // A deeper depth buffer is only requested when OpenGL ES 3 is available
    FeatureInfo[] featureInfos =
        getContext().getPackageManager().getSystemAvailableFeatures();
    boolean hasOpenGLES3 = false;
    // By Android convention, the feature with a null name carries the OpenGL ES version, and the
    // loop stops at the first such entry.
    if (featureInfos != null && featureInfos.length > 0) {
      for (FeatureInfo featureInfo : featureInfos) {
        if (featureInfo.name == null) {
          if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
            // openGL version
            final int major =
                (featureInfo.reqGlEsVersion & 0xffff0000) >> 16;
            hasOpenGLES3 = major >= 3;
          }
          break;
        }
      }
    }

    // 24-bit depth with ES 3 or later, and 16-bit otherwise, including when no version entry is
    // found.
    configuration.depth = hasOpenGLES3 ? 24 : 16;
    // Two samples per pixel, for multisample anti-aliasing.
    configuration.numSamples = 2;

    //======================================================================================================
    // Initialize libgdx context
    //======================================================================================================

    final View gameView = initializeForView(renderer, configuration);
    // Transparent, so whatever lies behind the GL view shows through where nothing is drawn.
    gameView.setBackgroundColor(Color.TRANSPARENT);
    return gameView;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Subscriptions are made on every start and dropped in onStop.
    startTracking();
  }

  @Override
  public void onResume() {
    super.onResume();
    resumeTracking();
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Notifies the engine's callbacks on any configuration change, but only when an engine exists.
    if (vuforiaManager.isPresent()) {
      vuforiaManager.get().getCallbacks()
          .onDistanceChanged();
    }
  }

  @Override
  public void onPause() {
    // The engine's callbacks are notified before the superclass pauses.
    if (vuforiaManager.isPresent()) {
      vuforiaManager.get().getCallbacks()
          .onTrackingStarted();
    }
    super.onPause();
  }

  @Override
  public void onStop() {
    // Tracking is stopped first, so its per-key disposals run, and disposeAll then clears anything
    // left in the map.
    stopTracking();
    stateMachine.disposeAll();
    super.onStop();
  }

  @Override
  public void onDestroy() {
    if (vuforiaManager.isPresent()) {
      vuforiaManager.get();
    }
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    // Activity
    activity.removeItem(this);
    // Unregisters in the same order as onAttach registered: the host list first, then the pricing
    // service listener.
    activity = null;
    // Controller
    AppController.getPricingService().removeListener(this);
    super.onDetach();
  }

  // -----------------------------------------------------------------------------------------------
  //
  //    Initialisation
  //
  // -----------------------------------------------------------------------------------------------

  void initVuforia() {
    // The AR marker is the project file from the pricing state. Without one this throws, and the
    // callers in onCreate and ModeSwitchRunnable catch the exception and report a warning.
    final Optional<File> arMarker = AppController.getPricingService()
        .getState().projectFile;
    if (!arMarker.isPresent()) {
      throw new NullPointerException(
          "VisualizationCameraFragment : no marker found to init Vuforia"
      );
    }
    // The engine is built from the marker path and the license string resource, then configured
    // with iterations from the CAMERA_QUALITY preference, the host activity and the renderer.
    vuforiaManager = Optional.of(
        new VuforiaArEngine(
            arMarker.get().getAbsolutePath(),
            getString(R.string.vuforia_license)
        )
    );
    vuforiaManager.get().getSettings().setIterations(
        AppPreferences.getIntegerPreference(
            getContext(), "CAMERA_QUALITY"
        )
    );
    vuforiaManager.get().getSettings()
        .setActivity(getActivity());
    vuforiaManager.get().getSettings()
        .setRenderer(renderer);
    // The renderer receives the engine as its session, so the renderer and the engine each hold
    // the other.
    renderer.setSession(vuforiaManager.get());
    vuforiaManager.get();
  }

  // -----------------------------------------------------------------------------------------------
  //
  //    Tracking
  //
  // -----------------------------------------------------------------------------------------------

  void startTracking() {
    // Resets the engine's tracking and reapplies the filter preferences through refresh before
    // subscribing.
    if (vuforiaManager.isPresent()) {
      vuforiaManager.get().getCallbacks()
          .onTrackingReset();
      refresh();
      if (vuforiaManager.isPresent()) {
        final TrackingObservables observables = vuforiaManager.get()
            .getObservables();
        // Each stream has its own key, so a repeated startTracking replaces the subscriptions
        // rather than adding more. Stream errors are reported with the current single
        // configuration, or none.
        stateMachine.replace(
            TrackingState.DISTANCE_STATE,
            ObservableBridge.toObservable(observables.getDistanceState()).subscribe(
                new DistanceStateConsumer(
                    AppController.getPricingService().getState()
                ),
                error -> activity.onReport(
                    ReportBuilder.error(error)
                        .withConfiguration(
                            AppController.getPricingService().getState().currentState.resolveSingleConfiguration().orNull()
                        )
                        .report
                )
            )
        );
        stateMachine.replace(
            TrackingState.ORIENTATION_STATE,
            ObservableBridge.toObservable(observables.getOrientationState()).subscribe(
                new OrientationStateConsumer(
                    AppController.getPricingService().getState()
                ),
                error -> activity.onReport(
                    ReportBuilder.error(error)
                        .withConfiguration(
                            AppController.getPricingService().getState().currentState.resolveSingleConfiguration().orNull()
                        )
                        .report
                )
            )
        );
        // Tracking state changes go straight to the pricing service settings.
        stateMachine.replace(
            TrackingState.TRACKING,
            ObservableBridge.toObservable(observables.getArState()).subscribe(
                AppController.getPricingService().getSettings()::onTrackingStateChanged,
                error -> activity.onReport(
                    ReportBuilder.error(error)
                        .withConfiguration(
                            AppController.getPricingService().getState().currentState.resolveSingleConfiguration().orNull()
                        )
                        .report
                )
            )
        );
      }
    }
  }

  void resumeTracking() {
    // Only notifies the engine; subscribing is left to startTracking.
    if (vuforiaManager.isPresent()) {
      vuforiaManager.get().getCallbacks()
          .onTrackingLost();
    }
  }

  void stopTracking() {
    if (vuforiaManager.isPresent()) {
      // The three keys are disposed even when no engine exists, so leaving camera mode clears
      // stateMachine's tracking entries.
      vuforiaManager.get().getCallbacks()
          .onStabilityChanged();
    }
    stateMachine.disposeFor(TrackingState.DISTANCE_STATE);
    stateMachine.disposeFor(TrackingState.ORIENTATION_STATE);
    stateMachine.disposeFor(TrackingState.TRACKING);
  }

  // -----------------------------------------------------------------------------------------------
  //
  //    Loading
  //
  // -----------------------------------------------------------------------------------------------

  @Override
  public void begin() {
    // Mode handling is posted to the UI thread rather than done on the caller's thread.
    runOnUiThread(ModeSwitchRunnable.create(this));
  }

  @Override
  public void finish() {

  }

  void switchRenderMode(RenderMode newRenderMode) {
    // Completion is ignored through NoopCallback. Failures are reported as warnings with the
    // switch error message and the current configuration, and disableCallback goes along with the
    // request.
    EngineCommands.setRenderMode(
        NoopCallback.getInstance(), throwable -> activity.onReport(
            ReportBuilder.warning(throwable)
                .withMessage(VisualizationFragment.this.getString(R.string.error_switch_3D_mode))
                .withConfiguration(
                    AppController.getPricingService().getState().currentState.resolveSingleConfiguration().orNull()
                )
                .report
        ), newRenderMode,
        disableCallback
    );
  }

  // Nothing to do once the render mode switch completes
  static void noop() {

  }

  @Override
  public void apply() {

  }

  @Override
  public void execute() {
    // Restarts the engine's settings only when an engine exists.
    if (vuforiaManager.isPresent()) {
      vuforiaManager.get().getSettings()
          .restart();
    }
  }

  @Override
  public void refresh() {
    if (vuforiaManager.isPresent()) {
      final com.talrerel.osmose.tracking.TrackingSettings settings = vuforiaManager.get()
          .getSettings();
      // Copies the tracking filter preferences onto the engine, with the filter order as the
      // level. For both the rotation and translation channels, MINCUTOFF goes to setParameter,
      // BETA to setLimit and DCUTOFF to setOffset.
      settings.setLevel(AppPreferences.getFilterOrder());
      settings.setParameter(
          "rotation",
          AppPreferences.getFilterParameter(
              "ROTATION_FILTER_MINCUTOFF"
          )
      );
      settings.setLimit(
          "rotation",
          AppPreferences.getFilterParameter("ROTATION_FILTER_BETA")
      );
      settings.setOffset(
          "rotation",
          AppPreferences.getFilterParameter(
              "ROTATION_FILTER_DCUTOFF"
          )
      );
      settings.setParameter(
          "translation",
          AppPreferences.getFilterParameter(
              "TRANSLATION_FILTER_MINCUTOFF"
          )
      );
      settings.setLimit(
          "translation",
          AppPreferences.getFilterParameter("TRANSLATION_FILTER_BETA")
      );
      settings.setOffset(
          "translation",
          AppPreferences.getFilterParameter(
              "TRANSLATION_FILTER_DCUTOFF"
          )
      );
    }
  }

  /**
   * ChoosableItem stubs: position is always 0, and the item is never selected or enabled and
   * matches nothing; isVisible is the fragment's own.
   */
  @Override
  public int getPosition() {
    return 0;
  }

  @Override
  public void setPosition(int position) {

  }

  @Override
  public boolean isSelected() {
    return false;
  }

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public boolean matches(@NonNull Object object) {
    return false;
  }

  @Override
  public void setFilters(Section... filters) {

  }
}
