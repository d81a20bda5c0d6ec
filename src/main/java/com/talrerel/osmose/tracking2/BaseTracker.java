/*
 * Abstract tracker that turns each frame of sensor and marker data, supplied by subclasses, into
 * smoothed pose values, derived angles and a three-phase AR state machine. It returns itself as
 * the status, settings and callbacks objects. clear() is the per-frame entry point. It fills a
 * fresh SensorFrame through onTrackerLoaded, smooths gravity and pose with One Euro filters,
 * updates the TrackingState levels and the TrackingMode status, pushes pose and position to the
 * listener, and then moves the phase between searching, initializing and following. The callbacks
 * toggle the paused flag that gates clear(), and TrackingObservablesImpl reads the TrackingState
 * this class writes.
 */
package com.talrerel.osmose.tracking2;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.tracking.Listener;
import com.talrerel.osmose.tracking.TrackingCallbacks;
import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.tracking.TrackingObservables.ArState;
import com.talrerel.osmose.tracking.TrackingObservables.DistanceState;
import com.talrerel.osmose.tracking.TrackingObservables.OrientationState;
import com.talrerel.osmose.tracking.TrackingObservables.StabilityState;
import com.talrerel.osmose.tracking.TrackingObservables.TrackingLevel;
import com.talrerel.osmose.tracking.TrackingProvider;
import com.talrerel.osmose.tracking.TrackingSettings;
import com.talrerel.osmose.tracking.TrackingStatus;
import com.talrerel.osmose.tracking.sensor.CameraCalibration;
import com.talrerel.osmose.tracking.core.sensor.SensorEvent;
import com.talrerel.osmose.tracking.sensor.SensorFrame;
import com.talrerel.osmose.tracking.sensor.SensorFusion;
import com.talrerel.osmose.tracking.sensor.SensorState;
import com.talrerel.osmose.filter.OneEuroFilter;
import com.talrerel.osmose.filter.PoseFilterSet;

import org.ejml.simple.SimpleMatrix;

import java.util.Date;

/**
 * Base implementation of TrackingStatus, TrackingSettings, TrackingProvider and TrackingCallbacks.
 * Subclasses supply the sensor and marker data through the abstract methods.
 */
public abstract class BaseTracker implements TrackingStatus, TrackingSettings, TrackingProvider, TrackingCallbacks {
    /**
     * Receives pose, position and enable changes. clear() skips its listener work while this is
     * null, but onTrackingStarted and onStabilityChanged dereference it, so setRenderer must run
     * before those callbacks fire.
     */
    public Listener listener;

    public final boolean active;
    public boolean enabled = true;

    /**
     * getFrameCount reads element 0 and getLostFrameCount reads element 1, so targetIds must hold
     * at least two entries before either is called.
     */
    public int[] targetIds, targetIdsExtra;
    public float translationScore, rotationScore, confidence;
    public String targetsFile = "Targets_29sept2014.xml";

    private long startTime;
    /**
     * Set by onTrackingStarted and onStabilityChanged; only onTrackingLost clears it again.
     */
    private boolean paused; // When set, update frames are skipped
    /**
     * Last marker position sent to the listener, compared each frame so that only moves beyond
     * 0.01 per component are forwarded.
     */
    private Vector2 lastPosition = new Vector2();

    /**
     * Nine per-axis filters for translation, rotation and second rotation. onTrackingReset resets
     * them and the settings setters tune them.
     */
    private final PoseFilterSet sensorFilters = new PoseFilterSet();
    /**
     * Its gravity 3x1 matrix feeds both the orientation angle and the pose-relative angle computed
     * in clear().
     */
    private final SensorFusion matrixSensor = new SensorFusion();
    /**
     * Shared with observables, so every level change made here reaches observers of
     * TrackingObservablesImpl.
     */
    private final TrackingState trackingState;
    private final TrackingObservablesImpl observables;
    /**
     * angleFilter smooths the angle between rotated gravity and down, stabilityFilter smooths the
     * gravity-to-Z angle, and distanceFilter smooths the translation length.
     */
    private OneEuroFilter angleFilter;
    private OneEuroFilter stabilityFilter;
    private OneEuroFilter distanceFilter;


    // abstract methods -------------------------------------------------------------------------------------------

    public abstract boolean isTracked();

    /**
     * restart() returns this result when the tracking level is EXTENDED_TRACKED.
     */
    public abstract boolean isExtendedTracked();

    /**
     * onTrackingLost calls this through matrixSensor.setState, asking only for the GRAVITY type.
     */
    public abstract SensorTracker getSensorValue(SensorListener sensorListener, SensorListener.SensorType... sensorTypes);

    public abstract void onSample(CameraCalibration cameraCalibration);

    /**
     * Must fill the frame clear() just created: marker count, statuses and, for a single marker,
     * element 0 of each translation, rotation, second-rotation and position array.
     */
    public abstract void onTrackerLoaded(SensorFrame frame);

    public abstract void setStability(SensorEvent se);

    public abstract void onState(SensorState ss);

    /**
     * While this returns false, clear() returns at once and changes nothing.
     */
    public abstract boolean isRecording();

    /**
     * Called once on each move from searching to initializing; its result is ignored.
     */
    public abstract boolean startInitialization();

    /**
     * Called on the first processed frame, on every frame with an UNTRACKED status, and from
     * restart() for other levels; its result is ignored.
     */
    public abstract boolean startSearch();

    // public api methods ------------------------------------------------------------------------------------------

    /**
     * @param targetsFile name of the target xml.
     */
    public BaseTracker(final String targetsFile) {
        this.targetsFile = targetsFile;
        // A final flag that is true after any construction.
        active = true;
        trackingState = new TrackingState();
        observables = new TrackingObservablesImpl(trackingState);
        try {
            // Only the first argument differs between the three filters (1, 40 and 3); the other
            // two are shared.
            angleFilter = new OneEuroFilter(1d, 0.009999999776482582d, 0.009999999776482582d);
            stabilityFilter = new OneEuroFilter(40d, 0.009999999776482582d, 0.009999999776482582d);
            distanceFilter = new OneEuroFilter(3d, 0.009999999776482582d, 0.009999999776482582d);
        } catch (final Exception ex) {
            // A failed construction is only printed, and the constructor still completes. Filters
            // not yet assigned stay null, and clear()'s try blocks then print the resulting
            // exception.
            ex.printStackTrace();
        }
    }

    @Override
    public final TrackingObservables getObservables() {
        return observables;
    }

    @Override
    public final TrackingCallbacks getCallbacks() {
        return this;
    }

    @Override
    public final TrackingStatus getStatus() {
        return this;
    }

    @Override
    public final TrackingSettings getSettings() {
        return this;
    }

    @Override
    public void onTrackingReset() {
        // Resets only the pose filters; the angle, stability and distance filters keep their
        // history.
        sensorFilters.initializeFilters();
    }

    @Override
    public void onTrackingLost() {
        // Lets clear() process frames again.
        paused = false;
        // Hands matrixSensor a callback that casts its argument to SensorListener and asks the
        // subclass for a gravity-only SensorTracker.
        matrixSensor.setState(sensor -> getSensorValue((SensorListener) sensor, SensorListener.SensorType.GRAVITY));
    }

    @Override
    public void onDistanceChanged() {
    }

    @Override
    public void onTrackingStarted() {
        // Stops frame processing and disables the listener, which must be non-null here, then
        // clears the sensor state.
        paused = true;
        listener.setEnabled(false);
        matrixSensor.clearState();
    }

    @Override
    public void onStabilityChanged() {
        paused = true;
        listener.setEnabled(false);
    }

    @Override
    public final int getStatusCode() {
        // The same mode is reported whatever the tracking state is.
        return TrackingStatus.Modes.MODE_PRIMARY;
    }

    @Override
    public final void clear() {
        // Not recording or paused means nothing is updated this call, not even the clock.
        if (!isRecording() || paused) {
            return;
        }
        final SensorFrame frame = new SensorFrame();
        onTrackerLoaded(frame);
        // A startTime of zero marks the first processed frame. It starts the clock and begins
        // searching once.
        if (startTime <= 0) {
            startTime = new Date().getTime();
            startSearch();
        }
        // Example: a frame 2500 ms after startTime gets 2.5 seconds. The filters below use this
        // value as their time.
        frame.elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000f;
        try {
            // Orientation angle between gravity and the Z axis, in degrees
            double elapsedSeconds = frame.elapsedSeconds;
            // Gravity is normalized and dotted with +Z, and the arc cosine in radians is scaled to
            // degrees. Example: gravity (0, 0, 9.8) gives 0 degrees, and (9.8, 0, 0) gives 90
            // degrees.
            double angleX = Math.acos(new Vector3((float) matrixSensor.gravity.get(0), (float) matrixSensor.gravity.get(1),
                    (float) matrixSensor.gravity.get(2)).nor().dot(Vector3.Z.cpy())) * 57.2957763671875;
            trackingState.angle = (float) stabilityFilter.filter(angleX, elapsedSeconds);
            // Publishes on distanceObservable only after the smoothed angle moves more than 0.5
            // from the last published value. Example: last 45.0, new 45.3, nothing is sent; new
            // 45.6 is published.
            if (Math.abs(trackingState.angle - trackingState.lastDistance) > 0.5f) {
                trackingState.lastDistance = trackingState.angle;
                trackingState.distanceObservable.setValue(trackingState.angle);
            }
            // Check orientation
            switch (trackingState.arPhase) {
                case AR_FOLLOWING:
                case AR_INITIALIZING:
                    // Uses the unfiltered angle, so orientation is enough only from 50 to 130
                    // degrees. Example: 45 gives a gap of 45 (not enough), and 60 gives 30
                    // (enough).
                    if (Math.abs(90d - angleX) > 40d) {
                        trackingState.setOrientationLevel(OrientationState.ORIENTATION_NOT_ENOUGH);
                    } else {
                        trackingState.setOrientationLevel(OrientationState.ORIENTATION_ENOUGH);
                    }
                    break;
                case AR_SEARCHING:
                    // Searching never counts as enough orientation.
                    trackingState.setOrientationLevel(OrientationState.ORIENTATION_NOT_ENOUGH);
                    break;
            }
        } catch (final Exception ex) {
            // The exception is printed, and the frame still goes on to the marker status and state
            // steps.
            ex.printStackTrace();
        }
        if (listener != null) {
            final int markerCount = frame.markerCount;
            final int[] markerStatuses = frame.markerStatuses;
            // TrackingMode notifies its observers only when the mapped status changes.
            TrackingMode mode = this.observables.modeHolder;
            switch (markerCount) {
                case 0:
                    // No markers maps to status int 0; otherwise only the first marker's status
                    // decides the level.
                    mode.setStatusFromInt(0);
                    break;
                default:
                    mode.setStatusFromInt(markerStatuses[0]);
            }
        }
        // Pose work runs only for exactly one marker. With zero or several markers, stability and
        // distance keep their previous levels and the listener receives no pose.
        if (listener != null && frame.markerCount == 1) {
            try {
                // Indices 0 to 2 are translation, 3 to 5 rotation and 6 to 8 second rotation, each
                // filtered against the frame's elapsed time.
                final float[] poseValues = {
                        (float) sensorFilters.translationFilterX.filter(frame.translationX[0], frame.elapsedSeconds),
                        (float) sensorFilters.translationFilterY.filter(frame.translationY[0], frame.elapsedSeconds),
                        (float) sensorFilters.translationFilterZ.filter(frame.translationZ[0], frame.elapsedSeconds),
                        (float) sensorFilters.rotationFilterX.filter(frame.rotationX[0], frame.elapsedSeconds),
                        (float) sensorFilters.rotationFilterY.filter(frame.rotationY[0], frame.elapsedSeconds),
                        (float) sensorFilters.rotationFilterZ.filter(frame.rotationZ[0], frame.elapsedSeconds),
                        (float) sensorFilters.secondRotationFilterX.filter(frame.secondRotationX[0], frame.elapsedSeconds),
                        (float) sensorFilters.secondRotationFilterY.filter(frame.secondRotationY[0], frame.elapsedSeconds),
                        (float) sensorFilters.secondRotationFilterZ.filter(frame.secondRotationZ[0], frame.elapsedSeconds),
                };
                SimpleMatrix qfinal = new SimpleMatrix(3, 3);
                SimpleMatrix qx = new SimpleMatrix(3, 1);
                SimpleMatrix qy = new SimpleMatrix(3, 1);
                qx.set(0, poseValues[3]);
                qx.set(1, poseValues[4]);
                qx.set(2, poseValues[5]);
                qy.set(0, poseValues[6]);
                qy.set(1, poseValues[7]);
                qy.set(2, poseValues[8]);
                // Both axes are normalized. A zero vector divides by zero and leaves non-finite
                // entries.
                qx = qx.divide(magnitude(qx));
                qy = qy.divide(magnitude(qy));
                SimpleMatrix qz = new SimpleMatrix(3, 1);
                // qz is the cross product qy × qx, computed component by component.
                qz.set(0, qy.get(1) * qx.get(2) - qy.get(2) * qx.get(1));
                qz.set(1, qy.get(2) * qx.get(0) - qy.get(0) * qx.get(2));
                qz.set(2, qy.get(0) * qx.get(1) - qy.get(1) * qx.get(0));
                // Parallel or zero axes give a zero cross product, which is kept as zero instead
                // of being divided by its zero length.
                if (qz.normF() == 0d) {
                    qz.zero();
                } else {
                    qz = qz.divide(magnitude(qz));
                }
                // Rows qz, qx and -qy form the matrix, so multiplying a vector by it gives that
                // vector's components along each of these axes.
                qfinal.setRow(0, 0, qz.get(0), qz.get(1), qz.get(2));
                qfinal.setRow(1, 0, qx.get(0), qx.get(1), qx.get(2));
                qfinal.setRow(2, 0, -qy.get(0), -qy.get(1), -qy.get(2));
                final SimpleMatrix gravityRotated = new SimpleMatrix(3, 1);
                gravityRotated.zero();
                // Raw, unnormalized gravity in the marker axes; its three components become the
                // last three values passed to setPose.
                SimpleMatrix qresult = qfinal.mult(this.matrixSensor.gravity);
                double elapsedSeconds = frame.elapsedSeconds;
                SimpleMatrix vec = this.matrixSensor.gravity;
                SimpleMatrix down = new SimpleMatrix(3, 1);
                down.print();
                // down is the unit vector (0, 0, -1).
                down.set(2, -1.0d);
                // Gravity is normalized, rotated and normalized again, so the dot product with
                // down is the cosine of the angle between them. Example: (0, 0, -1) gives 0
                // degrees, and (1, 0, 0) gives 90 degrees.
                SimpleMatrix rotated = qfinal.mult(vec.divide(magnitude(vec)));
                SimpleMatrix rotatedUnit = rotated.divide(magnitude(rotated));
                double dot = 0d;
                // If either vector is not three elements, dot stays 0 and the angle comes out as
                // 90 degrees.
                if (rotatedUnit.numRows() * rotatedUnit.numCols() == 3 && down.numRows() * down.numCols() == 3) {
                    dot = rotatedUnit.get(0) * down.get(0) + rotatedUnit.get(1) * down.get(1) + rotatedUnit.get(2) * down.get(2);
                }
                double angle = Math.acos(dot);
                angle = Math.toDegrees(angle);
                float result = (float) angleFilter.filter(angle, elapsedSeconds);
                // The smoothed angle is stored in distance and published on heightObservable on
                // any change, with no threshold.
                if (trackingState.distance != result) {
                    trackingState.distance = result;
                    trackingState.heightObservable.setValue(trackingState.distance);
                }
                // The unfiltered angle decides stability, with a tighter limit while following.
                // Example: 27 degrees is unstable while following but stable while initializing or
                // searching.
                switch (trackingState.arPhase) {
                    case AR_FOLLOWING:
                        if (angle > 25d) {
                            trackingState.setStabilityLevel(StabilityState.STABILITY_UNSTABLE);
                        } else {
                            trackingState.setStabilityLevel(StabilityState.STABILITY_STABLE);
                        }
                        break;
                    case AR_INITIALIZING:
                    case AR_SEARCHING:
                        if (angle > 30d) {
                            trackingState.setStabilityLevel(StabilityState.STABILITY_UNSTABLE);
                        } else {
                            trackingState.setStabilityLevel(StabilityState.STABILITY_STABLE);
                        }
                        break;
                }
                switch (trackingState.arPhase) {
                    case AR_FOLLOWING:
                    case AR_INITIALIZING:
                        // The unfiltered translation length decides the level, and the filtered
                        // length goes to setAngle, which publishes only after an 8-unit change.
                        // Example: (900, 1200, 0) has length 1500, which counts as enough.
                        final float len = new Vector3(poseValues[0], poseValues[1], poseValues[2]).len();
                        trackingState.setAngle((float) distanceFilter.filter(len, elapsedSeconds));
                        if (len < 1500d) {
                            trackingState.setDistanceLevel(DistanceState.DISTANCE_NOT_ENOUGH);
                            break;
                        }
                        trackingState.setDistanceLevel(DistanceState.DISTANCE_ENOUGH);
                        break;
                    case AR_SEARCHING:
                        // Searching always reports distance as not enough and resets the published
                        // value toward 0.
                        trackingState.setDistanceLevel(DistanceState.DISTANCE_NOT_ENOUGH);
                        trackingState.setAngle(0f);
                        break;
                }
                listener.setPose(poseValues[0], poseValues[1], poseValues[2], poseValues[3], poseValues[4], poseValues[5],
                        poseValues[6], poseValues[7], poseValues[8], (float) qresult.get(0), (float) qresult.get(1),
                        (float) qresult.get(2));
                // epsilonEquals compares each component within 0.01. A copy is stored so the saved
                // position is not shared with the frame's vector.
                final boolean moved = !frame.markerPositions[0].epsilonEquals(this.lastPosition, 0.01f);
                if (moved) {
                    this.lastPosition = frame.markerPositions[0].cpy();
                    listener.setPosition(this.lastPosition);
                }
            } catch (final Exception ex) {
                // The exception is printed, and the phase update below still runs with whatever
                // levels were set before it.
                ex.printStackTrace();
            }
        }

        // Update tracking state
        switch (observables.modeHolder.status) {
            // The tracked statuses drive phase changes from the levels computed this frame, or
            // from earlier frames when there was not exactly one marker.
            case TRACKED:
            case EXTENDED_TRACKED:
                switch (trackingState.arPhase) {
                    case AR_SEARCHING:
                        // Leaving searching needs only a stable reading; startInitialization runs
                        // once on that change.
                        if (trackingState.stabilityLevel == StabilityState.STABILITY_STABLE) {
                            trackingState.setArPhase(ArState.AR_INITIALIZING);
                            startInitialization();
                        }
                        break;
                    case AR_INITIALIZING:
                        // restart also sets searching, so the following-check below fails because
                        // stability is unstable.
                        if (trackingState.stabilityLevel == StabilityState.STABILITY_UNSTABLE) {
                            trackingState.setArPhase(ArState.AR_SEARCHING);
                            restart();
                        }
                        // Following needs distance, stability and orientation all good in the same
                        // frame.
                        if (trackingState.distanceLevel == DistanceState.DISTANCE_ENOUGH && trackingState.stabilityLevel == StabilityState.STABILITY_STABLE && trackingState.orientationLevel == OrientationState.ORIENTATION_ENOUGH) {
                            trackingState.setArPhase(ArState.AR_FOLLOWING);
                        }
                        break;
                    case AR_FOLLOWING:
                        if (trackingState.stabilityLevel == StabilityState.STABILITY_UNSTABLE) {
                            trackingState.setArPhase(ArState.AR_SEARCHING);
                            restart(); // back to searching
                        }
                        break;
                }
                break;
            case UNTRACKED:
                // While untracked, the phase is forced to searching and startSearch is called
                // again on every frame.
                trackingState.setArPhase(ArState.AR_SEARCHING);
                startSearch();
                break;
        }
    }

    // Marker tracking values ------------------------------------------------------------------------------------

    @Override
    public final float getTranslationScore() {
        return this.translationScore;
    }

    @Override
    public final float getRotationScore() {
        return this.rotationScore;
    }

    @Override
    public final int getFrameCount() {
        return targetIds[0];
    }

    @Override
    public final int getLostFrameCount() {
        return targetIds[1];
    }

    @Override
    public final float getConfidence() {
        return this.confidence;
    }

    @Override
    public final void setRenderer(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns to the searching phase. The result comes from the check matching the current tracking level.
     */
    @Override
    public final boolean restart() {
        // Levels other than TRACKED and EXTENDED_TRACKED start a search and return true. Every
        // path then sets the phase to searching, which notifies only if it was not already
        // searching.
        final TrackingLevel level = observables.modeHolder.status;
        boolean result = true;
        switch (level) {
            case TRACKED:
                result = isTracked();
                break;
            case EXTENDED_TRACKED:
                result = isExtendedTracked();
                break;
            default:
                startSearch();
                break;
        }
        trackingState.setArPhase(ArState.AR_SEARCHING);
        return result;
    }

    @Override
    public final String getLabel() {
        // The label comes from SyncActivity and not from this tracker's state.
        return SyncActivity.getLabel();
    }

    // Filter settings --------------------------------------------------------------------------------------------

    @Override
    public final void setParameter(String label, double value) {
        // The settings names map onto the filter set: setParameter sets the minimum cutoff,
        // setLimit the beta, setOffset the derivative cutoff and setLevel the mode.
        sensorFilters.setMinCutoff(label, value);
    }

    @Override
    public final void setLimit(String label, double value) {
        sensorFilters.setBeta(label, value);
    }

    @Override
    public final void setOffset(String label, double value) {
        sensorFilters.setDerivativeCutoff(label, value);
    }

    @Override
    public final void setLevel(final int level) {
        sensorFilters.setMode(level);
    }

    // Private methods --------------------------------------------------------------------------------------------

    private static double magnitude(final SimpleMatrix vec) {
        // Euclidean length over all elements. Example: (3, 4, 0) gives 5, and a zero vector gives
        // 0.
        double result = 0d;
        for (int i = 0; i < vec.getNumElements(); i++) {
            result += Math.pow(vec.get(i), 2);
        }
        return Math.sqrt(result);
    }

}
