/*
 * Drives BaseTracker through its AR phases without a camera. FrameTracker feeds one prepared
 * marker frame per onTrackerLoaded call, plus a sensor tracker that reports gravity along y when
 * started; RecordingListener counts poses and records enable calls and the marker position. The
 * tests advance the tracker one frame at a time with getStatus().clear() and collect every phase
 * published by the ArState observable. The first test walks searching, initializing, following,
 * then back to searching for a tilted marker, and checks searching again with no marker and what
 * pausing does. The second test shows a marker 500 away never reaching following.
 */
package com.talrerel.osmose.tracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.tracking.Listener;
import com.talrerel.osmose.tracking.TrackingObservables.ArState;
import com.talrerel.osmose.tracking.core.sensor.SensorEvent;
import com.talrerel.osmose.tracking.sensor.CameraCalibration;
import com.talrerel.osmose.tracking.sensor.SensorFrame;
import com.talrerel.osmose.tracking.sensor.SensorState;

import org.ejml.simple.SimpleMatrix;
import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class BaseTrackerTest {

    /** A marker tracker whose camera frames are given by the test; gravity points along y. */
    private static final class FrameTracker extends BaseTracker {
        /**
         * Frames are consumed in insertion order; once the queue is empty, each frame reports zero
         * markers.
         */
        final Deque<float[]> frames = new ArrayDeque<>();
        /**
         * Counts calls to startSearch.
         */
        int searches;
        /**
         * Counts calls to startInitialization.
         */
        int initializations;

        FrameTracker() {
            super("markers.xml");
        }

        /** One marker: status, translation, rotation axis, second rotation axis. */
        void marker(int status, float tz, float sx, float sy, float sz) {
            // Array layout: index 0 is the status, 1 to 3 the translation (x and y always 0), 4 to
            // 6 a rotation fixed at (1, 0, 0), and 7 to 9 the second rotation.
            frames.add(new float[] {status, 0f, 0f, tz, 1f, 0f, 0f, sx, sy, sz});
        }

        @Override
        public void onTrackerLoaded(SensorFrame frame) {
            // poll returns null on an empty queue, which yields a frame with no markers.
            final float[] m = frames.poll();
            if (m == null) {
                frame.setMarkerCount(0);
                return;
            }
            frame.setMarkerCount(1);
            frame.markerStatuses[0] = (int) m[0];
            frame.translationX[0] = m[1];
            frame.translationY[0] = m[2];
            frame.translationZ[0] = m[3];
            frame.rotationX[0] = m[4];
            frame.rotationY[0] = m[5];
            frame.rotationZ[0] = m[6];
            frame.secondRotationX[0] = m[7];
            frame.secondRotationY[0] = m[8];
            frame.secondRotationZ[0] = m[9];
            // Every marker is reported at (10, 20), the position the listener is expected to
            // receive.
            frame.markerPositions[0] = new Vector2(10f, 20f);
        }

        @Override
        public SensorTracker getSensorValue(final SensorListener sensorListener, final SensorListener.SensorType... sensorTypes) {
            return new SensorTracker() {
                @Override
                public void start() {
                    // Starting delivers one gravity reading (0, 9.81, 0) at once, so the tracker
                    // has gravity along y before any frame arrives.
                    sensorListener.onSensorChanged(SensorListener.SensorType.GRAVITY, 0f, 9.81f, 0f);
                }

                @Override
                public void stop() {
                }

                @Override
                public SimpleMatrix computeRotation(float x, float y, float z) {
                    // Identity rotation: the reading comes back as a 3×1 column.
                    return new SimpleMatrix(3, 1, true, x, y, z);
                }

                @Override
                public Set<SensorListener.SensorType> getSensorTypes() {
                    return EnumSet.of(SensorListener.SensorType.GRAVITY);
                }
            };
        }

        /**
         * The stubs always report tracked and recording; initialization and search are only
         * counted.
         */
        @Override public boolean isTracked() { return true; }
        @Override public boolean isExtendedTracked() { return true; }
        @Override public void onSample(CameraCalibration cameraCalibration) { }
        @Override public void setStability(SensorEvent se) { }
        @Override public void onState(SensorState ss) { }
        @Override public boolean isRecording() { return true; }
        @Override public boolean startInitialization() { initializations++; return true; }
        @Override public boolean startSearch() { searches++; return true; }
        @Override public void setIterations(int iterations) { }
        @Override public void setActivity(android.app.Activity activity) { }
    }

    private static final class RecordingListener implements Listener {
        final List<Boolean> enabled = new ArrayList<>();
        int poses;
        Vector2 position;

        /**
         * Records each setEnabled value in call order.
         */
        @Override public void setEnabled(boolean value) { enabled.add(value); }
        @Override public void setPose(float a, float b, float c, float d, float e, float f, float g, float h, float i,
                                      float j, float k, float l) { poses++; }
        @Override public void setPosition(Vector2 value) { position = value; }
    }

    @Test
    public void markerFramesMoveTheTrackerThroughItsPhases() {
        final FrameTracker tracker = new FrameTracker();
        final RecordingListener listener = new RecordingListener();
        final List<ArState> phases = new ArrayList<>();
        tracker.getSettings().setRenderer(listener);
        tracker.getObservables().getArState().addListener(phases::add);
        // Reset and then lost puts the tracker in searching, the first recorded phase.
        tracker.getCallbacks().onTrackingReset();
        tracker.getCallbacks().onTrackingLost();

        // Tracked and upright (second axis along gravity), 2 m away.
        tracker.marker(3, 2000f, 0f, 1f, 0f);
        // The first upright frame at 2000 starts initialization.
        tracker.getStatus().clear();
        assertEquals(ArState.AR_INITIALIZING, phases.get(phases.size() - 1));
        tracker.marker(3, 2000f, 0f, 1f, 0f);
        tracker.getStatus().clear();
        // The second identical frame reaches following. Both frames produced a pose, and the
        // listener received the marker position.
        assertEquals(ArState.AR_FOLLOWING, phases.get(phases.size() - 1));
        assertEquals(2, listener.poses);
        assertEquals(new Vector2(10f, 20f), listener.position);

        // Tilted marker: once the filtered pose follows, unstable, back to searching.
        for (int i = 0; i < 30; i++) {
            // The second rotation axis now points along z, across gravity. Thirty frames are
            // enough, as the assertions show, for the filtered pose to reach it.
            tracker.marker(3, 2000f, 0f, 0f, 1f);
            tracker.getStatus().clear();
        }
        // The full history passes through each phase once, and initialization was started only
        // once.
        assertEquals(List.of(ArState.AR_SEARCHING, ArState.AR_INITIALIZING, ArState.AR_FOLLOWING, ArState.AR_SEARCHING), phases);
        assertEquals(1, tracker.initializations);

        // No marker: searching again.
        final int searches = tracker.searches;
        // With the queue empty, the frame has no markers and the tracker calls startSearch again.
        tracker.getStatus().clear();
        assertTrue(tracker.searches > searches);

        // Pausing turns AR drawing off and stops the frames.
        tracker.getCallbacks().onTrackingStarted();
        // The listener got a single setEnabled(false), and the frame queued after pausing stays
        // unread.
        assertEquals(List.of(false), listener.enabled);
        tracker.marker(3, 2000f, 0f, 1f, 0f);
        tracker.getStatus().clear();
        assertFalse(tracker.frames.isEmpty());
    }

    @Test
    public void closeMarkerNeverReachesFollowing() {
        final FrameTracker tracker = new FrameTracker();
        final List<ArState> phases = new ArrayList<>();
        tracker.getSettings().setRenderer(new RecordingListener());
        tracker.getObservables().getArState().addListener(phases::add);
        tracker.getCallbacks().onTrackingReset();
        tracker.getCallbacks().onTrackingLost();
        for (int i = 0; i < 5; i++) {
            // Translation z is 500 instead of 2000. Five such frames leave the tracker in
            // initializing.
            tracker.marker(3, 500f, 0f, 1f, 0f);
            tracker.getStatus().clear();
        }
        assertEquals(List.of(ArState.AR_SEARCHING, ArState.AR_INITIALIZING), phases);
    }
}
