/*
 * Timeout callback for ArStateMachine. setViewState schedules it when the view enters
 * VIEW_360_OPENED, and the next setViewState call cancels it. It reads the current view state when
 * it runs rather than capturing one.
 */
package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.analytics.AppController;

final class ViewTimeoutTask implements Runnable {
  private final ArStateMachine owner;

  private ViewTimeoutTask(final ArStateMachine owner) {
    this.owner = owner;
  }

  public static Runnable create(final ArStateMachine owner) {
    return new ViewTimeoutTask(owner);
  }

  // Goes back to idle when the 360 view is still open after the timeout.
  @Override
  public void run() {
    if (AppController.getPricingService().isResumed()) {
      // Other states have no case, so a run after the view has already moved on changes nothing.
      switch (AppController.getPricingService().getState().loadingState) {
        case WAITING_FOR_FURNITURE_360:
        case WHITE_PAGE_EDITION_STEP1:
        case WHITE_PAGE_EDITION_STEP2:
        case WHITE_PAGE_CAMERA:
          break;
        case VIEW_360_OPENED:
          owner.setViewState(ArStateMachine.ViewState.IDLE);
          break;
      }
    }
  }
}
