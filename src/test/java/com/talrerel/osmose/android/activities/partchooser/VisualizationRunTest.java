package com.talrerel.osmose.android.activities.partchooser;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;

import static org.junit.Assert.assertEquals;

/**
 * The 3D screen as a user reaches it from the launcher, on the dining room's catalogue (DiningRoom),
 * with the stand-ins every run has (stubs/): the GL surface, the camera, the OpenCV Manager.
 */
@RunWith(RobolectricTestRunner.class)
public class VisualizationRunTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private UserRun run;

    @Before
    public void start() throws Exception {
        run = new UserRun(DiningRoom.serverData(folder.newFolder("server")));
    }

    @After
    public void stop() {
        run.stop();
        // the engine's factory outlives it; later tests in this sandbox run without an engine
        CommandFactory.instance = null;
    }

    @Test
    public void theTableChosenInTheCatalogueIsShownIn3D() throws Exception {
        run.launch();
        run.login();
        run.idle();
        // each screen's help shows on a first visit: the user closes it
        run.tap("Close");
        run.tap("Catalogs");
        run.tap("Salle à manger");
        run.tap("Close");
        run.tap("Repas");
        run.tap("Tables");
        run.tap("Close");
        run.tap("Table Oslo");
        run.waitFor(() -> run.top() instanceof VisualizationActivity);

        // The table is the project's furniture, and it is in the engine's scene
        run.waitFor(VisualizationRunTest::furnitureInScene);
        assertEquals(DiningRoom.TABLE, furniture().iterator().next().furniture().id());
        // and the engine goes on drawing frames
        final long frame = Gdx.graphics.getFrameId();
        run.waitFor(() -> Gdx.graphics.getFrameId() > frame + 10);
    }

    private static Collection<Configuration> furniture() {
        return AppController.getPricingService().getState().currentState.project.allConfigurations();
    }

    /** Whether the project holds one furniture, and the engine's scene holds it. */
    private static boolean furnitureInScene() {
        final CommandFactory engine = CommandFactory.instance;
        return furniture().size() == 1 && engine != null && engine.context != null && engine.context.sceneModel != null
                && engine.context.sceneModel.findItemById(furniture().iterator().next().instanceId()) != null;
    }
}
