/*
 * Builds a two-door sliding wardrobe from outline ".param" files and an anchor file in the test
 * resources, using the headless GL from HeadlessGdx. It checks the brand read from the profile,
 * the door layout and the points of interest. The manager is placed in
 * AssetCleanup.secondaryAssets, and the scene, profile and manager are disposed at the end of the
 * first test. The second test extrudes an outline with a shallow corner and checks that every
 * vertex normal has length 1.
 */
package com.talrerel.osmose.visualization.gdxengine.b.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.anchor.serialization.AnchorPlacement;
import com.talrerel.core.model.texture.Symmetry;
import com.talrerel.outline.io.Outline;
import com.talrerel.outline.io.OutlineLoader;
import com.talrerel.osmose.visualization.gdxengine.HeadlessGdx;
import com.talrerel.osmose.visualization.gdxengine.objects.ExtrudedModel;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;
import com.talrerel.scene.assets.SceneAssetManager;

import org.junit.Test;

import java.io.File;

/** The sliding-wardrobe builder: a profile read from its outline files, and its doors laid out. */
public class ProfileSceneTest {

    @Test
    public void wardrobeLaysOutOneDoorPerAnchorOnAlternateRails() throws Exception {
        // This must run before any mesh or shader is built, since those calls go to Gdx.gl.
        HeadlessGdx.start();
        final SceneAssetManager assets = new SceneAssetManager(new AbsoluteFileHandleResolver());
        // Registers the outline loader for ".param" so the manager can load the part files.
        assets.setLoader(Outline.class, ".param", new OutlineLoader(new JsonReader(), new AbsoluteFileHandleResolver()));
        // The manager goes into the static AssetCleanup.secondaryAssets before the profile is
        // built.
        AssetCleanup.secondaryAssets = assets;
        // The resource URL is turned into a File through its URI, which needs a file: URI, so the
        // resources must sit on the file system.
        final File dir = new File(getClass().getResource("/com/talrerel/osmose/visualization/gdxengine/profile").toURI());
        final Array<File> parts = new Array<>();
        for (String name : new String[] {"P_OPM_Aci_railbas_V02", "P_OPM_Aci_railhaut", "P_OPM_Aci_traverse10mm_V01", "P_OPM_Aci_H_PVC"}) {
            parts.add(new File(dir, name + ".param"));
        }

        final Profile profile = new Profile(2000, 2400, 600, 2, 10L, new File(dir, "P_OPM_Aci_p2000.param"), parts,
                new File(dir, "cupboard.anchor.json"));
        assertSame(Profile.ProfileBrand.ACI, profile.brand);
        final ProfileScene wardrobe = new ProfileScene(profile);

        // two doors 1020 wide (the 2000 width plus one 40 structure overlap, halved)
        assertEquals(1020f, profile.depth, 1e-3f);
        final Array<AnchorPlacement> doors = wardrobe.getLayout().femaleItems;
        assertEquals(2, doors.size);
        assertEquals("Door 0", doors.get(0).name);
        assertEquals("door_1", doors.get(1).id);
        // The door centres sit at ±490: half the 2000 width minus half a 1020 door, 1000 − 510 =
        // 490, with door 0 on the positive side.
        assertEquals(490f, doors.get(0).position.x, 1e-3f);
        assertEquals(-490f, doors.get(1).position.x, 1e-3f);
        // the doors alternate between the two rails
        assertEquals(-3.65f, doors.get(0).position.z, 1e-3f);
        assertEquals(39.65f, doors.get(1).position.z, 1e-3f);
        // one point of interest for the rails, then one per door
        assertEquals(3, wardrobe.config.configurations.size);
        assertEquals("door_1", wardrobe.config.configurations.get(2).anchorIds.get(0));

        // Disposal order: the scene, then the profile, then the asset manager.
        wardrobe.disposeNode();
        profile.dispose();
        assets.dispose();
    }

    @Test
    public void gentleCornerKeepsUnitWallNormals() {
        HeadlessGdx.start();
        // The outline is closed by repeating its first point. The bend from (10, 0) to (20, 3)
        // turns only about 17 degrees.
        final Array<Vector3> outline = new Array<>(new Vector3[] {
                new Vector3(0, 0, 0), new Vector3(10, 0, 0), new Vector3(20, 3, 0), new Vector3(0, 10, 0), new Vector3(0, 0, 0)});
        final ExtrudedModel model = new ExtrudedModel(new Symmetry(null), outline, 5f, Symmetry.Side.PRIMARY, new Material(), false);
        final Mesh mesh = model.getModelInstance().model.meshes.first();
        // The test reads 14 floats per vertex: position at offsets 0 to 2, normal at 3 to 5.
        final float[] vertices = mesh.getVertices(new float[mesh.getNumVertices() * 14]);
        for (int i = 0; i < vertices.length; i += 14) {
            // Each normal must have length 1 within 1e-4.
            assertEquals(1f, Vector3.len(vertices[i + 3], vertices[i + 4], vertices[i + 5]), 1e-4f);
        }
    }
}
