// Stand-in for com.google.android.gms.vision.CameraSource (Play services vision, not served):
// holds its settings and detector; it takes no pictures, so frames only reach the detector when
// they are handed to it.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private boolean autoFocus;
    private float fps = 30f;
    private boolean started;

    /**
     * This only sets the flag, where the real CameraSource opens the camera and starts its preview
     * on the holder and can fail with an IOException; this stub never throws.
     */
    public CameraSource start(final SurfaceHolder surfaceHolder) throws IOException {
        started = true;
        return this;
    }

    public void stop() {
        started = false;
    }

    public void release() {
        stop();
        if (detector != null) {
            detector.release();
            detector = null;
        }
    }

    public int getCameraFacing() {
        return facing;
    }

    public static class Builder {
        private final CameraSource source = new CameraSource();

        public Builder(final Context context, final Detector<?> detector) {
            source.detector = detector;
        }

        public Builder setAutoFocusEnabled(final boolean autoFocusEnabled) {
            source.autoFocus = autoFocusEnabled;
            return this;
        }

        public Builder setFacing(final int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedFps(final float fps) {
            source.fps = fps;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
