/*
 * Builds furnitures from the box model and the anchor and point-of-interest JSON files on the test
 * classpath, then checks what they do. A furniture loads its points of interest and labels from
 * its config. It attaches accessories through their anchors, either on itself or on an item
 * already attached to it. It recolours its model from a material set. Disposing it takes the
 * furniture and its accessories out of the SceneNodeRegistry. Each test loads the assets into a
 * SceneAssetManager, builds Furniture2 and Item objects that refer only to asset paths, and
 * disposes the nodes before the manager.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.anchor.serialization.AnchorSet;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.model.loader.JsonModelLoader;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.osmose.visualization.gdxengine.HeadlessGdx;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNodeRegistry;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ModelLoader;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;
import com.talrerel.poi.serialization.Poi;
import com.talrerel.scene.assets.SceneAssetManager;

import org.junit.Test;

/** A furniture with an accessory and a shade, loaded from the shipped files, then unloaded. */
public class FurnitureLoadTest {
    private static final String DIR = "com/talrerel/osmose/visualization/gdxengine/";

    /**
     * Uses the same classpath resolver as the asset manager, so the JSON files come from the test
     * resources next to the box model.
     */
    private static FileHandle file(final String name) {
        return new ClasspathFileHandleResolver().resolve(DIR + name);
    }

    /** Starts the headless engine and loads the box model that the furnitures below are made of. */
    private static SceneAssetManager loadBox() {
        HeadlessGdx.start();
        final SceneAssetManager assets = new SceneAssetManager(new ClasspathFileHandleResolver());
        assets.setLoader(BoundedModel.class, ".g3dj", new JsonModelLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        // Set before any furniture is built, because the furnitures below receive only the model
        // path.
        AssetCleanup.secondaryAssets = assets;
        assets.load(DIR + "box.g3dj", BoundedModel.class);
        // finishLoading blocks until the box is loaded, so it is ready before the first Furniture2
        // is constructed.
        assets.finishLoading();
        return assets;
    }

    @Test
    public void furnitureTakesItsAccessoryPoisAndShadeAndUnloadingRemovesThem() throws Exception {
        HeadlessGdx.start();
        // as the engine's create does before any point of interest is built
        VisualizationListener.iconPath = "3d/icons/drawable-mdpi/";
        final SceneAssetManager assets = new SceneAssetManager(new ClasspathFileHandleResolver());
        assets.setLoader(BoundedModel.class, ".g3dj", new JsonModelLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        // The asset manager chooses a loader by asset type and then by suffix, so shade.g3dj loads
        // as a MaterialSet while box.g3dj, with the same suffix, loads as a BoundedModel.
        assets.setLoader(MaterialSet.class, ".g3dj",
                new com.talrerel.model.material.JsonModelLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        AssetCleanup.secondaryAssets = assets;
        assets.load(DIR + "box.g3dj", BoundedModel.class);
        assets.load(DIR + "shade.g3dj", MaterialSet.class);
        assets.finishLoading();

        final Furniture2 cupboard = new Furniture2(DIR + "box.g3dj", 1L);
        // cupboard.json is read twice, once as anchors and once as the points-of-interest config.
        cupboard.setLayout(ModelLoader.createJson().fromJson(AnchorSet.class, file("cupboard.json")));
        cupboard.config = ModelLoader.createJson().fromJson(Poi.class, file("cupboard.json"));
        // Config must be assigned before loadConfig; the single point of interest and single label
        // asserted next come from it.
        cupboard.loadConfig(true);
        assertEquals(1, cupboard.getPois().size);
        assertEquals(1, cupboard.getLabels().size);

        final Item shelf = new Item(DIR + "box.g3dj", "", 2L, 2L);
        shelf.setLayout(ModelLoader.createJson().fromJson(AnchorSet.class, file("shelf.json")));
        // True means the shelf found an anchor on the cupboard.
        assertTrue(cupboard.attachAccessory(shelf, null, null, true, null));
        // the shelf sits on the cupboard's "top" anchor
        assertSame(cupboard, shelf.parent);
        // The shelf's position equals the cupboard's "top" anchor, (50, 100, 50).
        assertEquals(new Vector3(50, 100, 50), shelf.position);
        // findById also searches the attached accessories, since id 2 is the shelf's.
        assertSame(shelf, cupboard.findById(2L));

        // a shade of the catalogue colours the model's "Body" material
        assertTrue(cupboard.applyMaterials(assets.get(DIR + "shade.g3dj", MaterialSet.class)));
        // The colour is read from the first material of the first child of the cupboard's model.
        final com.badlogic.gdx.graphics.g3d.Material body =
                cupboard.getModel().children.first().getModelInstance().materials.first();
        assertEquals(0.4f, ((com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute)
                body.get(com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute.Diffuse)).color.r, 1e-6f);

        // unloading takes the furniture and its accessory out of the scene
        final int before = SceneNodeRegistry.getInstance().nodes.size();
        cupboard.disposeNode();
        assertFalse(SceneNodeRegistry.getInstance().nodes.contains(cupboard));
        // The shelf leaves the registry with the cupboard even though only the cupboard is
        // disposed.
        assertFalse(SceneNodeRegistry.getInstance().nodes.contains(shelf));
        assertTrue(SceneNodeRegistry.getInstance().nodes.size() < before);
        assets.dispose();
    }

    @Test
    public void anAccessoryThatFitsNoAnchorOfTheFurnitureGoesToItsChildItem() throws Exception {
        final SceneAssetManager assets = loadBox();

        final Furniture2 cupboard = new Furniture2(DIR + "box.g3dj", 1L);
        cupboard.setLayout(ModelLoader.createJson().fromJson(AnchorSet.class, file("cupboard.json")));
        final Item shelf = new Item(DIR + "box.g3dj", "", 2L, 2L);
        // The shelf's male anchor fits the cupboard's "shelf" location, and its own female anchor
        // H1 at its origin offers a "handle" location.
        shelf.setLayout(ModelLoader.createJson().fromJson(AnchorSet.class, "{\"anchor\": {\"male\": {\"location\": [\"shelf\"]},"
                + " \"female\": [{\"id\": \"H1\", \"name\": \"front\", \"POSITION\": [0, 0, 0], \"ROTATION\": [0, 0, 0, 1], \"location\": [\"handle\"]}]}}"));
        assertTrue(cupboard.attachAccessory(shelf, null, null, true, null));
        final Item handle = new Item(DIR + "box.g3dj", "", 3L, 3L);
        // The handle carries only a male "handle" location, which matches the shelf's female
        // anchor and no anchor of the cupboard.
        handle.setLayout(ModelLoader.createJson().fromJson(AnchorSet.class, "{\"anchor\": {\"male\": {\"location\": [\"handle\"]}}}"));

        assertTrue(cupboard.attachAccessory(handle, null, null, true, null));
        // The handle ends up attached to the shelf, not to the cupboard.
        assertSame(shelf, handle.parent);
        cupboard.disposeNode();
        assets.dispose();
    }

    @Test
    public void anAccessoryTooLargeForTheShownFurnitureLeavesThePreviousOneInPlace() throws Exception {
        final SceneAssetManager assets = loadBox();

        final Furniture2 cupboard = new Furniture2(DIR + "box.g3dj", 1L);
        cupboard.setLayout(ModelLoader.createJson().fromJson(AnchorSet.class, file("cupboard.json")));
        // a shown furniture of 200 around its origin: its "top" anchor is at (50, 100, 50)
        cupboard.fixed = true;
        cupboard.setBounds(new Vector3(), new Vector3(200, 200, 200));
        final Item shelf = new Item(DIR + "box.g3dj", "", 2L, 2L);
        shelf.setLayout(ModelLoader.createJson().fromJson(AnchorSet.class, file("shelf.json")));
        // A shelf of 10 per side fits and is attached first.
        shelf.setModelBounds(new Vector3(), new Vector3(10, 10, 10));
        assertTrue(cupboard.attachAccessory(shelf, null, null, true, null));
        final Item large = new Item(DIR + "box.g3dj", "", 3L, 3L);
        large.setLayout(ModelLoader.createJson().fromJson(AnchorSet.class, file("shelf.json")));
        // Same layout as the shelf but 100 per side, a size the cupboard refuses.
        large.setModelBounds(new Vector3(), new Vector3(100, 100, 100));

        // The refusal returns false and leaves the earlier shelf attached, and the large item is
        // not added to the children.
        assertFalse(cupboard.attachAccessory(large, null, null, true, null));
        assertSame(cupboard, shelf.parent);
        assertTrue(cupboard.children.contains(shelf, true));
        assertFalse(cupboard.children.contains(large, true));
        cupboard.disposeNode();
        assets.dispose();
    }

    @Test
    public void lockingTheMainUnitSetsItsModelLockedAndUnlockingClearsIt() throws Exception {
        final SceneAssetManager assets = loadBox();

        final Furniture2 cupboard = new Furniture2(DIR + "box.g3dj", 1L);
        // The cast gives access to the renderable whose highlight reflects the lock.
        final RenderedLabel model = (RenderedLabel) cupboard.getModel();
        cupboard.setLocked(true, -1L, false);
        assertTrue(model.renderable.isHighlighted());
        // Unlocking clears the highlight set by the lock above.
        cupboard.setLocked(false, -1L, false);
        assertFalse(model.renderable.isHighlighted());
        cupboard.disposeNode();
        assets.dispose();
    }
}
