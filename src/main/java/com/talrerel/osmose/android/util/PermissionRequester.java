/*
 * Runs an action once a runtime permission is held. Each request method returns true at once when
 * the permission is already granted, and the caller then acts itself. Otherwise it stores the
 * callback under its request code and asks the system. onRequestPermissionsResult runs and drops
 * the stored callback on a grant, or shows a denial message on the host. The static map is the
 * only state shared between the two sides, so a request and its result must use the same code.
 */
package com.talrerel.osmose.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.core.analytics.AppController;

import java.util.Map;

/**
 * Runtime permission requests; request codes: 1 write screenshot, 2 write report,
 * 3 write project, 4 read project, 5 camera, 6 camera QR code, 7 camera photo.
 */
public final class PermissionRequester {
  /**
   * Callbacks waiting for a result, keyed by request code: kept until the answer, which may come
   * long after the request (nothing else holds them).
   */
  private static final Map<Integer, Runnable> pendingCallbacks =
      Maps.newHashMap();

  public static boolean isCameraRequestPending() {
    // After a denial, key 5 stays in the map with a null callback. This stays true until a grant
    // arrives or the next requestCameraPermission call clears the key.
    return pendingCallbacks.containsKey(5);
  }

  /**
   * Returns false and changes nothing for codes outside 1 to 7, so the caller can pass those to
   * other handlers.
   */
  public static boolean onRequestPermissionsResult(final CatalogActivityHost host,
                                                   final int requestCode,
                                                   final int[] grantResults) {
    final Integer errorMessage;
    final boolean handled;
    switch (requestCode) {
      case 1:
        errorMessage = R.string.permission_denied_write_screenshot;
        handled = true;
        break;
      case 2:
        errorMessage = R.string.permission_denied_write_file_report;
        handled = true;
        break;
      case 3:
        errorMessage = R.string.permission_denied_write_project;
        handled = true;
        break;
      case 4:
        errorMessage = R.string.permission_denied_read_project;
        handled = true;
        break;
      case 5:
        errorMessage = R.string.permission_denied_camera;
        handled = true;
        break;
      case 6:
        errorMessage = R.string.permission_denied_camera_qrcode;
        handled = true;
        break;
      case 7:
        errorMessage = R.string.permission_denied_camera_photo;
        handled = true;
        break;
      default:
        errorMessage = -1;
        handled = false;
    }
    if (handled) {
      // Only the first result is read, since each request asks for one permission. A null or empty
      // array, as when the request is interrupted, counts as a denial.
      final boolean allowed = grantResults != null && grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      final Runnable callback;
      if (allowed) {
        // Removing on grant makes each stored callback run at most once.
        callback = pendingCallbacks.remove(requestCode);
      } else {
        callback = null;
        // On denial the key is kept with a null value instead of being removed, which
        // isCameraRequestPending relies on for code 5; nothing runs.
        if (pendingCallbacks.containsKey(requestCode)) {
          pendingCallbacks.put(requestCode, null);
        }
        if (host != null && errorMessage >= 0) {
            host.showCrouton(new CroutonBuilder()
                .setLayout(R.layout.crouton_error)
                .setMessage(host.getString(errorMessage)).config);
        }
      }
      // The callback runs only on a grant.
      if (callback != null) {
          callback.run();
      }
    }
    return handled;
  }

  public static boolean hasPermission(final Activity activity, final String permission) {
    return android.support.v4.content.ContextCompat.checkSelfPermission(activity,
        permission) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean requestWriteScreenshotPermission(final Activity activity,
                                                         final Runnable callback) {
    return requestPermission(activity, callback, 1,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    );
  }

  public static boolean requestWriteReportPermission(final Activity activity,
                                                     final Runnable callback) {
    return requestPermission(activity, callback, 2,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    );
  }

  public static boolean requestReadProjectPermission(final Activity activity,
                                                     final Runnable callback) {
    return requestPermission(activity, callback, 4,
        Manifest.permission.READ_EXTERNAL_STORAGE
    );
  }

  public static boolean requestWriteProjectPermission(final Activity activity,
                                                      final Runnable callback) {
    return requestPermission(activity, callback, 3,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    );
  }

  /**
   * Same flow as requestPermission with code 5, except a device reported as having no camera
   * counts as already granted: no dialog is shown and true is returned.
   */
  public static boolean requestCameraPermission(final Activity activity,
                                                final Runnable callback) {
    final boolean hasPermission;
    pendingCallbacks.remove(5);
    if (!AppController.getSettings().isCameraAvailable() || hasPermission(activity,
        Manifest.permission.CAMERA)) {
      hasPermission = true;
    } else {
      hasPermission = false;
      pendingCallbacks.put(5, callback);
      ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA},
          5);
    }
    return hasPermission;
  }

  public static boolean requestCameraQrCodePermission(final Activity activity,
                                                      final Runnable callback) {
    return requestPermission(activity, callback, 6,
        Manifest.permission.CAMERA
    );
  }

  public static boolean requestCameraPhotoPermission(final Activity activity,
                                                     final Runnable callback) {
    return requestPermission(activity, callback, 7,
        Manifest.permission.CAMERA
    );
  }

  /**
   * Any callback left from an earlier request with the same code is dropped first, so only the
   * newest can run. When the permission is already held, the callback is neither stored nor run,
   * and the caller must act on the true result.
   */
  private static boolean requestPermission(final Activity activity,
                                           final Runnable callback,
                                           final Integer key,
                                           final String permission) {
    final boolean hasPermission;
    pendingCallbacks.remove(key);
    if (hasPermission(activity, permission)) {
      hasPermission = true;
    } else {
      hasPermission = false;
      pendingCallbacks.put(key, callback);
      ActivityCompat.requestPermissions(activity, new String[] {permission}, key);
    }
    return hasPermission;
  }
}
