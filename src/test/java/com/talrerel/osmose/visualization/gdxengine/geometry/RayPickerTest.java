package com.talrerel.osmose.visualization.gdxengine.geometry;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.model.loader.JsonModelLoader;
import com.talrerel.osmose.visualization.gdxengine.HeadlessGdx;
import com.talrerel.scene.assets.SceneAssetManager;

import org.junit.Test;

/** A touch becomes a ray: it hits an item's mesh or nothing. */
public class RayPickerTest {

    @Test
    public void rayHitsTheModelMeshAndMissesBesideIt() {
        HeadlessGdx.start();
        final SceneAssetManager assets = new SceneAssetManager(new ClasspathFileHandleResolver());
        assets.setLoader(BoundedModel.class, ".g3dj", new JsonModelLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        assets.load("com/talrerel/model/panel.g3dj", BoundedModel.class);
        assets.finishLoading();
        // a 2 x 1 panel in the z = 0 plane, placed at x = 5
        final ModelInstance panel = new ModelInstance(assets.get("com/talrerel/model/panel.g3dj", BoundedModel.class));
        panel.transform.setToTranslation(5, 0, 0);

        final Ray onPanel = new Ray(new Vector3(6, 0.5f, 10), new Vector3(0, 0, -1));
        assertEquals(10f, RayPicker.pickDistance(panel, onPanel), 1e-4f);
        final Vector3 hit = new Vector3();
        assertEquals(10f, RayPicker.pickHitPoint(panel, onPanel, hit), 1e-4f);
        assertEquals(new Vector3(6, 0.5f, 0), hit);

        // beside the panel, and behind the camera
        assertEquals(-1f, RayPicker.pickDistance(panel, new Ray(new Vector3(8, 0.5f, 10), new Vector3(0, 0, -1))), 0f);
        assertEquals(-1f, RayPicker.pickDistance(panel, new Ray(new Vector3(6, 0.5f, 10), new Vector3(0, 0, 1))), 0f);
        assets.dispose();
    }
}
