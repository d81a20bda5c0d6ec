package com.talrerel.osmose.vuforia;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talrerel.osmose.ar.providers.utils.DisplayUtils;
import com.vuforia.CameraDevice;
import com.vuforia.Matrix44F;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.Tool;
import com.vuforia.Vec2I;
import com.vuforia.VideoBackgroundConfig;
import com.vuforia.VideoMode;
import com.vuforia.Vuforia;

/**
 * This class handles all required initialisation/destruction of the
 * Vuforia SDK and its facilities. Clients only have to care about launching
 * the initialisation and receiving the appropriate callbacks with an instance
 * of {@link com.talrerel.osmose.vuforia.TrackerListener} and
 * {@link com.talrerel.osmose.vuforia.VuforiaTracker.InitVuforiaTask}
 *
 */
public final class VuforiaTracker implements Vuforia.UpdateCallbackInterface {
    /**
     * Set only after the tracker data has loaded and the update callback is registered. It stays
     * false on every failure path.
     */
    public boolean trackerLoaded = false;

    private int screenWidth = 0;       // the width of the screen
    private int screenHeight = 0;      // the height of the screen
    private Matrix44F projectionMatrix; // Projection matrix computed from camera calibration
    /**
     * activity and initFlags must be set before InitVuforiaTask runs, because both are passed to
     * Vuforia.setInitParameters.
     */
    public Activity activity;     // Application activity

    /**
     * Held for the whole of Vuforia init and of tracker data loading, so those two background
     * steps never run at the same time.
     */
    public Object lock = new Object();
    public TrackerListener listener;
    public int initFlags = 0;             // Flags passed to Vuforia during initialization
    public InitVuforiaTask initTask;               // Vuforia initialization task
    private final String licenseKey;                               // Key to use Vuforia API

    private boolean portrait = false;    // Whether the activity is in portrait orientation
    public int cameraIndex = 0;         // The index of the camera used for tracking
    final int videoModeIndex;          // The index of the video mode used by the camera
    public LoadTrackerTask loadTask; // Asynchronous task that loads the tracker data
    /**
     * videoModeIndex both sizes the video background and selects the camera mode, so the two
     * always agree.
     */
    public VuforiaTracker(final TrackerListener listener, final int videoModeIndex, final String licenseKey) {
        super();

        this.videoModeIndex = videoModeIndex;
        this.listener = listener;
        this.licenseKey = licenseKey;
    }
    /**
     * Starts the asynchronous Vuforia initialisation. The listener hears of the result through
     * {@link TrackerListener#onTrackerLoaded(TrackingException)}.
     */
    public final void initialize() {
        initTask = new InitVuforiaTask();
        initTask.execute();
    }

    /**
     * This method starts the camera with the given
     * camera index.
     *
     * @param cameraIndex the index of the camera in Vuforia's reference
     * @throws com.talrerel.osmose.vuforia.TrackingException if the camera cannot be opened, the video mode configured cannot be applied
     *                        or the camera cannot be started
     */
    public final void startCamera(final int cameraIndex) throws TrackingException {
        // The order matters. The camera must be opened before its video mode can be read for the
        // background, and the projection needs the calibration of a started camera. A failing step
        // throws, and earlier steps stay in effect.
        this.cameraIndex = cameraIndex;
        if (!CameraDevice.getInstance().init(cameraIndex)) {
            final String message = "Unable to open camera device: " + cameraIndex;
            Log.e("VuforiaSampleApp", message);
            throw new TrackingException(6, message);
        }

        configureVideoBackground();
        if (!CameraDevice.getInstance().selectVideoMode(videoModeIndex)) {
            final String message = "Unable to set video mode";
            Log.e("VuforiaSampleApp", message);
            throw new TrackingException(6, message);
        }

        if (!CameraDevice.getInstance().start()) {
            final String message = "Unable to start camera device: " + cameraIndex;
            Log.e("VuforiaSampleApp", message);
            throw new TrackingException(6, message);
        }

        Vuforia.setFrameFormat(2, true);

        updateProjection();

        // Tracking starts only once the camera and projection are ready. Its return value is
        // ignored.
        listener.startTracking();

        // Fall back to focus mode 0 if focus mode 1 cannot be set
        try {
            setFocusMode(1);
        } catch (final TrackingException e) {
            // If mode 0 also fails, that exception leaves this method with the camera and tracking
            // already running.
            setFocusMode(0);
        }
    }

    /**
     * @see com.vuforia.Vuforia.UpdateCallbackInterface#Vuforia_onUpdate(com.vuforia.State)
     */
    @Override
    public final void Vuforia_onUpdate(final State state) {

    }

    /**
     * This method takes the screen size from the activity's
     * display metrics and stores it internally.
     */
    public final void updateScreenSize() {
        // configureVideoBackground reads these values, so this must run first. Until then both are
        // 0, and the background is sized 0 x 0.
        final DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(activity);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * This method sets teh internal {@link Boolean portrait} according to current orientation.
     */
    public final void updateOrientation() {
        // Any other orientation value keeps the previous flag, which starts as landscape.
        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                portrait = true;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                portrait = false;
                break;
        }
        Log.i("VuforiaSampleApp", "Activity is in "
                + (portrait ? "PORTRAIT" : "LANDSCAPE"));
    }

    /**
     * This method updates the projection matrix
     * from the camera calibration.
     */
    public final void updateProjection() {

        // 10 and 5000 are the near and far clipping planes, so geometry outside that depth range
        // is not drawn. This needs the calibration of an opened camera.
        projectionMatrix = Tool.getProjectionGL(CameraDevice.getInstance().getCameraCalibration(), 10.0f, 5000.0f);
    }

    /**
     * This method stops Vuforia tracking and the camera
     */
    public final void stopCamera() {
        // Tracking is stopped before the camera is stopped and released, the reverse of
        // startCamera.
        listener.stopTracking();
        CameraDevice.getInstance().stop();
        CameraDevice.getInstance().deinit();
    }

    /**
     * This method is used to set the focus mode of the underlying camera.
     *
     * @param mode the mode of the focus
     * @return <code>true</code> if the focus was set, <code>false</code> otherwise
     * @throws com.talrerel.osmose.vuforia.TrackingException if the camera focus could not be set.
     */
    private static boolean setFocusMode(final int mode) throws TrackingException {
        // This never returns false, because failure is thrown instead.
        final boolean result = CameraDevice.getInstance().setFocusMode(mode);
        if (!result) {
            throw new TrackingException(7, "Failed to set focus mode: " + mode);
        }
        return result;
    }

    /**
     * This method configures Vuforia's video background
     * according to the current screen size.
     */
    public final void configureVideoBackground() {
        final VideoMode vm = CameraDevice.getInstance().getVideoMode(videoModeIndex);

        final VideoBackgroundConfig config = new VideoBackgroundConfig();
        config.setEnabled(true);
        config.setPosition(new Vec2I(0, 0));

        int xSize = 0, ySize = 0;
        // We keep the aspect ratio to keep the video preview from distorting
        xSize = screenWidth;
        // Fit to the width first. If the scaled height falls short of the screen, fit to the
        // height instead. The video then always covers the screen and overflows in one dimension.
        // Example: screen 1080 x 1920, video 640 x 480 gives ySize = 480 * 1080 / 640 = 810 <
        // 1920, so the size becomes 2560 x 1920.
        ySize = (int) (vm.getHeight() * (screenWidth / (float) vm.getWidth()));

        if (ySize < screenHeight) {
            xSize = (int) (screenHeight * (vm.getWidth() / (float) vm.getHeight()));
            ySize = screenHeight;
        }

        config.setSize(new Vec2I(xSize, ySize));
        config.setReflection(2);
        Log.i("VuforiaSampleApp", "Configure Video Background : Video (" + vm.getWidth() + " , " + vm.getHeight()
                + "), Screen (" + screenWidth + " , " + screenHeight + "), mSize (" + xSize + " , " + ySize + ")");

        Renderer.getInstance().setVideoBackgroundConfig(config);
    }

    /**
     * The Class InitVuforiaTask representing the asynchronous Vuforia initialisation process.
     * It asynchronously initiates the Vuforia SDK, notifies the listener about its progress
     * and finally, calls the tracker initialisation method of {@link com.talrerel.osmose.vuforia.TrackerListener} if Vuforia
     * could be initialised successfully.<br><br>
     *
     */
    public final class InitVuforiaTask extends AsyncTask {

        /**
         * Stays -1 until Vuforia.init runs. After that it holds the last returned value: progress
         * from 0 to 100, or a negative error code.
         */
        private int initResult = -1;

        private InitVuforiaTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            return initInBackground();
        }

        /**
         * Initialises Vuforia asynchronously using the parameters passed to its instance
         * of {@link com.talrerel.osmose.vuforia.VuforiaTracker}.
         *
         * @return True if the process was successful, false otherwise.
         */
        private Boolean initInBackground() {
            boolean result = true;
            // Prevent concurrent access to data structures
            // used in the update thread and the activity thread
            synchronized (lock) {

                // Configure Vuforia:
                Vuforia.setInitParameters(activity, initFlags, licenseKey);

                // Vuforia initialisation is an asynchronous process:
                do {
                    // Vuforia.init() performs Vuforia initialization
                    // tasks and returns percentage progress of
                    // these:
                    initResult = Vuforia.init();

                    // Publish the progress value:
                    publishProgress(new Integer[]{initResult});
                } while (!isCancelled() && initResult >= 0 && initResult < 100);
                // The loop ends at 100, on a negative code, or on cancellation. Only a positive
                // last value counts as success.
                result = (initResult > 0);
            }
            return result;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // This runs on the UI thread, and result is always the Boolean from initInBackground.
            // A cancelled task does not reach here.
            if (((Boolean) result)) {
                Log.d("VuforiaSampleApp", "InitVuforiaTask.onPostExecute: Vuforia "
                        + "initialization successful");
                // Each failure below reports to the listener exactly once. On success, the report
                // comes later from LoadTrackerTask.
                final boolean isSuccessful = listener
                        .initTrackers();

                if (isSuccessful) {
                    try {
                        // A failure to create or schedule the load task is reported through the
                        // listener rather than thrown out of this callback.
                        loadTask = new LoadTrackerTask();
                        loadTask.execute();
                    } catch (final Exception e) {
                        final TrackingException error = new TrackingException(3, "Loading tracking data set failed");
                        Log.e("VuforiaSampleApp", "Loading tracking data set failed");
                        listener.onTrackerLoaded(error);
                    }

                } else {

                    final TrackingException error = new TrackingException(2, "Failed to initialize trackers");
                    listener.onTrackerLoaded(error);
                }
            } else {
                String errorText;
                // -2 is the only code given the unsupported-device text. Every other failure gets
                // the generic message.
                if (initResult == -2) {
                    errorText = "Failed to initialize Vuforia because this "
                            + "device is not supported.";
                } else {
                    errorText = "Failed to initialize Vuforia.";
                }
                Log.e("VuforiaSampleApp", "InitVuforiaTask.onPostExecute: " +
                        errorText + " Exiting.");

                final TrackingException error = new TrackingException(0, errorText);
                listener.onTrackerLoaded(error);
            }
        }

        @Override
        protected final void onProgressUpdate(final Object[] values) {
        }
    }

    /**
     * The Class LoadTrackerTask representing the asynchronous task that will load the tracker's dataset.
     * It prevents the interface from freezing for the time the trackers take to load.<br><br>
     */
    public final class LoadTrackerTask extends AsyncTask {

        private LoadTrackerTask() {
        }

        /**
         * Loads the tracker data sets asynchronously using the {@link TrackerListener#loadTrackerData()} method.
         * Ensures that the execution is synchronized on {@link com.talrerel.osmose.vuforia.VuforiaTracker#lock lock}.
         *
         * @return An indication of whether loading was successful or not.
         */
        private Boolean loadInBackground() {
            Boolean result;
            // Prevent concurrent access to data structures
            // used in the update thread and the activity thread
            synchronized (lock) {
                // This runs on a background thread under lock, so loadTrackerData must not touch
                // UI objects.
                result = listener
                        .loadTrackerData();
            }
            return result;
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            return loadInBackground();
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean loadedSuccessfully = (Boolean) result;

            Log.d("VuforiaSampleApp", "LoadTrackerTask.onPostExecute: execution "
                    + (loadedSuccessfully ? "successful" : "failed"));

            TrackingException error = null;

            if (!loadedSuccessfully) {
                Log.e("VuforiaSampleApp", "Failed to load tracker data.");
                error = new TrackingException(3, "Failed to load tracker data.");
            } else {
                // Hint to the virtual machine that it would be a good time to
                // run the garbage collector:
                //
                // NOTE: This is only a hint. There is no guarantee that the
                // garbage collector will actually be run.
                System.gc();
                // Frame update callbacks begin only once the data has loaded. The flag is set
                // before the listener is notified, so the listener reads it as true.
                Vuforia.registerCallback(VuforiaTracker.this);
                trackerLoaded = true;
            }
            // error is null on success, as TrackerListener.onTrackerLoaded expects.
            listener.onTrackerLoaded(error);
        }
    }

}
