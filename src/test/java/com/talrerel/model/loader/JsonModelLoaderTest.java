/*
 * Loads test model and material files from the classpath through a SceneAssetManager, inside a
 * headless libGDX app whose GL does nothing. It checks the model's uv scales, bounds and texture
 * scales. It applies a MaterialSet's overrides and alpha modes to an instance of the model. It
 * also checks that blend modes registered by a material loader stay in the static
 * ModelUtils.blendModes once that loader has been garbage-collected. startGdx runs before any
 * test, so Gdx.gl is set before loading starts.
 */
package com.talrerel.model.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.scene.assets.ModelUtils;
import com.talrerel.scene.assets.SceneAssetManager;
import com.talrerel.scene.assets.UvTextureAttribute;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JsonModelLoaderTest {

    private static HeadlessApplication app;

    @BeforeClass
    public static void startGdx() {
        // Gdx.gl and Gdx.gl20 both point at the proxy, so GL calls made while loading return
        // defaults instead of reaching a driver.
        app = new HeadlessApplication(new ApplicationAdapter() {});
        Gdx.gl = Gdx.gl20 = mockGl();
    }

    /** GL that does nothing: every call returns zero, false or an empty string. */
    static GL20 mockGl() {
        // A proxy that returns null for a primitive return type throws NullPointerException, so
        // int, boolean and float calls get zero values; void and object calls get null.
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
                (proxy, method, args) -> {
                    final Class<?> type = method.getReturnType();
                    if (type == int.class) return 0;
                    if (type == boolean.class) return false;
                    if (type == float.class) return 0f;
                    if (type == String.class) return "";
                    return null;
                });
    }

    @AfterClass
    public static void stopGdx() {
        app.exit();
    }

    private static SceneAssetManager assets() {
        final SceneAssetManager assets = new SceneAssetManager(new ClasspathFileHandleResolver());
        // Both loaders take the .g3dj suffix, and the requested asset type picks one: BoundedModel
        // uses this package's loader, MaterialSet the one in model.material.
        assets.setLoader(BoundedModel.class, ".g3dj",
                new JsonModelLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        assets.setLoader(MaterialSet.class, ".g3dj",
                new com.talrerel.model.material.JsonModelLoader(new JsonReader(), new ClasspathFileHandleResolver()));
        return assets;
    }

    @Test
    public void modelLoadsWithUvScalesAndBoundsAndTakesMaterialOverrides() {
        final SceneAssetManager assets = assets();
        assets.load("com/talrerel/model/panel.g3dj", BoundedModel.class);
        assets.load("com/talrerel/model/finishes.g3dj", MaterialSet.class);
        // finishLoading blocks until both assets are loaded.
        assets.finishLoading();

        final BoundedModel model = assets.get("com/talrerel/model/panel.g3dj", BoundedModel.class);
        // The real uv scale of the mesh part goes to the material drawn with it.
        assertEquals(250f, model.uvScales.get("Door").x, 0f);
        assertEquals(120f, model.uvScales.get("Door").y, 0f);
        // The bounding box is looked up by the hash code of the model's first mesh; the test
        // expects it 2 wide and 1 high.
        final BoundingBox box = model.getBoundingBox(model.meshes.first().hashCode());
        assertNotNull(box);
        assertEquals(2f, box.getWidth(), 1e-6f);
        assertEquals(1f, box.getHeight(), 1e-6f);
        final UvTextureAttribute texture =
                (UvTextureAttribute) model.materials.first().get(TextureAttribute.Diffuse);
        // As loaded, before any override, the diffuse texture's U scale is 2.
        assertEquals(2f, texture.scaleU, 0f);

        final MaterialSet finishes = assets.get("com/talrerel/model/finishes.g3dj", MaterialSet.class);
        assertEquals(1, finishes.materials.size);
        assertEquals(2, finishes.materials.first().ids.size);

        // As a scene model applies a material set to its instance.
        final ModelInstance instance = new ModelInstance(model);
        // model.uvScales is passed so that override textures are rescaled to the part's real size;
        // the call returns true here.
        assertTrue(MaterialSet.applyMaterialOverrides(instance.materials, finishes.materials, model.uvScales, null));
        MaterialSet.applyAlphaModes(instance);
        final Material door = instance.materials.first();
        final ColorAttribute diffuse = (ColorAttribute) door.get(ColorAttribute.Diffuse);
        assertEquals(0.3f, diffuse.color.g, 1e-6f);
        // The texture is scaled to the part's real size: 250 / (10 * 25.4 / 2).
        final UvTextureAttribute scaled = (UvTextureAttribute) door.get(TextureAttribute.Diffuse);
        // 10 * 25.4 / 2 = 127, so U is 250 / 127, about 1.969; V divides 120 by 254, twice that,
        // giving about 0.472.
        assertEquals(250f / 127f, scaled.scaleU, 1e-5f);
        assertEquals(120f / 254f, scaled.scaleV, 1e-5f);
        // The material file asks for a multiply blend.
        final BlendingAttribute blending = (BlendingAttribute) door.get(BlendingAttribute.Type);
        // With GL_ZERO as source factor and GL_SRC_COLOR as destination factor, the result is
        // source times destination colour, a multiply.
        assertEquals(GL20.GL_ZERO, blending.sourceFunction);
        assertEquals(GL20.GL_SRC_COLOR, blending.destFunction);
        assets.dispose();
    }

    @Test
    public void aCollectedMaterialLoaderKeepsTheRegisteredBlendModes() {
        // Loading this string registers the "add" blend mode for the "Glass" material in
        // ModelUtils.blendModes.
        new com.talrerel.model.material.JsonModelLoader(new JsonReader(), null)
                .loadModel("{\"version\": [2, 0], \"materials\": [{\"id\": \"Glass\", \"blendMode\": \"add\"}]}");
        // As with the loader that loadTextures drops after each use.
        final WeakReference<Object> dropped =
                new WeakReference<Object>(new com.talrerel.model.material.JsonModelLoader(new JsonReader(), null));
        // The loop calls System.gc until the weak reference is cleared, so the second, unused
        // loader has been collected; runFinalization then runs any finalizer it has before the map
        // is read.
        while (dropped.get() != null) {
            System.gc();
        }
        System.runFinalization();
        // The mode registered by the first loader must still be ALPHA_MODE_ADD.
        assertEquals(ModelUtils.BlendMode.ALPHA_MODE_ADD, ModelUtils.blendModes.get("Glass"));
    }
}
