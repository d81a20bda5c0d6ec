/*
 * Adapts a Vuforia object tracker to BaseTracker and to the TrackerListener callbacks of
 * VuforiaTracker. setIterations must run before setActivity, which builds the VuforiaTracker from
 * the stored video mode index and licence key. The TrackerListener methods create, load, start and
 * stop the ObjectTracker. onTrackerLoaded with no exception starts the camera, and the listener is
 * then enabled on the GL thread. For each frame, onTrackerLoaded with a SensorFrame copies every
 * trackable's status, pose and projected centre into the frame, and keeps its statuses for
 * isTracked and isExtendedTracked. The cameraRunning and trackingActive flags record what is
 * running and together give isRecording.
 */
package com.talrerel.osmose.ar.vuforia;

import android.app.Activity;
import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.sensors.DeviceSensors;
import com.talrerel.osmose.tracking.Listener;
import com.talrerel.osmose.tracking.core.sensor.SensorEvent;
import com.talrerel.osmose.tracking.sensor.CameraCalibration;
import com.talrerel.osmose.tracking.sensor.MarkerStatus;
import com.talrerel.osmose.tracking.sensor.SensorFrame;
import com.talrerel.osmose.tracking.sensor.SensorState;
import com.talrerel.osmose.tracking2.BaseTracker;
import com.talrerel.osmose.tracking2.SensorListener;
import com.talrerel.osmose.tracking2.SensorTracker;
import com.talrerel.osmose.tracking2.SyncActivity;
import com.talrerel.osmose.vuforia.TrackerListener;
import com.talrerel.osmose.vuforia.TrackingException;
import com.talrerel.osmose.vuforia.VuforiaTracker;
import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.Renderer;
import com.vuforia.STORAGE_TYPE;
import com.vuforia.State;
import com.vuforia.Tool;
import com.vuforia.TrackableResult;
import com.vuforia.TrackerManager;
import com.vuforia.Vec2F;
import com.vuforia.Vec3F;

/**
 * Marker tracker on Vuforia: it drives the Vuforia lifecycle through {@link VuforiaTracker} and
 * hands each camera frame's markers to {@link BaseTracker}.
 */
public final class VuforiaArEngine extends BaseTracker implements TrackerListener {
    /**
     * Passed to each VuforiaTracker built in setActivity.
     */
    private final String licenseKey;
    /**
     * Null until setActivity; the lifecycle methods do nothing while it is null.
     */
    private VuforiaTracker vuforia;
    private Activity activity;
    /**
     * Read only in setActivity, so changing it afterwards leaves the current tracker on its old
     * video mode.
     */
    private int videoModeIndex;
    private DataSet dataSet;
    /**
     * True after a successful start or resume of the object tracker; false after stopTracking or a
     * failed start.
     */
    private boolean trackingActive;
    /**
     * Set only once the camera really starts and cleared on pause, so a resume starts it once and
     * a pause stops it once.
     */
    private boolean cameraRunning;
    /**
     * Statuses of the last frame read; empty at first, so isTracked and isExtendedTracked are
     * false before any frame.
     */
    private int[] lastStatuses = new int[0];

    /**
     * @param targetsFile absolute path of the marker data set (xml)
     * @param licenseKey  the Vuforia licence key
     */
    public VuforiaArEngine(final String targetsFile, final String licenseKey) {
        // The base keeps targetsFile, which loadTrackerData loads as an absolute path.
        super(targetsFile);
        this.licenseKey = licenseKey;
    }

    // Settings ----------------------------------------------------------------------------------

    /**
     * The camera quality preference: the index of the camera video mode.
     */
    @Override
    public final void setIterations(final int iterations) {
        this.videoModeIndex = iterations;
    }

    @Override
    public final void setActivity(final Activity activity) {
        this.activity = activity;
        // Each call replaces the VuforiaTracker with a new one built from the current video mode
        // index.
        this.vuforia = new VuforiaTracker(this, videoModeIndex, licenseKey);
        this.vuforia.activity = activity;
    }

    // Lifecycle -----------------------------------------------------------------------------------

    /**
     * Resumes: initialises Vuforia the first time, then restarts the camera.
     */
    @Override
    public final void onTrackingLost() {
        super.onTrackingLost();
        // Before setActivity there is nothing to resume.
        if (vuforia == null) {
            return;
        }
        // With no init task, Vuforia is initialized and starting the camera is left to
        // onTrackerLoaded. Otherwise the camera restarts only when the tracker data is loaded and
        // the camera is stopped, so a resume before the data is loaded does nothing.
        if (vuforia.initTask == null) {
            vuforia.initialize();
        } else if (vuforia.trackerLoaded && !cameraRunning) {
            startCamera();
        }
    }

    /**
     * Pauses: stops the camera.
     */
    @Override
    public final void onTrackingStarted() {
        super.onTrackingStarted();
        if (vuforia != null && cameraRunning) {
            // Cleared here so the next resume restarts the camera.
            cameraRunning = false;
            vuforia.stopCamera();
        }
    }

    /**
     * The configuration changed: the video background follows the new orientation and size.
     */
    @Override
    public final void onDistanceChanged() {
        // While the camera is stopped nothing is updated, because startCamera reads the
        // orientation and screen size again.
        if (vuforia != null && cameraRunning) {
            vuforia.updateOrientation();
            vuforia.updateScreenSize();
            vuforia.configureVideoBackground();
        }
    }

    private void startCamera() {
        try {
            // Orientation and screen size are refreshed first so the camera starts with the
            // current configuration.
            vuforia.updateOrientation();
            vuforia.updateScreenSize();
            vuforia.startCamera(vuforia.cameraIndex);
            // Reached only if startCamera did not throw; on failure the flag stays false and a
            // later resume tries again.
            cameraRunning = true;
            if (listener != null) {
                // The renderer builds its AR scene on the GL thread, where it draws it
                final Listener renderer = listener;
                // The listener is copied into a local so the posted task enables the one present
                // when the camera started.
                Gdx.app.postRunnable(() -> renderer.setEnabled(true));
            }
        } catch (final TrackingException e) {
            // A failure is only logged, and the renderer is not enabled.
            Log.e("VuforiaArEngine", "Unable to start the camera: " + e.getMessage());
        }
    }

    // TrackerListener -----------------------------------------------------------------------------

    @Override
    public final boolean initTrackers() {
        // True when the TrackerManager returns an ObjectTracker.
        return TrackerManager.getInstance().initTracker(ObjectTracker.getClassType()) != null;
    }

    @Override
    public final boolean loadTrackerData() {
        // False if the tracker is missing, if the data set cannot be created or loaded from
        // targetsFile, or if it cannot be activated.
        final ObjectTracker objectTracker =
                (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (objectTracker == null) {
            return false;
        }
        dataSet = objectTracker.createDataSet();
        if (dataSet == null || !dataSet.load(targetsFile, STORAGE_TYPE.STORAGE_ABSOLUTE)) {
            return false;
        }
        return objectTracker.activateDataSet(dataSet);
    }

    @Override
    public final boolean startTracking() {
        final ObjectTracker objectTracker =
                (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        // False when there is no tracker or when it fails to start.
        trackingActive = objectTracker != null && objectTracker.start();
        return trackingActive;
    }

    @Override
    public final boolean stopTracking() {
        final ObjectTracker objectTracker =
                (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (objectTracker == null) {
            return false;
        }
        // Returns true whenever the tracker exists.
        objectTracker.stop();
        trackingActive = false;
        return true;
    }

    @Override
    public final boolean resumeTracking() {
        // Resuming starts the same tracker again, under the same result rules.
        return startTracking();
    }

    @Override
    public final boolean isTrackingActive() {
        return trackingActive;
    }

    @Override
    public final void onTrackerLoaded(final TrackingException trackingException) {
        // On error the code and message are logged and the camera is not started, so cameraRunning
        // stays false.
        if (trackingException != null) {
            Log.e("VuforiaArEngine", "Vuforia failed (" + trackingException.getCode() + "): "
                    + trackingException.getMessage());
            return;
        }
        startCamera();
    }

    // BaseTracker ---------------------------------------------------------------------------------

    @Override
    public final boolean isRecording() {
        // Recording needs both the camera running and the object tracker started.
        return cameraRunning && trackingActive;
    }

    /**
     * Reads the trackable results of the current camera frame.
     */
    @Override
    public final void onTrackerLoaded(final SensorFrame frame) {
        // begin and end must pair; the finally block runs end even if reading a result throws.
        final State state = Renderer.getInstance().begin();
        try {
            final int count = state.getNumTrackableResults();
            // The count is set first, then entries 0 to count - 1 of the frame arrays are filled.
            frame.setMarkerCount(count);
            for (int i = 0; i < count; i++) {
                final TrackableResult result = state.getTrackableResult(i);
                // Row-major 3 x 4 pose: the rotation columns, then the translation.
                final float[] pose = result.getPose().getData();
                frame.markerStatuses[i] = result.getStatus();
                // In the row-major 3 x 4 pose, the element at row r and column c sits at 4r + c.
                // Translation X, Y and Z are column 3, at 3, 7 and 11; for example, Y is 4 * 1 + 3
                // = 7.
                frame.translationX[i] = pose[3];
                frame.translationY[i] = pose[7];
                frame.translationZ[i] = pose[11];
                // The first rotation column is at 0, 4 and 8, and the second at 1, 5 and 9; the
                // third column is not copied.
                frame.rotationX[i] = pose[0];
                frame.rotationY[i] = pose[4];
                frame.rotationZ[i] = pose[8];
                frame.secondRotationX[i] = pose[1];
                frame.secondRotationY[i] = pose[5];
                frame.secondRotationZ[i] = pose[9];
                // The marker origin (0, 0, 0) is projected with the camera calibration to its
                // point in the camera image.
                final Vec2F center = Tool.projectPoint(CameraDevice.getInstance().getCameraCalibration(),
                        result.getPose(), new Vec3F(0f, 0f, 0f));
                frame.markerPositions[i] = new Vector2(center.getData()[0], center.getData()[1]);
            }
        } finally {
            Renderer.getInstance().end();
        }
        // The frame's own array is kept, not a copy, and isTracked reads its statuses later.
        lastStatuses = frame.markerStatuses;
    }

    @Override
    public final boolean isTracked() {
        // Only the first marker counts: its status is simplified and compared with TRACKED, and
        // the result is false while the array is empty.
        return lastStatuses.length > 0 && MarkerStatus.createSimplifedMarkerFromInt(lastStatuses[0])
                == com.talrerel.osmose.tracking.TrackingObservables.TrackingLevel.TRACKED;
    }

    @Override
    public final boolean isExtendedTracked() {
        // Same check as isTracked, against EXTENDED_TRACKED.
        return lastStatuses.length > 0 && MarkerStatus.createSimplifedMarkerFromInt(lastStatuses[0])
                == com.talrerel.osmose.tracking.TrackingObservables.TrackingLevel.EXTENDED_TRACKED;
    }

    @Override
    public final SensorTracker getSensorValue(final SensorListener sensorListener, final SensorListener.SensorType... sensorTypes) {
        // Null before setActivity, since the sensors need the activity.
        return activity == null ? null : new DeviceSensors(activity, sensorListener, sensorTypes);
    }

    @Override
    public final boolean startSearch() {
        // Only sets the status label, and always reports success.
        SyncActivity.setLabel("searching");
        return true;
    }

    @Override
    public final boolean startInitialization() {
        SyncActivity.setLabel("initializing");
        return true;
    }

    @Override
    public final void onSample(final CameraCalibration cameraCalibration) {
    }

    @Override
    public final void setStability(final SensorEvent se) {
    }

    @Override
    public final void onState(final SensorState ss) {
    }
}
