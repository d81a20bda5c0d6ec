package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BarcodeFragment;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.data.AndroidController;
import com.talrerel.osmose.android.tracking.ScreenTracker;
import com.talrerel.osmose.android.util.PermissionRequester;

import java.util.List;

public class BarcodeActivity extends CatalogActivityHost {
  public static void start(final Activity from) {
    Runnable barcodeLaunchRunnable = BarcodeLaunchRunnable.create(from);
    // A true result from the requester means launching can go ahead now; otherwise the runnable
    // stays with the requester and is not run here.
    if (PermissionRequester.requestCameraQrCodePermission(from, barcodeLaunchRunnable)) {
      barcodeLaunchRunnable.run();
    }
  }

  static void launch(final Activity from) {
    from.startActivity(new Intent(from, BarcodeActivity.class));
  }

  @Override
  protected final List<ActivityScreen.ScreenDestination> getScreenDestinations() {
    final List<ActivityScreen.ScreenDestination> screens = super.getScreenDestinations();
    // Appended after the superclass entries, so the inherited destinations come first.
    screens.add(ActivityScreen.ScreenDestination.BARCODES);
    return screens;
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (fragments().findByTag("barcode_fragment_tag") == null) {
      super.addFragment(BarcodeFragment.newInstance(), "barcode_fragment_tag");
    }
    setTitle(R.string.title_activity_qrcodes);
    setActiveTab(ActivityTab.MAIN);
  }

  @Override protected void onStart() {
    navigationItem = null;
    super.onStart();
  }

  @Override protected void onResume() {
    super.onResume();
    // Paired with clearActivity in onStop, so the registration lasts from resume to stop.
    AndroidController.setActivity(this);
    ScreenTracker.track(ScreenTracker.Screen.QRCODE);
  }

  @Override
  protected void onStop() {
    super.onStop();
    AndroidController.clearActivity(this);
  }
}
