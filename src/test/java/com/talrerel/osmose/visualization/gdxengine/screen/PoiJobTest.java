/*
 * Covers what follows once a loaded item is selected: its dimensions overlay, its points of
 * interest opened on screen, a touched point being published and moved to a corner of the window
 * rectangle, and the release of marker textures when the item is removed. load brings in one box
 * with id 7, with a json file passed alongside the model, and waits on a latch. Each test then
 * taps the item's projected centre or drives it by id through EngineCommands. Opening the points
 * of interest is given 200 frames before their screen state is read.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.objects.Marker;
import com.talrerel.osmose.visualization.gdxengine.objects.Renderable2;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The selected item: its dimensions overlay, and its points of interest opened on screen. */
public class PoiJobTest {

    private HeadlessEngine engine;

    @Before
    public void start() throws Exception {
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1);
    }

    @After
    public void stop() throws Exception {
        engine.stop();
    }

    /**
     * Unlike the picking test, this load passes a second file with the model; it returns the item
     * found by id 7 once the latch has counted down.
     */
    private Furniture2 load(final VisualizationScreen scene) throws Exception {
        final File dir = new File(getClass().getResource("/com/talrerel/osmose/visualization/gdxengine").toURI());
        final Model3D<File> box = new Model3D<>(new File(dir, "box.g3dj"), new File(dir, "cupboard.json"), Model3D.Type.furniture);
        box.startTime = 7L;
        final CountDownLatch loaded = new CountDownLatch(1);
        EngineCommands.addImage(Collections.singletonList(box), false, loaded::countDown, e -> { throw new AssertionError(e); });
        engine.frames(3);
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        return scene.sceneModel.findItemById(7L);
    }

    @Test
    public void selectedItemGetsItsDimensionsAndItsPoisOnScreen() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        final Furniture2 item = load(scene);

        final Vector3 centre = scene.cameraRig.perspectiveCamera.project(item.getWorldBounds().getCenter(new Vector3()));
        // y is flipped because project measures from the bottom while the tap measures from the
        // top.
        engine.tap(scene, (int) centre.x, Gdx.graphics.getHeight() - (int) centre.y);

        // the dimensions overlay measures the selected item
        EngineCommands.showConfiguration(e -> { throw new AssertionError(e); }, 7L, true);
        engine.frames(3);
        // assertSame requires the overlay to hold the very item that was tapped, not an equal
        // copy.
        assertSame(item, scene.sceneModel.connector.model);

        // its points of interest open, each drawn at its place in the layout around its projected point
        EngineCommands.highlightConfiguration(e -> { throw new AssertionError(e); }, 7L, true);
        // 200 frames, far more than the three used for a command, so the opening has time to run
        // before its state is read.
        engine.frames(200);
        assertTrue(item.poisVisible);
        assertTrue(item.labelsVisible);
        // its point of information is shown too
        assertTrue(item.getPois().first().shown);
        final BasePointRepresentation poi = item.getLabels().first();
        assertTrue(poi.shown);
        // At rest the label's scale must be exactly 1.
        assertEquals(1f, poi.scaleFactor, 0f);
        assertFalse(poi.getScreenAnchor().isZero());
        // The touch point is expected to match the anchor, so a tap where the label is drawn lands
        // on it.
        assertEquals(poi.getScreenAnchor(), poi.touchPoint);
        // The world position is copied because Camera.project writes its result into the vector it
        // is given.
        final Vector3 expected = scene.cameraRig.perspectiveCamera.project(poi.getWorldPosition().cpy());
        assertEquals(new Vector2(expected.x, expected.y), poi.getProjected());
        // The projected point must lie strictly within the screen on both axes.
        assertTrue(poi.getProjected().x > 0 && poi.getProjected().x < Gdx.graphics.getWidth());
        assertTrue(poi.getProjected().y > 0 && poi.getProjected().y < Gdx.graphics.getHeight());
    }

    @Test
    public void touchedPoiPublishesItsScreenPositionAndMovesToALayoutCorner() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        // the screen rectangles the app sends when the engine starts: the open layout uses the window
        final Rectangle window = new Rectangle(40, 20, 240, 200);
        // The full screen rectangle is passed for both of the last two arguments.
        final Rectangle screen = new Rectangle(0, 0, HeadlessEngine.WIDTH, HeadlessEngine.HEIGHT);
        // The rectangles are sent before the item is loaded.
        EngineCommands.setLayoutRectangles(e -> { throw new AssertionError(e); }, window, screen, screen);
        final Furniture2 item = load(scene);
        // the item is tapped, then its points of interest open
        final Vector3 centre = scene.cameraRig.perspectiveCamera.project(item.getWorldBounds().getCenter(new Vector3()));
        engine.tap(scene, (int) centre.x, Gdx.graphics.getHeight() - (int) centre.y);
        EngineCommands.highlightConfiguration(e -> { throw new AssertionError(e); }, 7L, true);
        engine.frames(200);
        final AtomicReference<PoiPicker.PoiInfo> published = new AtomicReference<>();
        EngineCommands.observePoicClicks().addListener(published::set);

        // the point of interest is touched where its marker is drawn
        final BasePointRepresentation poi = item.getLabels().first();
        final Vector2 marker = new Vector2();
        // Scans up to 40 px either side of touchPoint along its row and stops at the first x that
        // containsPoint accepts. For example, with touchPoint.x = 150 it tries 110 to 190.
        for (int x = (int) poi.touchPoint.x - 40; x <= poi.touchPoint.x + 40 && !poi.containsPoint(marker); x++) {
            marker.set(x, (int) poi.touchPoint.y);
        }
        // Fails if no x in that range hit the marker.
        assertTrue(poi.containsPoint(marker));
        // The projection is copied before the tap, because the point moves once it is touched.
        final Vector2 projected = poi.getProjected().cpy();
        engine.tap(scene, (int) marker.x, Gdx.graphics.getHeight() - (int) marker.y);

        // its screen position is published, with y from the top of the screen
        assertNotNull(published.get());
        assertEquals(7L, published.get().itemId);
        assertEquals(projected.x, published.get().screenPosition.x, 1f);
        // The published y is measured from the top: a projected y of 100 on a 240 px screen is
        // published as 140. The 1 px tolerance covers the int cast of the tap.
        assertEquals(Gdx.graphics.getHeight() - projected.y, published.get().screenPosition.y, 1f);
        // the touched point is selected and moves to a corner of the window rectangle
        assertEquals(PoiPlacementController.ItemState.SELECTED, poi.state);
        // The new anchor must be one of the scene controller's anchor points and must lie within
        // the window (40, 20, 240 x 200).
        assertTrue(scene.sceneController.anchorPoints.contains(poi.getScreenAnchor()));
        assertTrue(window.contains(poi.getScreenAnchor()));
    }

    @Test
    public void removedItemReleasesTheTexturesOfItsMarkers() throws Exception {
        final VisualizationScreen scene = CommandFactory.instance.context;
        final Furniture2 item = load(scene);
        final Array<Texture> icons = new Array<>();
        final Array<BasePointRepresentation> points = item.getPois();
        // The labels are appended so a single loop covers the POIs and the labels alike.
        points.addAll(item.getLabels());
        for (final BasePointRepresentation point : points) {
            for (final Renderable2 child : point.children) {
                if (child instanceof Marker) {
                    icons.add(((Marker) child).region.getTexture());
                }
            }
        }
        // Without at least one icon, the final loop would pass with nothing checked.
        assertFalse(icons.isEmpty());

        // the item is removed: the textures its markers drew are released
        final CountDownLatch removed = new CountDownLatch(1);
        // Passing false for id 7 removes the item; the latch counts down on success.
        EngineCommands.showInstance(null, 7L, 0, false, removed::countDown, e -> { throw new AssertionError(e); });
        engine.frames(3);
        assertTrue(removed.await(5, TimeUnit.SECONDS));
        for (final Texture icon : icons) {
            // libGDX sets a texture's handle to 0 once it is disposed, so 0 shows that the
            // marker's GL texture was released.
            assertEquals(0, icon.getTextureObjectHandle());
        }
    }
}
