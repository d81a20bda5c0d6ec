/*
 * Runs a live barcode scanner in which a Google Vision barcode detector feeds a processor linked
 * to the barcode screen controller, and a back-facing camera source streams into a preview view.
 * The controller is fetched and initialised in onAttach, and the detector and camera source are
 * built in onCreateView. The preview is started in onResume and stopped in onPause. onDestroy and
 * onDetach release the camera and drop the controller links.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.presentation.screens.LinkScreen;
import com.talrerel.osmose.android.util.camera.BarcodeProcessor;
import com.talrerel.osmose.android.util.camera.CameraSourcePreview;
import com.talrerel.osmose.android.util.views.TalrerelAnimatedView;

import java.io.IOException;

public final class BarcodeFragment extends BaseFragment {
  /**
   * Created with the fragment and kept across view recreations; only its barcodeController link
   * changes.
   */
  private final BarcodeProcessor barcodeProcessor = new BarcodeProcessor();
  private LinkScreen barcodeController;
  private CameraSource cameraSource;
  private CameraSourcePreview preview;

  public static BarcodeFragment newInstance() {
    return new BarcodeFragment();
  }

  @Override
  public final void onAttach(final Context context) {
    super.onAttach(context);
    // The screen is looked up for the BARCODES destination and cast to LinkScreen; it is
    // initialised only when not already active.
    barcodeController = (LinkScreen) productListView.getScreen(ActivityScreen.ScreenDestination.BARCODES);

    if (!barcodeController.isActive()) {
      barcodeController.onInit();
    }
  }

  @Override
  public final View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState
  ) {
    final View view = inflater.inflate(
        R.layout.fragment_barcode, container, false
    );
    preview = (CameraSourcePreview) view.findViewById(R.id.fragment_barcode_preview);
    preview.setBackgroundColor(Color.TRANSPARENT);

    final Context context = getContext().getApplicationContext();
    // The processor is linked to the controller here and unlinked again in onDestroy.
    barcodeProcessor.barcodeController = barcodeController;

    final BarcodeDetector barcodeDetector = new BarcodeDetector
        .Builder(context)
        .build();
    // MultiProcessor uses the processor as a factory that supplies a tracker for each detected
    // barcode.
    barcodeDetector.setProcessor(new MultiProcessor.Builder(barcodeProcessor).build());

    // A non-operational detector only triggers a short toast; the camera source is still built.
    if (!barcodeDetector.isOperational()) {
      Toast.makeText(getActivity(), getString(R.string.barcode_error_notready), Toast.LENGTH_SHORT)
          .show();
    }

    // A camera source from an earlier view is released before a new one replaces it.
    if (cameraSource != null) {
      cameraSource.release();
    }
    cameraSource = new CameraSource.Builder(context, barcodeDetector)
        .setAutoFocusEnabled(true)
        .setFacing(CameraSource.CAMERA_FACING_BACK)
        .build();

    final TalrerelAnimatedView animatedView = (TalrerelAnimatedView) view.findViewById(
        R.id.fragment_barcode_search_sight
    );
    animatedView.setPainter(
        new TalrerelAnimatedView.CornerBracketsPainter(
            getResources().getDimensionPixelSize(R.dimen.barcode_detection_sight_thickness),
            getResources().getDimensionPixelSize(R.dimen.barcode_detection_sight_size)
        )
    );

    return view;
  }

  @Override
  public final void onResume() {
    super.onResume();

    final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    final int code = googleApiAvailability.isGooglePlayServicesAvailable(getContext().getApplicationContext());
    // Without Play Services an error dialog is shown, but the preview start below is still
    // attempted.
    if (code != ConnectionResult.SUCCESS) {
      GoogleApiAvailability.getInstance();
      googleApiAvailability.getErrorDialog(getActivity(), code, 0).show();
    }

    if (cameraSource != null) {
      try {
        final CameraSourcePreview cameraPreview = preview;
        final CameraSource source = cameraSource;
        if (source == null) {
          cameraPreview.stop();
        }
        // The source is handed to the preview, which is flagged as requested and then started
        // through startIfReady.
        cameraPreview.cameraSource = source;
        if (cameraPreview.cameraSource != null) {
          cameraPreview.startRequested = true;
          cameraPreview.startIfReady();
        }
      } catch (final IOException e) {
        // On a start failure the source is released and cleared, so later resumes skip the start
        // and onCreateView does not release it again.
        cameraSource.release();
        cameraSource = null;
      }
    }
  }

  @Override
  public final void onPause() {
    super.onPause();
    if (preview != null) {
      // The preview is stopped on every pause and restarted from onResume.
      preview.stop();
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    barcodeProcessor.barcodeController = null;

    if (preview != null) {
      final CameraSourcePreview cameraPreview = preview;
      if (cameraPreview.cameraSource != null) {
        // The preview's source is released and cleared; the processor was already unlinked above.
        cameraPreview.cameraSource.release();
        cameraPreview.cameraSource = null;
      }
    }
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    barcodeController = null;
  }

}
