/*
 * Reference-counts loading states so that each is shown once and ended when its last request ends.
 * startState increments stateCounts and, on the first request, asks the app settings to apply the
 * state and adds it to activeStates. endState decrements the count and, at zero, calls applyState
 * and drops the state. Until ready is set, endState only records closeOnRestart and leaves the
 * counts unchanged.
 */
package com.talrerel.osmose.core.configurator.model;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public final class LoadingStateTracker {
  /**
   * Guards stateCounts and activeStates. startState takes it again in a nested block, which works
   * because Java monitors are reentrant.
   */
  private final Object lock = new Object();

  /**
   * Set to false when LOADING_WITH_AR_HELP ends, so later startLoading calls use plain LOADING.
   */
  public boolean cameraAllowed = true;

  public boolean closeOnRestart;

  public boolean ready;

  public ProjectPresenter presenter;

  /**
   * ConcurrentSkipListSet keeps the states in enum declaration order, and its iterators tolerate
   * the removals made during the loops in startState and endAllStates.
   */
  public final ConcurrentSkipListSet<LoadingState> activeStates =
      new ConcurrentSkipListSet<LoadingState>();

  public final Map<LoadingState, Integer> stateCounts = new ConcurrentHashMap<LoadingState, Integer>();

  public void startProcessing(final boolean cancelable) {
    startState(
        cancelable ? LoadingState.PROCESSING_CANCELABLE : LoadingState.PROCESSING,
        Optional.absent());
  }

  public void startSaving() {
    startState(LoadingState.SAVING, Optional.absent());
  }

  public void startMaximumConfigReached() {
    startState(LoadingState.MAXIMUM_CONFIG_REACHED, Optional.absent());
    // Example: with no prior request, startState sets the count to 1 and shows the state, then
    // releaseState removes the count. activeStates still holds the state because forceEndState is
    // not called.
    releaseState(LoadingState.MAXIMUM_CONFIG_REACHED);
  }

  public void startLoading(
      final Mode3d mode, final Optional<ScrollCallback> timeoutCallback) {
    if (cameraAllowed && mode.useCamera()) {
      startState(LoadingState.LOADING_WITH_AR_HELP, Optional.absent());
    } else {
      startState(
          LoadingState.LOADING,
          Optional.of(
              new ScrollCallback() {
                @Override
                public void run() {
                  // On timeout, the LOADING count is removed under the lock while activeStates is
                  // left unchanged, then the caller's callback runs.
                  synchronized (lock) {
                    stateCounts.remove(LoadingState.LOADING);
                    if (timeoutCallback.isPresent()) {
                      timeoutCallback.get().run();
                    }
                  }
                }
              }));
    }
  }

  public void resumeLoading() {
    // Only one loading state is ended. LOADING_WITH_AR_HELP ends only when the settings report
    // that it is confirmed.
    if (!activeStates.contains(LoadingState.LOADING_WITH_AR_HELP)) {
      endState(LoadingState.LOADING);
    } else {
      if (AppController.getSettings().isConfirmed()) {
        endState(LoadingState.LOADING_WITH_AR_HELP);
      }
    }
  }

  public boolean isActive() {
    return !activeStates.isEmpty();
  }

  public void startState(final LoadingState state, final Optional<ScrollCallback> timeoutCallback) {
    synchronized (lock) {
      final Integer value = stateCounts.get(state);
      final boolean isFirst;
      // A missing key counts as zero.
      final int loading = value == null ? 0 : value;
      isFirst = loading == 0;
      stateCounts.put(state, loading + 1);
      // Only the first request of a state is shown; later ones are counted.
      if (isFirst) {
        // Once ready, a new state releases one request of each other active state and ends those
        // that reach zero. Before ready, only closeOnRestart is set.
        if (ready) {
          synchronized (this.lock) {
            for (final LoadingState active : activeStates) {
              // Example: if SAVING is active with a count of 2 and PROCESSING starts, SAVING drops
              // to 1 and stays shown. With a count of 1, SAVING is force-ended.
              if (active != state && releaseState(active)) {
                forceEndState(active);
              }
            }
          }
        } else {
          closeOnRestart = true;
        }
        // presenter and its loader must be set before any state starts, or this throws.
        AppController.getSettings()
            .applyStateWith(
                state,
                timeoutCallback,
                presenter.loader.loadState.equals(ConfiguratorModel.ModelLoadState.LOADED));
        activeStates.add(state);
      }
    }
  }

  public void endAllStates() {
    // Each active state gets one release, so a state with a count of 3 only drops to 2 and stays
    // active.
    for (final LoadingState state : activeStates) {
      endState(state);
    }
  }

  public void endState(final LoadingState state) {
    if (ready) {
      synchronized (lock) {
        if (releaseState(state)) {
          forceEndState(state);
        }
      }
    } else {
      closeOnRestart = true;
    }
  }

  // Decrements the request count and tells whether it was the last one.
  private boolean releaseState(final LoadingState state) {
    final boolean isLast;
    final Integer value = stateCounts.get(state);
    final int loading = value == null ? 0 : value;
    // isLast is true for a count of 1 and also for a missing state. endState on a state that was
    // never started therefore still calls forceEndState.
    isLast = loading <= 1;
    if (loading - 1 > 0) {
      stateCounts.put(state, loading - 1);
    } else {
      stateCounts.remove(state);
    }
    return isLast;
  }

  private void forceEndState(final LoadingState state) {
    if (state == LoadingState.LOADING_WITH_AR_HELP) {
      cameraAllowed = false;
    }
    AppController.getSettings().applyState(state);
    // Removes the count as well, since the state can also end here through the loop in startState.
    stateCounts.remove(state);
    activeStates.remove(state);
  }

  public enum LoadingState {
    CAPTURE,

    LOADING,

    LOADING_WITH_AR_HELP,

    MAXIMUM_CONFIG_REACHED,

    PROCESSING,

    PROCESSING_CANCELABLE,

    SAVING,

    SCREENSHOT,

    WHITE_PAGE_PHOTO
  }
}
