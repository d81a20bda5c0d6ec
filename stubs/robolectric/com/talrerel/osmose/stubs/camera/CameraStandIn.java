/*
 * STAND-IN for the phone's camera (android.hardware.Camera), which Robolectric's host has not: its
 * ShadowCamera opens cameras, but takePicture hands the PictureCallback 0 bytes, and a phone has no
 * back camera unless a test adds one. A Robolectric shadow of Camera, on Robolectric's:
 * - the phone has one back camera, mounted at 90° as a phone's is (unless a test adds its own with
 *   ShadowCamera.addCameraInfo), and every camera reports the optics Android reports (focal length 4 mm,
 *   view angles 62° x 48°) unless set otherwise; setDisplayOrientation turns the preview, not the
 *   camera's mounting (its CameraInfo.orientation);
 * - takePicture hands the JPEG PictureCallback the bytes of the JPEG file named by the system property
 *   talrerel.camera.picture (nothing, as Robolectric does, when it is unset), on the camera's looper
 *   after the shutter, as on a device;
 * - the phone's package manager declares the camera it has (FEATURE_CAMERA_ANY), which Robolectric's
 *   declares only when a test sets it (Declared, a shadow of the package manager, on Robolectric's).
 * Registered for every Robolectric run of the project in src/test/resources/robolectric.properties; the
 * preview's surface is PreviewSurfaceStandIn's.
 */
package com.talrerel.osmose.stubs.camera;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    /** The system property naming the JPEG file that the camera takes. */
    public static final String PICTURE = "talrerel.camera.picture";

    @RealObject private Camera camera;
    private int displayOrientation;

    @Implementation
    protected static int getNumberOfCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            final Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            addCameraInfo(0, back);
        }
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(final int cameraId, final Camera.CameraInfo info) {
        getNumberOfCameras();
        ShadowCamera.getCameraInfo(cameraId, info);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        final Camera.Parameters parameters = super.getParameters();
        if (parameters.get("focal-length") == null) {
            parameters.set("focal-length", "4.0");
            parameters.set("horizontal-view-angle", "62.0");
            parameters.set("vertical-view-angle", "48.0");
        }
        return parameters;
    }

    /** Turns the preview only: the camera stays mounted as it is, where Robolectric's took this for its mounting. */
    @Implementation
    @Override
    protected void setDisplayOrientation(final int degrees) {
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        final String picture = System.getProperty(PICTURE);
        if (picture == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        final byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(picture));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final Handler looper = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        looper.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, camera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(bytes, camera);
            }
        });
    }

    /** The package manager: FEATURE_CAMERA_ANY while the phone has a camera. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Declared extends ShadowApplicationPackageManager {

        @Implementation
        @Override
        protected boolean hasSystemFeature(final String name) {
            return super.hasSystemFeature(name)
                    || PackageManager.FEATURE_CAMERA_ANY.equals(name) && Camera.getNumberOfCameras() > 0;
        }
    }
}
