/*
 * Applies a change of 3D mode to a VisualizationFragment; it runs on the UI thread, posted from
 * the fragment's begin method. It compares render modes rather than modes, so two modes sharing a
 * render mode cause no switch. It starts or tears down Vuforia tracking when camera use changes.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.loader.ConfigurationLoader;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;

final class ModeSwitchRunnable implements Runnable {

  static Runnable create(final VisualizationFragment fragment) {
    return new ModeSwitchRunnable(fragment);
  }

  @Override
  public void run() {
    // -------------------------------------------------------------------------------------------
    // Modes compare
    // -------------------------------------------------------------------------------------------
    final Mode3d newMode = AppController.getPricingService().getState()
        .mode;
    final RenderMode previousRenderMode = ConfigurationLoader.toRenderMode(fragment.mode);
    final RenderMode newRenderMode = ConfigurationLoader.toRenderMode(newMode);
    // When the render modes are equal, only the stop-tracking callback is reset, and its reset
    // turns the session settings off.
    boolean isChangingMode = newRenderMode != previousRenderMode;
    if (!isChangingMode) {
      fragment.disableCallback.reset();
    } else {
      // Entering a camera mode from a non-camera mode: Vuforia must exist before the render mode
      // switches and tracking starts.
      final boolean needCamera = newMode.useCamera()
          && !fragment.mode.useCamera();
      if (needCamera) {
        try {
          fragment.initVuforia();
        } catch (Exception exception) {
          fragment.activity.onReport(
              ReportBuilder.warning(exception)
                  .withMessage(
                      fragment.getString(R.string.error_ar_on_create)
                  )
                  .report
          );
          // Returning here leaves fragment.mode unchanged, so the next run sees the same
          // difference and tries again.
          return;
        }
        fragment.switchRenderMode(newRenderMode);
        fragment.startTracking();
        fragment.resumeTracking();
      } else if (fragment.mode.useCamera()) {
        // Leaving camera mode pauses the fragment, unsubscribes tracking and drops the engine
        // before resuming, so resumeTracking in onResume finds no provider.
        fragment.onPause();
        fragment.stopTracking();
        fragment.vuforiaManager = Optional.absent();
        fragment.onResume();
        fragment.switchRenderMode(newRenderMode);
      } else {
        fragment.switchRenderMode(newRenderMode);
      }
    }
    // Recorded last, so the next comparison is made against the mode just applied.
    fragment.mode = newMode;
  }

  private final VisualizationFragment fragment;

  private ModeSwitchRunnable(final VisualizationFragment fragment) {
    this.fragment = fragment;
  }

}
