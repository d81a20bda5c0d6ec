/*
 * Runs a presenter opened through ProjectPresenterActionsTest beside a headless engine under
 * Robolectric. The store is seeded with project 1 and a user capture that carries a 200x100 photo,
 * a camera pose and three line points. Both editors are then driven with presenter actions. For
 * each editor the engine is switched to the matching render mode, waiting for the switch callback,
 * and the presenter is enabled. Validation is awaited by stepping frames until the presenter's
 * mode is back at FREEZE, because the results arrive on other threads. Finally the capture is
 * loaded into a new Project, so the assertions check what storage holds rather than the objects
 * the test built.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.Vector2;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.capture.async.CaptureManager;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.chooser.config.ProjectPresenterActionsTest;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A user capture stored with its project, corrected in the running engine's mask editor and line
 * editor: the presenter stores both results through the capture manager, and they are read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureCorrectionJobTest {

    private HeadlessEngine engine;
    private ProjectPresenter presenter;

    @After
    public void stop() throws Exception {
        // The presenter's scheduler timer is cancelled only when one was started, so that its
        // scheduled work does not keep running after the test.
        if (presenter != null && presenter.cameraState.scheduler.timer != null) {
            presenter.cameraState.scheduler.timer.cancel();
        }
        if (engine != null) {
            engine.stop();
            // the engine's factory outlives it; later tests in this sandbox run without an engine
            CommandFactory.instance = null;
        }
    }

    /**
     * Switches the engine's render mode and blocks until the success callback fires. The error
     * callback throws, and the three frames let the render loop apply the switch. If the callback
     * does not come within 5 s, the assertion fails.
     */
    private void renderMode(final RenderMode mode) throws Exception {
        final CountDownLatch switched = new CountDownLatch(1);
        EngineCommands.setRenderMode(switched::countDown, e -> { throw new AssertionError(e); }, mode, () -> { });
        engine.frames(3);
        assertTrue(switched.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void maskAndLinesAreStoredWithTheCaptureAndReadBack() throws Exception {
        final File dir = RuntimeEnvironment.getApplication().getFilesDir();
        final File maskFile = new File(dir, "mask.png");
        // The mask file exists but is empty; its path is what the read-back capture's mask image
        // must equal.
        maskFile.createNewFile();
        // Names paired with the values handed to openPresenter. "saveImage" points at the mask
        // file above, so the stored image path can be predicted.
        final Map<String, Object> answers = new HashMap<>();
        answers.put("saveImage", maskFile);
        answers.put("getNumericSetting", java.math.BigDecimal.ONE);
        answers.put("getScreenOrigin", new Vector2());
        presenter = ProjectPresenterActionsTest.openPresenter(answers, true);
        // The engine is built after the presenter, with flag 1, and starts in viewer mode.
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1);
        final TypedValues row = new TypedValues();
        row.putLong("_id", 1L);
        row.putString("name", "Flat");
        row.putString("updated_at", "2024-01-01 10:00:00");
        // Project id 1 is the id the captures are saved under and the id given to the presenter's
        // project below, which ties all three together.
        StorageProvider.instance.databaseManager.database.insert("project", row);

        // the capture taken, stored with its project
        final File photo = new File(dir, "user.jpg");
        // A 200x100 image written as PNG data under a .jpg name; it is the photo the mask editor
        // opens.
        PixmapIO.writePNG(new FileHandle(photo), new Pixmap(200, 100, Pixmap.Format.RGBA8888));
        final UserCapture capture = new UserCapture(-1L, Optional.of(new Date(0L)));
        capture.setOriginalPhoto(Optional.of(photo.getAbsolutePath()));
        capture.setFov(45f);
        capture.setCameraPosition(new FloatVector3(1f, 2f, 3f));
        capture.setCameraDirection(new FloatVector3(0f, 0f, -1f));
        capture.setCameraUp(new FloatVector3(0f, 1f, 0f));
        capture.setOriginalCameraPosition(new FloatVector3(1f, 2f, 3f));
        capture.setOriginalCameraDirection(new FloatVector3(0f, 0f, -1f));
        capture.setOriginalCameraUp(new FloatVector3(0f, 1f, 0f));
        // Three points, that is one full pair and one left over, which the line editor is expected
        // to drop.
        capture.setLines(Optional.of("10.0:20.0;30.0:40.0;50.0:60.0;"));
        final CaptureManager captures = DataLayerFactory.environments();
        captures.saveCaptures(BaseCapture.CaptureType.USER, Sets.newHashSet(capture), 1L);
        // The presenter's current project is pointed at the same id and capture, so both editors
        // work on the stored capture.
        final Project project = presenter.state.currentState.project;
        project.setId(1L);
        project.environment().setType(EnvironmentType.USER_CAPTURE);
        project.environment().userCaptures().add(capture);

        // mask editor on the capture's photo: three taps make a triangle, validated
        renderMode(RenderMode.RENDER_MODE_EDITOR);
        presenter.onAction(ActionListener.UiAction.DRAWING_BEGIN);
        assertEquals(Mode3d.MASK_EDITOR, presenter.state.mode);
        presenter.setEnabled(true);
        engine.frames(3);
        // Three taps on the 320x240 screen, each a down and an up sent to the texture store on the
        // render thread, mark the triangle's corners.
        for (final int[] point : new int[][] {{40, 160}, {280, 160}, {160, 60}}) {
            engine.onGlThread(() -> {
                CommandFactory.instance.context.textureStore.touchDown(point[0], point[1], 0, 0);
                CommandFactory.instance.context.textureStore.touchUp(point[0], point[1], 0, 0);
            });
        }
        presenter.onAction(ActionListener.UiAction.DRAWING_VALIDATE);
        // the mask reaches the presenter on an io thread, which stores it, then leaves the editor
        engine.framesUntil(() -> presenter.state.mode == Mode3d.FREEZE);

        // line editor over the stored lines: validating drops the unpaired last point
        presenter.onAction(ActionListener.UiAction.LINE_EDITOR_BEGIN);
        assertEquals(Mode3d.LINE_EDITOR, presenter.state.mode);
        // Here the presenter enters the line editor first, and the engine's mode switch follows.
        renderMode(RenderMode.RENDER_MODE_LINE_EDITOR);
        presenter.setEnabled(true);
        engine.frames(3);
        presenter.onAction(ActionListener.UiAction.LINE_EDITOR_VALIDATE_RESULT);
        engine.framesUntil(() -> presenter.state.mode == Mode3d.FREEZE);

        // read back from the store
        final Project stored = new Project();
        stored.setId(1L);
        stored.environment().setType(EnvironmentType.USER_CAPTURE);
        assertTrue(captures.loadUserCaptures(stored));
        final UserCapture read = stored.environment().userCaptures().first().get();
        assertEquals(capture.id(), read.id());
        // The three taps come back as three x:y points, each ended by ';'.
        assertEquals(Optional.of("25.0:25.0;175.0:25.0;100.0:87.0;"), read.mask().maskAsString);
        assertEquals(Optional.of(maskFile.getAbsolutePath()), read.mask().maskAsImage);
        // Of the pairs 10:20, 30:40 and 50:60, only the first two points survive, because the
        // third has no partner.
        assertEquals(Optional.of("10.0:20.0;30.0:40.0;"), read.lines());
    }
}
