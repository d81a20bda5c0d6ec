package com.talrerel.osmose.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talrerel.osmose.android.data.AndroidController;
import com.talrerel.osmose.android.util.LinkOpener;
import com.talrerel.osmose.android.util.PermissionRequester;
import com.talrerel.osmose.core.storage.StorageProvider;

public class LinkActivity extends android.support.v7.app.AppCompatActivity {
  /**
   * Shared across instances; true while the link being routed arrived without the internal-opening
   * extra.
   */
  private static boolean internalOpening;

  private final LinkOpener externalOpener = new LinkOpener();

  public static void openInternalLink(final Activity from, final String link) {
    internalOpening = false;
    final Intent intent = new Intent(from, LinkActivity.class);
    intent.putExtra("LinkInternalOpeningKey", true);
    intent.setData(Uri.parse(link));
    from.startActivity(intent);
  }

  public static void applyFlags(final Activity from, final Intent intent) {
    // getClass() must equal LinkActivity exactly, so subclasses never get these flags.
    if (from.getClass() == LinkActivity.class && internalOpening) {
      intent.addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP |
              Intent.FLAG_ACTIVITY_CLEAR_TASK |
              Intent.FLAG_ACTIVITY_NEW_TASK);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, final String[] permissions, final int[] grantResults) {
    // The requester gets the first chance at the result; the superclass sees it only when the
    // requester reports it unhandled.
    if (!PermissionRequester.onRequestPermissionsResult(null, requestCode, grantResults)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // If camera permission is still missing after a result for this request code, the activity
    // finishes.
    if (requestCode == 5 &&
        !PermissionRequester.hasPermission(this, Manifest.permission.CAMERA)) {
      finish();
    }
  }

  @Override protected void onResume() {
    AndroidController.setActivity(this);
    super.onResume();
    routeToContent();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // While a camera request is pending the activity is kept, so onRequestPermissionsResult above
    // can still run on it.
    if(!PermissionRequester.isCameraRequestPending()) {
      finish();
    }
    externalOpener.activity = null;
    AndroidController.clearActivity(this);
  }

  @Override protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so the routeToContent of the onResume that follows reads the new
    // link, not the first one.
    setIntent(intent);
  }

  private void routeToContent() {
    // Set when the link did not come from inside the app.
    internalOpening = getIntent() == null || !getIntent().getBooleanExtra("LinkInternalOpeningKey", false);
    // A usable session (the launcher's default download is there) opens the link; otherwise the
    // splash screen starts instead.
    if(StorageProvider.instance.cacheDatabase.getRefreshStatus(SplashScreenActivity.SplashscreenDownloadMode.DEFAULT.downloadMode, true).isUsable()) {
      externalOpener.open(this, LinkOpener.Mode.DEFAULT);
      externalOpener.start();
    } else {
      SplashScreenActivity.start(this);
    }
  }
}
