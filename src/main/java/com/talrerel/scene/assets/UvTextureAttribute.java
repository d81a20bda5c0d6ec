/*
 * Extends the texture attribute with a pivot point and a UV set index, and builds such attributes
 * while turning a loaded model material into a render material. applyModelMaterial copies colours,
 * shininess, blending, alpha test and culling onto the target material. It then loads each
 * referenced texture once per call and registers it for disposal. Finally it attaches one
 * attribute per usage slot, carrying that texture's UV offset, scale, pivot and index.
 */
package com.talrerel.scene.assets;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.model.data.ModelTexture;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.talrerel.model.attribute.AlphaMaskAttribute;

public final class UvTextureAttribute extends TextureAttribute
{
    /**
     * Extra per-texture data beyond the base offset and scale. applyModelMaterial fills the pivot
     * from the source texture, or 0 when it has none, and copies uvIndex as given.
     */
    public float pivotX;
    public float pivotY;
    public int uvIndex;

    /**
     * Private, so within this class only applyModelMaterial creates instances that carry a pivot
     * and UV index. The base class receives type, descriptor, offset and scale.
     */
    private <T extends Texture> UvTextureAttribute(
            long type,
            TextureDescriptor<T> descriptor,
            float offsetU,
            float offsetV,
            float scaleU,
            float scaleV,
            float pivotX,
            float pivotY,
            int uvIndex)
    {
        super(type, descriptor, offsetU, offsetV, scaleU, scaleV);
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.uvIndex = uvIndex;
    }

    /**
     * Only the base attribute state goes through super, so pivotX, pivotY and uvIndex stay at
     * their default of 0.
     */
    public UvTextureAttribute(TextureAttribute attribute)
    {
        super(attribute);
    }

    /**
     * Mutates and returns the given material. Textures it loads are added to disposables, which
     * the caller then owns. modelMaterial must not be null, and any textures it has must all be
     * ModelUtils.ExtendedTexture.
     */
    public static Material applyModelMaterial(
            final ModelMaterial modelMaterial,
            final TextureProvider textureProvider,
            final Array<Disposable> disposables,
            Material material)
    {
        // material.set replaces any attribute of the same type already present. A null colour
        // therefore leaves an existing one untouched rather than clearing it.
        if (modelMaterial.ambient != null)
        {
            material.set(new ColorAttribute(ColorAttribute.Ambient, modelMaterial.ambient));
        }
        if (modelMaterial.diffuse != null)
        {
            material.set(new ColorAttribute(ColorAttribute.Diffuse, modelMaterial.diffuse));
        }
        if (modelMaterial.specular != null)
        {
            material.set(new ColorAttribute(ColorAttribute.Specular, modelMaterial.specular));
        }
        if (modelMaterial.emissive != null)
        {
            material.set(new ColorAttribute(ColorAttribute.Emissive, modelMaterial.emissive));
        }
        if (modelMaterial.reflection != null)
        {
            material.set(new ColorAttribute(ColorAttribute.Reflection, modelMaterial.reflection));
        }
        // A shininess of 0 or below adds no attribute.
        if (modelMaterial.shininess > 0f)
        {
            material.set(new FloatAttribute(FloatAttribute.Shininess, modelMaterial.shininess));
        }

        // Built once because two paths may apply it: an opacity other than 1, or alpha testing.
        // For example, opacity 0.4 blends at 0.4, and opacity 1 with alphaTest still blends, at
        // full opacity.
        final BlendingAttribute blendingAttribute =
                new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, modelMaterial.opacity);
        if (modelMaterial.opacity != 1.0f)
        {
            material.set(blendingAttribute);
        }

        try
        {
            // A plain ModelMaterial fails this cast, and the catch below then skips alpha test and
            // culling, since only ExtendedMaterial carries those flags.
            final ModelUtils.ExtendedMaterial extendedMaterial = (ModelUtils.ExtendedMaterial) modelMaterial;
            if (extendedMaterial.alphaTest)
            {
                // Sets the alpha test cutoff at one half, and adds blending even when opacity is
                // exactly 1.
                material.set(FloatAttribute.createAlphaTest(0.5f));
                material.set(blendingAttribute);
            }
            if (extendedMaterial.disableCulling)
            {
                // GL_NONE turns off face culling, so both sides of each face are drawn.
                material.set(IntAttribute.createCullFace(GL20.GL_NONE));
            }
        }
        catch (ClassCastException ignored) {}

        // Cache local to this call and keyed by file name, so a file used in several slots is
        // loaded only once.
        ObjectMap<String, Texture> textures = new ObjectMap<>();
        if (modelMaterial.textures != null)
        {
            for (ModelTexture modelTexture : modelMaterial.textures)
            {
                // This cast is not caught, so a plain ModelTexture makes the method throw
                // ClassCastException.
                final ModelUtils.ExtendedTexture extendedTexture = (ModelUtils.ExtendedTexture) modelTexture;
                Texture texture;
                if (textures.containsKey(extendedTexture.fileName))
                {
                    texture = textures.get(extendedTexture.fileName);
                }
                else
                {
                    // Only the first use of a file name in this call reaches the provider.
                    texture = textureProvider.load(extendedTexture.fileName);
                    textures.put(extendedTexture.fileName, texture);
                    // Uses identity comparison, because the provider may return a texture already
                    // listed from an earlier material, and each texture must appear only once for
                    // disposal.
                    if (!disposables.contains(texture, true))
                    {
                        disposables.add(texture);
                    }
                }

                // The descriptor copies the texture's own filters and wrap modes, so the attribute
                // samples it with the texture's current settings.
                final TextureDescriptor<Texture> descriptor = new TextureDescriptor<>(texture);
                descriptor.minFilter = texture.getMinFilter();
                descriptor.magFilter = texture.getMagFilter();
                descriptor.uWrap = texture.getUWrap();
                descriptor.vWrap = texture.getVWrap();

                // A missing translation means an offset of 0.
                final float offsetU =
                        extendedTexture.uvTranslation == null ? 0f : extendedTexture.uvTranslation.x;
                final float offsetV =
                        extendedTexture.uvTranslation == null ? 0f : extendedTexture.uvTranslation.y;

                // A missing scaling means a scale of 1; for example, a null uvScaling gives (1,
                // 1), the unscaled mapping.
                final float scaleU =
                        extendedTexture.uvScaling == null ? 1f : extendedTexture.uvScaling.x;
                final float scaleV =
                        extendedTexture.uvScaling == null ? 1f : extendedTexture.uvScaling.y;

                // A missing pivot places it at (0, 0).
                final float pivotX =
                        extendedTexture.pivot == null ? 0f : extendedTexture.pivot.x;
                final float pivotY =
                        extendedTexture.pivot == null ? 0f : extendedTexture.pivot.y;
                final int uvIndex = extendedTexture.uvIndex;

                // The usage picks the attribute type, and the cases below differ only in that
                // type. A usage with no case adds no attribute, but its texture stays loaded and
                // listed in disposables.
                switch (extendedTexture.usage)
                {
                    case ModelTexture.USAGE_AMBIENT:
                        material.set(
                                new UvTextureAttribute(
                                        TextureAttribute.Ambient,
                                        descriptor,
                                        offsetU,
                                        offsetV,
                                        scaleU,
                                        scaleV,
                                        pivotX,
                                        pivotY,
                                        uvIndex));
                        break;
                    case ModelTexture.USAGE_BUMP:
                        material.set(
                                new UvTextureAttribute(
                                        TextureAttribute.Bump,
                                        descriptor,
                                        offsetU,
                                        offsetV,
                                        scaleU,
                                        scaleV,
                                        pivotX,
                                        pivotY,
                                        uvIndex));
                        break;
                    case ModelTexture.USAGE_DIFFUSE:
                        material.set(
                                new UvTextureAttribute(
                                        TextureAttribute.Diffuse,
                                        descriptor,
                                        offsetU,
                                        offsetV,
                                        scaleU,
                                        scaleV,
                                        pivotX,
                                        pivotY,
                                        uvIndex));
                        break;
                    case ModelTexture.USAGE_EMISSIVE:
                        material.set(
                                new UvTextureAttribute(
                                        TextureAttribute.Emissive,
                                        descriptor,
                                        offsetU,
                                        offsetV,
                                        scaleU,
                                        scaleV,
                                        pivotX,
                                        pivotY,
                                        uvIndex));
                        break;
                    case ModelTexture.USAGE_NORMAL:
                        material.set(
                                new UvTextureAttribute(
                                        TextureAttribute.Normal,
                                        descriptor,
                                        offsetU,
                                        offsetV,
                                        scaleU,
                                        scaleV,
                                        pivotX,
                                        pivotY,
                                        uvIndex));
                        break;
                    case ModelTexture.USAGE_REFLECTION:
                        material.set(
                                new UvTextureAttribute(
                                        TextureAttribute.Reflection,
                                        descriptor,
                                        offsetU,
                                        offsetV,
                                        scaleU,
                                        scaleV,
                                        pivotX,
                                        pivotY,
                                        uvIndex));
                        break;
                    case ModelTexture.USAGE_SPECULAR:
                        material.set(
                                new UvTextureAttribute(
                                        TextureAttribute.Specular,
                                        descriptor,
                                        offsetU,
                                        offsetV,
                                        scaleU,
                                        scaleV,
                                        pivotX,
                                        pivotY,
                                        uvIndex));
                        break;
                    case ModelTexture.USAGE_TRANSPARENCY:
                        // Transparency maps to AlphaMaskAttribute instead of this class. It gets
                        // the same UV data and no type argument.
                        material.set(
                                new AlphaMaskAttribute(
                                        descriptor,
                                        offsetU,
                                        offsetV,
                                        scaleU,
                                        scaleV,
                                        pivotX,
                                        pivotY,
                                        uvIndex));
                        break;
                }
            }
        }

        // Returns the same instance that was passed in, now holding the new attributes.
        return material;
    }
}
