/*
 * Runs white page detection end to end on a synthetic photo. detect opens a ProjectPresenter with
 * fixture answers, switches it to the white page editor, installs a command factory and starts the
 * controller. It then feeds in camera data, gravity and the photo before a tap asks for corners.
 * The tests check the corners against the drawn sheet, the gravity and camera parameters, the
 * stored capture after a save, the report when the pose estimation refuses the corners, and the
 * sensor calls tied to resume and suspend. close shares presenter with every test: it clears the
 * command factory, cancels the camera scheduler timer and releases the controller.
 */
package com.talrerel.osmose.core.capture.correction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.talrerel.detection.BlanksheetDetectorTest.SHEET;
import static com.talrerel.detection.BlanksheetDetectorTest.SIZE;
import static com.talrerel.detection.BlanksheetDetectorTest.photo;

import com.badlogic.gdx.math.Vector2;
import com.google.common.base.Optional;
import com.talrerel.geometry.Point3;
import com.talrerel.image.BandedImage;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.chooser.config.ProjectPresenterActionsTest;
import com.talrerel.osmose.core.geometry.FloatVector2;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.IntVector2;
import com.talrerel.osmose.core.listener.ActionListener.UiAction;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandQueue;

import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.report.AppFixtures;
import com.talrerel.osmose.tracking2.SensorTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WhitePageDetectionTest {

    /**
     * Every test sets this through openPresenter, and close reads it afterwards.
     */
    private ProjectPresenter presenter;

    @After
    public void close() {
        // CommandFactory.instance is static, so clearing it keeps one test's queue out of the
        // next.
        CommandFactory.instance = null;
        // The timer may be null, so it is cancelled only when present.
        if (presenter.cameraState.scheduler.timer != null) {
            presenter.cameraState.scheduler.timer.cancel();
        }
        presenter.captureHandlers.whitePage.release();
    }

    @Test
    public void theSheetTappedOnThePhotoIsFoundWithTheGravity() {
        final WhitePageController controller = detect(false);
        assertTrue(controller.points.isPresent());
        // For each drawn sheet corner, the nearest detected corner must lie within 5 units; the
        // order of the detected corners is not assumed.
        for (final float[] drawn : SHEET) {
            float best = Float.MAX_VALUE;
            for (final Point3 corner : controller.points.get().first) {
                best = Math.min(best, corner.distanceTo(new Point3(drawn[0], drawn[1])));
            }
            assertTrue("no corner near " + drawn[0] + "," + drawn[1], best < 5f);
        }
        // The device gravity is flipped to camera axes and normalized.
        final Point3 gravity = controller.library.poseEstimator.gravity;
        // Gravity (0, 9.81, 0) comes out as (0, -1, 0): the sign of y flips and the length is
        // scaled to 1.
        assertEquals(0f, gravity.x, 1e-5f);
        assertEquals(-1f, gravity.y, 1e-5f);
        assertEquals(0f, gravity.z, 1e-5f);
        // Focal length 4 and sensor height 4.8 are kept as given; the field of view below matches
        // 2·atan(4.8 / (2·4)) = 2·atan(0.6), about 61.93 degrees.
        assertEquals(4f, controller.library.poseEstimator.cameraParameters.focalLength.x, 0f);
        assertEquals(4.8f, controller.library.poseEstimator.cameraParameters.sensorSize.y, 0f);
        // Vertical field of view from the sensor and focal length.
        assertEquals(61.93f, controller.computeFov(), 0.01f);
    }

    @Test
    public void theValidatedPageIsStoredWithTheCameraPose() throws Exception {
        final WhitePageController controller = detect(true);
        // The draft points at a real file in the app's files directory, written with three bytes.
        final File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        controller.draft.setPhoto(photo.getAbsolutePath());

        controller.saveCapture();

        assertTrue(controller.library.poseComputed);
        assertFalse(controller.points.isPresent());
        // No onReport call was recorded, so the save raised no error.
        assertFalse(AppFixtures.calls.containsKey("onReport"));
        List<Project> stored = Collections.emptyList();
        // Storing happens on another thread, so the store is polled every 25 ms, up to 200 times
        // (about 5 seconds), until the project appears.
        for (int i = 0; i < 200 && stored.isEmpty(); i++) {
            Thread.sleep(25);
            stored = DataLayerFactory.projects().searchProjects(Optional.absent()).toList().blockingGet();
        }
        // The project store saved the capture through the capture manager and read it back.
        assertEquals(1, stored.size());
        // The single stored project's environment holds the white page capture saved with it.
        final WhitePageCapture capture = stored.get(0).environment().whitePageCaptures().capture().get();
        assertTrue(capture.getOriginalPhoto().isPresent());
        // The stored field of view is the 61.93 degrees computed from the camera information.
        assertEquals(61.93f, capture.getFov(), 0.01f);
        // The camera stands in front of the page, some distance away.
        assertTrue(capture.getCameraPosition().toString(), capture.getCameraPosition().z != 0f);
    }

    @Test
    public void aSaveThatFailsIsReported() throws Exception {
        final WhitePageController controller = detect(false);
        // Three corners: the pose estimation refuses them.
        final Point3[] corners = Arrays.copyOf(controller.points.get().first, 3);
        // The second element of the pair is kept, and only the corners are cut to the first three.
        controller.points = Optional.of(new Pair<>(corners, controller.points.get().second));

        // Validation goes through the UI action instead of saveCapture, so the report has to come
        // from that path.
        controller.handleEvent(UiAction.WHITEPAGE_VALIDATE);

        // The report arrives asynchronously, and this loop polls for up to about 5 seconds.
        for (int i = 0; i < 200 && !AppFixtures.calls.containsKey("onReport"); i++) {
            Thread.sleep(25);
        }
        assertTrue(AppFixtures.calls.containsKey("onReport"));
    }

    @Test
    public void theCameraSensorsStopWhileTheScreenIsStoppedAndRunAgainWhenItStarts() {
        final List<String> sensors = new ArrayList<>();
        final Map<String, Object> answers = new HashMap<>();
        // resolveAccessories answers with a SensorTracker proxy that records the name of each
        // method called on it and returns null.
        answers.put("resolveAccessories", Proxy.newProxyInstance(SensorTracker.class.getClassLoader(),
                new Class<?>[] {SensorTracker.class}, (proxy, method, args) -> {
                    sensors.add(method.getName());
                    return null;
                }));
        presenter = ProjectPresenterActionsTest.openPresenter(answers);
        presenter.setMode(Mode3d.WHITEPAGE_CAMERA);

        presenter.captureHandlers.whitePage.resume();
        // resume calls start on the tracker once, and suspend then adds stop.
        assertEquals(Collections.singletonList("start"), sensors);
        presenter.captureHandlers.whitePage.suspend();
        assertEquals(Arrays.asList("start", "stop"), sensors);
    }

    private WhitePageController detect(final boolean projects) {
        final Map<String, Object> answers = new HashMap<>();
        // An A4 sheet, as the settings give it: its height first, as the corners of the detector go
        answers.put("getPageSize", new Vector2(29.7f, 21f));
        // projects is passed through to openPresenter; only the save test asks for true.
        presenter = ProjectPresenterActionsTest.openPresenter(answers, projects);
        presenter.setMode(Mode3d.WHITEPAGE_EDITOR);
        // The engine's command link, which receives the detected page label.
        CommandFactory.instance = new CommandFactory(new CommandQueue());

        final WhitePageController controller = presenter.captureHandlers.whitePage;
        controller.start();
        // The photo taken with its camera information and the gravity read when it was taken.
        controller.draft.setCameraInfo(new IntVector2(SIZE, SIZE), new FloatVector2(4f, 4f), new FloatVector2(4.8f, 4.8f));
        // Gravity of 9.81 straight along +y, with no second vector.
        controller.draft.setSensorInfo(Optional.of(new FloatVector3(0f, 9.81f, 0f)), Optional.<FloatVector3>absent());
        final BandedImage image = photo();
        // The photo goes to the library, and its bands go to the detector.
        controller.library.blankImage = image;
        controller.library.detector.bands = image.bands;
        // The pose estimator's image size is set to match the photo.
        controller.library.poseEstimator.cameraParameters.imageSize.setXY(SIZE, SIZE);

        // The tap at (198, 200) in image rows, given from the bottom as the engine does.
        controller.detectPoints(new Vector2(198, SIZE - 1 - 200));
        return controller;
    }
}
