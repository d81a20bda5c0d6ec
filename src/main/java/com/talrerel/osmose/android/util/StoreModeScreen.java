/*
 * Runs store mode while the STORE_MODE preference is on and the local hour is from 9:00 to 20:59.
 * During those hours the screen is kept on, and after a resource-defined number of minutes the app
 * is sent back to HomeActivity if no activity is resumed. All state is static and shared: one
 * Handler, one restart task, the last applied activity held weakly, and a resumed flag set by the
 * lifecycle hooks. Outside those hours the keep-screen-on flag is cleared instead.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.HomeActivity;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public final class StoreModeScreen {

  private static final Handler handler;

  private static final StoreModeRunnable restartTask;

  private static boolean resumed;

  private static long restartDelay;

  private static boolean storeMode;

  static {
    // Handler() binds to the looper of the thread that first initializes this class.
    handler = new Handler();
    restartTask = new StoreModeRunnable();
  }

  /**
   * Apply required store mode preferences to provided Activity.
   *
   * @param activity Activity.
   */
  public static void applyStoreMode(@NonNull final Activity activity) {
    // Cache the store mode preference.
    final boolean storeMode =
        AppPreferences.getBooleanPreference(activity, "STORE_MODE");
    final boolean settingsChanged = storeMode != StoreModeScreen.storeMode;
    StoreModeScreen.storeMode = storeMode;
    // Converts minutes from resources to milliseconds, e.g. 5 minutes gives 300000.
    restartDelay =
        60000L * activity.getResources().getInteger(R.integer.minutes_before_store_mode_restart);

    StoreModeRunnable.activityRef = new WeakReference<>(activity);

    if (storeMode || settingsChanged) {
      // Clears every pending restart on this handler, including one left from the previous
      // setting, before a new one may be scheduled.
      handler.removeCallbacksAndMessages(null);
    }

    if (storeMode && isDaytime()) {
      setKeepScreenOn(activity, true);
      handler.postDelayed(restartTask, restartDelay);
    }
  }

  public static void cancelRestart() {
    handler.removeCallbacksAndMessages(null);
  }

  public static void scheduleRestart() {
    if (storeMode) {
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(restartTask, restartDelay);
    }
  }

  public static void onActivityResumed(@NonNull final Activity activity) {
    resumed = true;
    if (!isDaytime()) {
      setKeepScreenOn(activity, false);
    }
  }

  public static void onActivityPaused(@NonNull final Activity activity) {
    resumed = false;
    if (!isDaytime()) {
      setKeepScreenOn(activity, false);
    }
  }

  private static boolean isDaytime() {
    final Calendar calendar = Calendar.getInstance();
    final int hour = calendar.get(Calendar.HOUR_OF_DAY);
    return hour >= 9 && hour < 21;
  }

  private static void setKeepScreenOn(@NonNull final Activity activity, boolean keepOn) {
    if (keepOn) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  private static final class StoreModeRunnable implements Runnable {

    private static WeakReference<Activity> activityRef;

    @Override
    public final void run() {
      @Nullable final Activity activity = activityRef != null ? activityRef.get() : null;
      if (isDaytime()) {
        // Restarts only when no activity has been resumed since the last pause and the weakly held
        // activity has not been collected.
        if (!resumed && activity != null) {
          HomeActivity.startClearingTop(activity, true);
        }
      } else {
        if (activity != null) {
          setKeepScreenOn(activity, false);
        }
      }
    }
  }
}
