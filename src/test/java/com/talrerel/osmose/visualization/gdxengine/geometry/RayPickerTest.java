/*
 * Checks picking and ordering in 3D scenes run on the headless engine. RayPicker returns the
 * distance along a ray to a model instance's triangles, or -1 when there is no hit, and can also
 * write the hit point. The tests cover a mesh loaded from a file and placed by the instance
 * transform, and a built mesh whose node hangs under a translated parent. DepthComparator orders
 * furnitures along a view direction. ModelLabel.intersect gives the same distance whether the
 * label is shown or hidden.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.model.loader.JsonModelLoader;
import com.talrerel.osmose.visualization.gdxengine.HeadlessGdx;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.ModelLabel;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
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
        // The panel is moved only through the instance transform, so a correct hit shows that the
        // picker applies that transform.
        panel.transform.setToTranslation(5, 0, 0);

        // From z 10 along -z the ray meets the z = 0 plane after 10 units, at x 6 and y 0.5 within
        // the panel.
        final Ray onPanel = new Ray(new Vector3(6, 0.5f, 10), new Vector3(0, 0, -1));
        assertEquals(10f, RayPicker.pickDistance(panel, onPanel), 1e-4f);
        final Vector3 hit = new Vector3();
        // pickHitPoint returns the same distance and writes the world point of the hit into hit.
        assertEquals(10f, RayPicker.pickHitPoint(panel, onPanel, hit), 1e-4f);
        assertEquals(new Vector3(6, 0.5f, 0), hit);

        // beside the panel, and behind the camera
        assertEquals(-1f, RayPicker.pickDistance(panel, new Ray(new Vector3(8, 0.5f, 10), new Vector3(0, 0, -1))), 0f);
        // Pointing along +z, away from the panel, the ray also gives -1, so a triangle behind the
        // origin is not counted.
        assertEquals(-1f, RayPicker.pickDistance(panel, new Ray(new Vector3(6, 0.5f, 10), new Vector3(0, 0, 1))), 0f);
        assets.dispose();
    }

    @Test
    public void rayHitsABigMeshInAChildNode() {
        HeadlessGdx.start();
        // one triangle on vertices 32768..32770, in a node under a parent placed at x = 5
        final float[] vertices = new float[32771 * 3];
        // The triangle is copied into vertices 32768 to 32770, beyond Short.MAX_VALUE (32767).
        System.arraycopy(new float[] {0, 0, 0, 2, 0, 0, 0, 1, 0}, 0, vertices, 32768 * 3, 9);
        final Mesh mesh = new Mesh(true, 32771, 3, VertexAttribute.Position());
        mesh.setVertices(vertices);
        // The casts turn 32768 to 32770 into -32768 to -32766, so a hit is found only if the
        // picker reads indices as unsigned.
        mesh.setIndices(new short[] {(short) 32768, (short) 32769, (short) 32770});
        final ModelBuilder builder = new ModelBuilder();
        builder.begin();
        builder.part("big", mesh, GL20.GL_TRIANGLES, new Material());
        final Model model = builder.end();
        final Node parent = new Node();
        parent.translation.set(5, 0, 0);
        // Moving the built node under a parent at x 5 makes the triangle span x 5 to 7 in world
        // space, so the picker has to combine the parent's transform with the node's.
        parent.addChild(model.nodes.first());
        model.nodes.set(0, parent);
        // The instance is created after the nodes are rearranged, because a ModelInstance copies
        // the model's nodes when it is constructed.
        final ModelInstance instance = new ModelInstance(model);

        // Locally the ray is at (0.5, 0.25): 0.5 / 2 + 0.25 / 1 = 0.5, which is at most 1, so the
        // point lies inside the triangle with corners (0, 0), (2, 0) and (0, 1).
        final Ray ray = new Ray(new Vector3(5.5f, 0.25f, 10), new Vector3(0, 0, -1));
        assertEquals(10f, RayPicker.pickDistance(instance, ray), 1e-4f);
        final Vector3 hit = new Vector3();
        assertEquals(10f, RayPicker.pickHitPoint(instance, ray, hit), 1e-4f);
        assertEquals(new Vector3(5.5f, 0.25f, 0), hit);
        // The model owns the mesh, so disposing the model releases it.
        model.dispose();
    }

    @Test
    public void depthComparatorPutsTheFartherItemFirst() {
        HeadlessGdx.start();
        final String box = "com/talrerel/osmose/visualization/gdxengine/box.g3dj";
        final SceneAssetManager assets = new SceneAssetManager(new ClasspathFileHandleResolver());
        assets.setLoader(BoundedModel.class, ".g3dj", new JsonModelLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        // Furniture2 is used with the secondary assets here; the ModelLabel test below sets the
        // primary assets instead.
        AssetCleanup.secondaryAssets = assets;
        assets.load(box, BoundedModel.class);
        assets.finishLoading();
        final Furniture2 near = new Furniture2(box, 1L);
        final Furniture2 far = new Furniture2(box, 2L);
        far.translate(new Vector3(0, 0, -10), false);

        // looking along -z: the item at z = -10 is the farther one
        final Array<Furniture2> items = Array.with(near, far);
        // Along (0, 0, -1), far projects to 10 and near to 0, and the sort places far first.
        items.sort(new DepthComparator(new Vector3(0, 0, -1)));
        assertSame(far, items.first());
        near.disposeNode();
        far.disposeNode();
        assets.dispose();
    }

    @Test
    public void hiddenLabelIsHitAtItsDistanceFromTheRayOrigin() {
        HeadlessGdx.start();
        final String box = "com/talrerel/osmose/visualization/gdxengine/box.g3dj";
        final SceneAssetManager assets = new SceneAssetManager(new ClasspathFileHandleResolver());
        assets.setLoader(BoundedModel.class, ".g3dj", new JsonModelLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        AssetCleanup.primaryAssets = assets;
        assets.load(box, BoundedModel.class);
        assets.finishLoading();
        // a 100-unit cube from the origin, looked at along +z from z = -1000: its face at z = 0 is 1000 away
        final ModelLabel label = new ModelLabel(box);
        // The ray starts 1000 units before the box's z = 0 face, at x 50 and y 50 inside the face,
        // and travels along +z.
        final Ray ray = new Ray(new Vector3(50, 50, -1000), new Vector3(0, 0, 1));
        assertEquals(1000f, label.intersect(ray), 1e-2f);

        // hidden, the label is hit on its box, at the same distance
        label.setVisible(false);
        // Hidden, the label still reports the hit at 1000, the same distance as when shown.
        assertEquals(1000f, label.intersect(ray), 1e-2f);
        // The label node is disposed before the manager that holds its model.
        label.disposeNode();
        assets.dispose();
    }
}
