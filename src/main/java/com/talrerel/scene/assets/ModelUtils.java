/*
 * Turns the "materials" array of a JSON model or material-set file into ExtendedMaterial or
 * IdMaterial entries appended to a ModelData. It parses colours, textures, uv translation, scaling
 * and pivot, and for v20 files also alpha test, culling and blend mode. Two static maps persist
 * across calls: uv scalings by texture path and blend modes by material id, so the order in which
 * files are read decides what later textures and lookups get. readUvScales and populateModel both
 * run the one parsing loop; they differ in the material type they create and in whether the set's
 * ids are read.
 */
package com.talrerel.scene.assets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.model.data.ModelTexture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the materials of model and material files, with the extended texture and material entries
 * (uv transform, pivot, uv index, alpha test, culling, blend mode).
 */
public final class ModelUtils
{
    /** uv scalings read so far, by texture file; a texture declared without one takes its file's */
    public static final Map<String, Vector2> cache = new HashMap<String, Vector2>();

    /** blend modes read so far, by material id */
    public static final Map<String, BlendMode> blendModes = new HashMap<String, BlendMode>();

    public enum BlendMode
    {
        ALPHA_MODE_BLEND, ALPHA_MODE_MULT, ALPHA_MODE_ADD
    }

    /**
     * Material with the alpha test and culling flags.
     */
    public static class ExtendedMaterial extends ModelMaterial
    {
        public boolean alphaTest;
        public boolean disableCulling;
    }

    /**
     * Material of a material set, which applies to the material ids it lists.
     */
    public static class IdMaterial extends ExtendedMaterial
    {
        /**
         * Null when the entry has no "ids" field.
         */
        public Array<String> ids;
    }

    /**
     * Texture with a uv pivot and the index of the uv set it uses.
     */
    public static class ExtendedTexture extends ModelTexture
    {
        /**
         * Null unless a v20 texture has a "pivot" entry.
         */
        public Vector2 pivot;
        /**
         * Zero unless set by a v20 texture's "uvIndex".
         */
        public int uvIndex;
    }

    /**
     * The class has only static members; the private constructor prevents instances.
     */
    private ModelUtils() {}

    /**
     * Reads a [u, v] pair; anything else gives the defaults.
     */
    public static Vector2 parseUvScale(final JsonValue value, final float defaultU, final float defaultV)
    {
        // A one-element or non-array value falls back to both defaults, not just the missing one;
        // for example, [0.5] with defaults 1, 1 gives (1, 1).
        if (value != null && value.isArray() && value.size >= 2)
        {
            return new Vector2(value.getFloat(0), value.getFloat(1));
        }
        return new Vector2(defaultU, defaultV);
    }

    /**
     * Reads the materials of a model, with the uv transform of their textures.
     */
    public static void readUvScales(
            final ModelData model,
            final JsonValue json,
            final String pathPrefix,
            final boolean v20,
            final boolean lenient)
    {
        // Creates plain ExtendedMaterial instances: any "ids" entries are ignored, and model.id is
        // left as it was.
        parseMaterials(model, json, pathPrefix, v20, lenient, false);
    }

    /**
     * Reads the materials of a material set, with the material ids each applies to.
     */
    public static void populateModel(
            final ModelData model,
            final JsonValue json,
            final String pathPrefix,
            final boolean v20,
            final boolean lenient)
    {
        // A missing id becomes the empty string rather than null.
        model.id = json.getString("id", "");
        parseMaterials(model, json, pathPrefix, v20, lenient, true);
    }

    private static void parseMaterials(
            final ModelData model,
            final JsonValue json,
            final String pathPrefix,
            final boolean v20,
            final boolean lenient,
            final boolean withIds)
    {
        // A file with no materials leaves model.materials unchanged.
        final JsonValue materials = json.get("materials");
        if (materials == null)
        {
            return;
        }
        // This is only a capacity hint: existing materials stay, and new ones are appended after
        // them.
        model.materials.ensureCapacity(materials.size);
        for (JsonValue material = materials.child; material != null; material = material.next)
        {
            // Created as IdMaterial when withIds is set, which the casts below rely on.
            final ExtendedMaterial jsonMaterial = withIds ? new IdMaterial() : new ExtendedMaterial();

            final String id = material.getString("id", null);
            if (id == null)
            {
                // A missing material id always throws, even in lenient mode; lenient covers
                // textures only.
                throw new GdxRuntimeException("Material needs an id.");
            }
            jsonMaterial.id = id;

            // Absent colours stay null; see parseColor for the size rule.
            jsonMaterial.diffuse = parseColor(material.get("diffuse"));
            jsonMaterial.ambient = parseColor(material.get("ambient"));
            jsonMaterial.emissive = parseColor(material.get("emissive"));
            jsonMaterial.specular = parseColor(material.get("specular"));
            jsonMaterial.reflection = parseColor(material.get("reflection"));
            // Defaults are shininess 0 and opacity 1, fully opaque.
            jsonMaterial.shininess = material.getFloat("shininess", 0.0f);
            jsonMaterial.opacity = material.getFloat("opacity", 1.0f);

            if (withIds)
            {
                final JsonValue ids = material.get("ids");
                if (ids != null)
                {
                    ((IdMaterial) jsonMaterial).ids = new Array<String>(ids.asStringArray());
                }
            }

            // Pre-v20 files keep alphaTest and disableCulling false and register no blend mode.
            if (v20)
            {
                jsonMaterial.alphaTest = material.getBoolean("alphaTest", false);
                jsonMaterial.disableCulling = material.getBoolean("disableCulling", false);
                final String blend = material.getString("blendMode", null);
                if (blend != null)
                {
                    // Registered for the material and for every material id it applies to.
                    final BlendMode mode = parseBlendMode(blend);
                    // A later material with the same id overwrites the earlier mode, since the map
                    // outlives each call.
                    blendModes.put(id, mode);
                    if (withIds && ((IdMaterial) jsonMaterial).ids != null)
                    {
                        for (final String target : ((IdMaterial) jsonMaterial).ids)
                        {
                            blendModes.put(target, mode);
                        }
                    }
                }
            }

            final JsonValue textures = material.get("textures");
            if (textures != null)
            {
                for (JsonValue texture = textures.child; texture != null; texture = texture.next)
                {
                    final ExtendedTexture jsonTexture = new ExtendedTexture();

                    final String textureId = texture.getString("id", null);
                    final String fileName = texture.getString("filename", null);
                    final String type = texture.getString("type", null);
                    // All three fields are checked before anything is built, so a skipped texture
                    // leaves no partial entry.
                    if (textureId == null || fileName == null || type == null)
                    {
                        // A lenient read drops an incomplete texture.
                        if (lenient)
                        {
                            continue;
                        }
                        throw new GdxRuntimeException("Texture of material '" + id + "' needs an id, a filename and a type.");
                    }
                    jsonTexture.id = textureId;
                    // Joins prefix and file name with exactly one slash: "models" + "wood.png"
                    // gives "models/wood.png", the prefix "models/" gives the same, and an empty
                    // prefix gives "wood.png".
                    jsonTexture.fileName =
                            pathPrefix + ((pathPrefix.length() == 0 || pathPrefix.endsWith("/")) ? "" : "/") + fileName;

                    // Defaults to (0, 0), meaning no offset.
                    jsonTexture.uvTranslation = parseUvScale(texture.get("uvTranslation"), 0f, 0f);

                    final JsonValue scaling = texture.get("uvScaling");
                    if (scaling != null)
                    {
                        // An explicit scaling wins and is stored under the joined path, so later
                        // textures of the same file without their own scaling inherit it.
                        jsonTexture.uvScaling = parseUvScale(scaling, 1f, 1f);
                        // Values are copied into and out of the cache, so editing one material's
                        // scaling never changes the shared entry or another texture.
                        cache.put(jsonTexture.fileName, jsonTexture.uvScaling.cpy());
                    }
                    else if (cache.containsKey(jsonTexture.fileName))
                    {
                        jsonTexture.uvScaling = cache.get(jsonTexture.fileName).cpy();
                    }
                    else
                    {
                        // With no scaling anywhere for this file, the identity (1, 1) is used.
                        jsonTexture.uvScaling = new Vector2(1f, 1f);
                    }

                    if (v20)
                    {
                        final JsonValue pivot = texture.get("pivot");
                        jsonTexture.pivot = pivot == null ? null : parseUvScale(pivot, 0f, 0f);
                        jsonTexture.uvIndex = texture.getInt("uvIndex", 0);
                    }

                    // Matching ignores case, and an unrecognised type becomes USAGE_UNKNOWN rather
                    // than an error.
                    jsonTexture.usage = parseTextureUsage(type);

                    // The textures list is created lazily, so a new material whose textures are
                    // all absent or skipped keeps textures null.
                    if (jsonMaterial.textures == null)
                    {
                        jsonMaterial.textures = new Array<ModelTexture>();
                    }
                    jsonMaterial.textures.add(jsonTexture);
                }
            }

            // Each material is added after all its textures, in file order.
            model.materials.add(jsonMaterial);
        }
    }

    private static BlendMode parseBlendMode(final String value)
    {
        // MULTIPLY and MULT are synonyms, and matching ignores case.
        if (value.equalsIgnoreCase("MULTIPLY") || value.equalsIgnoreCase("MULT"))
        {
            return BlendMode.ALPHA_MODE_MULT;
        }
        if (value.equalsIgnoreCase("ADD"))
        {
            return BlendMode.ALPHA_MODE_ADD;
        }
        // Anything else, including an unrecognised name, gives the default blend mode.
        return BlendMode.ALPHA_MODE_BLEND;
    }

    private static int parseTextureUsage(final String value)
    {
        if (value.equalsIgnoreCase("AMBIENT"))
            return ModelTexture.USAGE_AMBIENT;
        else if (value.equalsIgnoreCase("BUMP"))
            return ModelTexture.USAGE_BUMP;
        else if (value.equalsIgnoreCase("DIFFUSE"))
            return ModelTexture.USAGE_DIFFUSE;
        else if (value.equalsIgnoreCase("EMISSIVE"))
            return ModelTexture.USAGE_EMISSIVE;
        else if (value.equalsIgnoreCase("NONE"))
            return ModelTexture.USAGE_NONE;
        else if (value.equalsIgnoreCase("NORMAL"))
            return ModelTexture.USAGE_NORMAL;
        else if (value.equalsIgnoreCase("REFLECTION"))
            return ModelTexture.USAGE_REFLECTION;
        else if (value.equalsIgnoreCase("SHININESS"))
            return ModelTexture.USAGE_SHININESS;
        else if (value.equalsIgnoreCase("SPECULAR"))
            return ModelTexture.USAGE_SPECULAR;
        else if (value.equalsIgnoreCase("TRANSPARENCY"))
            return ModelTexture.USAGE_TRANSPARENCY;
        return ModelTexture.USAGE_UNKNOWN;
    }

    private static Color parseColor(final JsonValue colorArray)
    {
        if (colorArray == null)
        {
            return null;
        }
        // Only the first three values are read; a fourth is ignored and alpha is always 1, so [1,
        // 0, 0, 0.5] gives opaque red.
        if (colorArray.size >= 3)
        {
            return new Color(colorArray.getFloat(0), colorArray.getFloat(1), colorArray.getFloat(2), 1.0f);
        }
        // Fewer than three values throws regardless of the lenient flag.
        throw new GdxRuntimeException("Expected Color values <> than three.");
    }
}
