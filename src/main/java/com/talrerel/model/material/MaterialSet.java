/*
 * Holds a list of materials, each tagged with the material ids it applies to, plus static helpers
 * that push them onto other materials. The ModelData constructor turns each model material into a
 * MaterialWithIds. It also passes a disposables list to UvTextureAttribute.applyModelMaterial, and
 * dispose later releases whatever that list holds. applyMaterialOverrides matches source materials
 * against these by id, replacing their attributes while keeping a few of the source's own, and can
 * rescale texture coordinates per material. applyBlendModes and applyAlphaModes both go through
 * applyShadowBlend, which reads the static blend-mode map in ModelUtils and may add to it.
 */
package com.talrerel.model.material;

import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.model.attribute.AlphaMaskAttribute;
import com.talrerel.scene.assets.ModelUtils;
import com.talrerel.scene.assets.UvTextureAttribute;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of {@link MaterialWithIds}, with methods that apply them to loaded materials.
 */
public class MaterialSet implements Disposable {
    public String name;
    public Array<String> materialIds;
    /**
     * Filled by the ModelData constructor; the no-argument constructor leaves it empty.
     */
    public final Array<MaterialWithIds> materials = new Array<>();
    /**
     * The asset loaders remove Texture entries from this list when the textures belong to the
     * AssetManager.
     */
    protected final Array<Disposable> disposables = new Array<Disposable>();

    public MaterialSet () {
    }

    public MaterialSet (final ModelData model, final TextureProvider textureProvider) {
        loadMaterials(model.materials, textureProvider);
    }

    /**
     * Applies the matching target materials to the source materials.
     *
     * @return whether overrides where applied.
     */
    public static boolean applyMaterialOverrides (final Array<Material> sourceMaterials, final Array<MaterialWithIds> targetMaterials,
            final HashMap<String, Vector2> materialUvSizes, final Array<String> materialId) {
        boolean applied = false;

        // For each source material.
        for (int i = 0; i < sourceMaterials.size; i++) {
            Material sourceMaterial = sourceMaterials.get(i);

            final String id = sourceMaterial.id;
            // A null or empty id filter means every source material is considered; otherwise ids
            // outside the filter are skipped.
            if (materialId != null && materialId.size > 0 && !materialId.contains(id, false)) continue;

            // Look for a matching target material.
            for (int j = 0; j < targetMaterials.size; j++) {
                MaterialWithIds targetMaterial = targetMaterials.get(j);
                // Matching is by exact id. If several targets list the same id, each later one
                // clears and overwrites the earlier result, so the last match in the array decides
                // the final attributes.
                if (targetMaterial.ids.contains(id, false)) {

                    // Keep the source's ambient texture, alpha mask and blending attributes.
                    sourceMaterial = sourceMaterials.get(i);
                    // Saved before the clear: the ambient texture always, plus alpha mask and
                    // blending only when the source has an alpha mask.
                    Array<Attribute> shadowAttributes = new Array<>();
                    if (sourceMaterial.has(AlphaMaskAttribute.ALPHA_MASK)) {
                        sourceMaterial.get(shadowAttributes,
                                TextureAttribute.Ambient | AlphaMaskAttribute.ALPHA_MASK | BlendingAttribute.Type);
                    } else {
                        sourceMaterial.get(shadowAttributes, TextureAttribute.Ambient);
                    }

                    sourceMaterial.clear();

                    // Copy the target material's attributes.
                    sourceMaterial.set(targetMaterial);

                    // Apply textures.
                    Array<Attribute> texAttributes = new Array<>();
                    // Texture attributes are set again one by one, optionally rescaled; each one
                    // is cast to UvTextureAttribute, so a target holding a plain TextureAttribute
                    // throws ClassCastException here.
                    targetMaterial.get(texAttributes,
                            TextureAttribute.Diffuse | TextureAttribute.Specular | TextureAttribute.Bump | TextureAttribute.Normal
                                    | TextureAttribute.Ambient | TextureAttribute.Emissive | TextureAttribute.Reflection);

                    // Scaling applies only when the map has an entry for this id; otherwise uvSize
                    // is null and the attributes pass through unscaled.
                    final Vector2 uvSize = (materialUvSizes != null && !materialUvSizes.isEmpty()) ? materialUvSizes.get(id) : null;
                    for (Attribute a : texAttributes) {
                        UvTextureAttribute src;
                        if (uvSize != null) {
                            // A copy is scaled so the target material's own attribute keeps its
                            // scale; uvIndex and the pivots are copied explicitly.
                            src = new UvTextureAttribute((UvTextureAttribute) a);
                            src.uvIndex = ((UvTextureAttribute) a).uvIndex;
                            src.pivotX = ((UvTextureAttribute) a).pivotX;
                            src.pivotY = ((UvTextureAttribute) a).pivotY;

                            // Example: uvSize.x 100, pivotX 2 and uvIndex 1 give 2 * 25.4 / 1 =
                            // 50.8, so scaleU is 100 / 50.8, about 1.97. A zero uvIndex or a
                            // non-positive pivot leaves the copied scale as it was.
                            if (src.uvIndex != 0 && src.pivotX > 0 && src.pivotY > 0) {
                                src.scaleU = uvSize.x / (src.pivotX * 25.4f / src.uvIndex);
                                src.scaleV = uvSize.y / (src.pivotY * 25.4f / src.uvIndex);
                            }
                        } else {
                            // Without a size, the target's attribute object itself is set on the
                            // source, with no copy.
                            src = ((UvTextureAttribute) a);
                        }
                        sourceMaterial.set(src);
                    }

                    // Re-apply shadow attributes (as the above clear call
                    // destroyed them)
                    for (Attribute a : shadowAttributes) {
                        sourceMaterial.set(a);
                    }
                    applied = true;
                }
            }
        }
        return applied;
    }

    public static void applyBlendModes (final Array<MaterialWithIds> materials) {
        // The compiler does not accept an Array of MaterialWithIds as an Array of Material, so the
        // elements are copied into a new base-type array; the material objects are the same ones
        // and are changed in place.
        final Array<Material> castMaterials = new Array<>(materials.size);
        for (final MaterialWithIds m : materials) {
            castMaterials.add(m);
        }
        applyShadowBlend(castMaterials);
    }

    /**
     * Disables depth testing and sets the blending of every material that has a registered blend mode.
     */
    private static void applyShadowBlend (Array<Material> loadedMaterials) {
        // Registers a multiplicative mode for the id Material__Shadow in the shared static map if
        // it is absent, so every later caller sees it too.
        if (ModelUtils.blendModes.get("Material__Shadow") == null) {
            ModelUtils.blendModes.put("Material__Shadow", ModelUtils.BlendMode.ALPHA_MODE_MULT);
        }

        Map<String, ModelUtils.BlendMode> blendModes = ModelUtils.blendModes;
        if (blendModes == null || blendModes.isEmpty()) return;

        for (Material mat : loadedMaterials) {
            final ModelUtils.BlendMode mode = blendModes.get(mat.id);
            if (mode == null) continue;

            // Any material with a registered mode loses depth testing; modes other than the two
            // below get no blending change.
            mat.set(new DepthTestAttribute(false));
            switch (mode) {
            case ALPHA_MODE_MULT:
                // Multiply: the result is destination colour times source colour, so a source of
                // 0.5 halves what lies behind it.
                mat.set(new BlendingAttribute(GL30.GL_ZERO, GL30.GL_SRC_COLOR, 1f));
                break;
            case ALPHA_MODE_ADD:
                // Additive: source and destination colours are summed.
                mat.set(new BlendingAttribute(GL30.GL_ONE, GL30.GL_ONE, 1f));
                break;
            }
        }
    }

    /**
     * Changes the instance's own materials in place.
     */
    public static void applyAlphaModes (ModelInstance instance) {
        applyShadowBlend(instance.materials);
    }

    private void loadMaterials (Iterable<ModelMaterial> materials, final TextureProvider textureProvider) {
        for (final ModelMaterial mtl : materials) {
            MaterialWithIds material = new MaterialWithIds();
            // Each model material must be a ModelUtils.IdMaterial; its id list is used when
            // present, and otherwise its single id becomes a one-element list.
            if (((ModelUtils.IdMaterial) mtl).ids != null) {
                material.ids = ((ModelUtils.IdMaterial) mtl).ids;
            } else {
                material.ids = new Array<String>(1);
                material.ids.add(((ModelUtils.IdMaterial) mtl).id);
            }
            // Receives the model material, the texture provider, this set's disposables list and
            // the new material to fill.
            UvTextureAttribute.applyModelMaterial(((ModelUtils.IdMaterial) mtl), textureProvider, disposables, material);
            this.materials.add(material);
        }
    }

    public final Iterable<Disposable> getDisposables () {
        return disposables;
    }

    @Override
    public void dispose () {
        // Disposes every resource collected in the list.
        for (Disposable disposable : disposables)
            disposable.dispose();
    }

    /**
     * A {@link Material} that applies to one or more material ids.
     */
    public static final class MaterialWithIds extends Material {

        public Array<String> ids;

        public MaterialWithIds () {
        }

        /**
         * Copies all attributes of the source and uses its id as the only id. It then swaps each
         * texture attribute for a UvTextureAttribute built from it, so the casts in
         * applyMaterialOverrides succeed for materials built this way.
         */
        public MaterialWithIds (final Material srcMaterial) {
            super(srcMaterial);
            this.ids = new Array<String>(1);
            this.ids.add(srcMaterial.id);

            Array<Attribute> texAttributes = new Array<>();
            srcMaterial.get(texAttributes,
                    TextureAttribute.Diffuse | TextureAttribute.Specular | TextureAttribute.Bump | TextureAttribute.Normal
                            | TextureAttribute.Ambient | TextureAttribute.Emissive | TextureAttribute.Reflection);
            for (Attribute a : texAttributes) {
                this.attributes.removeValue(a, false);
                final UvTextureAttribute replaceAttribute = new UvTextureAttribute((TextureAttribute) a);
                this.attributes.add(replaceAttribute);
            }
        }
    }
}
