/*
 * Tests cancellation and release of the white page controller's detection library through the
 * detector's inspectable fields. release runs after every test, so the singleton detector does not
 * carry over from one test to the next.
 */
package com.talrerel.osmose.core.capture.correction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrerel.detection.BlanksheetDetector;
import com.talrerel.sheet.detect.PaperDetector;

import org.junit.After;
import org.junit.Test;

public class WhitePageControllerTest {

    private final WhitePageController controller = new WhitePageController();

    @After
    public void release() {
        controller.release();
    }

    @Test
    public void clearCancelsTheDetectionAndItsRunningCornerStrategy() {
        // clear needs a library, and only strategy 1 is marked as running, so only that strategy
        // should be cancelled.
        controller.library = BlanksheetDetector.getInstance();
        final PaperDetector detector = controller.library.detector;
        detector.currentStrategy = 1;

        controller.clear();

        assertTrue(detector.cancelled);
        assertTrue(detector.strategies[1].cancelled);
        assertFalse(detector.strategies[0].cancelled);
    }

    @Test
    public void releaseDisposesTheDetectorSoTheNextStartBuildsANewOne() {
        final BlanksheetDetector detector = BlanksheetDetector.getInstance();
        controller.library = detector;
        // One cached entry, so release can be seen emptying the cache.
        detector.cache.entries.put("seg1", new java.util.ArrayList<Object>());

        controller.release();

        assertNull(controller.library);
        assertNull(BlanksheetDetector.instance);
        // Release clears the cache, the pose, the page size and the detected points.
        assertTrue(detector.cache.entries.isEmpty());
        assertNull(detector.poseEstimator.pose);
        assertNull(detector.pageSize);
        assertFalse(controller.points.isPresent());
        // getInstance after release builds a new detector instead of returning the disposed one.
        assertNotSame(detector, BlanksheetDetector.getInstance());
    }

    @Test(expected = IllegalStateException.class)
    public void clearWithoutAStartedLibraryThrows() {
        // No library was assigned, so clear throws.
        controller.clear();
    }
}
