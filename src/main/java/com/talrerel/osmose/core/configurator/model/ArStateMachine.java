/*
 * Maps tracking AR states onto view states of the shared SceneController and runs a timeout for
 * the 360 view. onArStateChanged stores the AR state, notifies the controller listener, then
 * routes to setViewState. setViewState stores the view state, notifies the listener, and cancels
 * any pending timeout, then schedules it again only when the new state is VIEW_360_OPENED. Both
 * methods do nothing unless the pricing service reports that it is resumed.
 */
package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.loader.TaskScheduler;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.cache.SceneController;

public final class ArStateMachine {
  public final TaskScheduler scheduler = new TaskScheduler();

  public final Runnable timeoutTask = ViewTimeoutTask.create(this);

  public void onArStateChanged(final TrackingObservables.ArState state) {
    if (AppController.getPricingService().isResumed()) {
      final SceneController controller =
          AppController.getPricingService().getState();
      controller.arState = state;
      controller.listener.onArStateChanged();
      switch (state) {
        case AR_FOLLOWING:
          setViewState(ViewState.AR_STABILIZED);
          break;
        case AR_INITIALIZING:
          setViewState(ViewState.INITIALIZING_AR);
          break;
        case AR_SEARCHING:
          setViewState(ViewState.SEARCHING_MARKER);
          break;
        // An unexpected state is reported rather than thrown. arState has already been stored and
        // notified, but the view state stays as it was.
        default:
          AppController.getSettings()
              .onReport(
                  ReportBuilder.error(new IllegalStateException("Unknown AR state received"))
                      .report);
          break;
      }
    }
  }

  public void setViewState(final ViewState state) {
    if (AppController.getPricingService().isResumed()) {
      // Cancelling first means every view change drops a pending timeout, so only the latest entry
      // into VIEW_360_OPENED counts down.
      scheduler.cancel(this.timeoutTask);
      final SceneController controller =
          AppController.getPricingService().getState();
      controller.loadingState = state;
      controller.listener.onViewStateChanged();
      // States with no case, such as IDLE or AR_STABILIZED, fall through and schedule nothing.
      switch (AppController.getPricingService().getState().loadingState) {
        case WAITING_FOR_FURNITURE_360:
        case WHITE_PAGE_EDITION_STEP1:
        case WHITE_PAGE_EDITION_STEP2:
        case WHITE_PAGE_CAMERA:
          break;
        case VIEW_360_OPENED:
          // When timeoutTask runs and the view is still VIEW_360_OPENED, it calls setViewState
          // with IDLE.
          scheduler.schedule(this.timeoutTask, 16000L);
          break;
      }
    }
  }

  public enum ViewState {
    IDLE,

    AR_STABILIZED,

    INITIALIZING_AR,

    SEARCHING_MARKER,

    VIEW_360_OPENED,

    WAITING_FOR_FURNITURE_360,

    WHITE_PAGE_EDITION_STEP1,

    WHITE_PAGE_EDITION_STEP2,

    WHITE_PAGE_CAMERA
  }
}
