/*
 * Loads a MaterialSet asset from a JSON model file through AssetManager. It uses the same
 * two-phase pattern as the abstract model loader. getDependencies reads and parses the file into
 * ModelData, stores it in a pending list keyed by file name and returns the material textures as
 * dependencies. loadSync then removes that entry and turns it into a MaterialSet backed by the
 * manager's textures. parseModel checks the version header and passes the rest of the JSON to
 * ModelUtils.populateModel, and loadModel sends an in-memory JSON string through the same path
 * without involving the manager.
 */
package com.talrerel.model.material;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.model.data.ModelTexture;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.talrerel.scene.assets.ModelUtils;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

/** Loads a {@link MaterialSet} from a JSON model file. */
public final class JsonModelLoader extends AsynchronousAssetLoader<MaterialSet, JsonModelLoader.JsonLoaderParameters> {
    /**
     * Constructor defaults give every texture the model references linear min and mag filtering
     * and repeat wrapping on both axes.
     */
    static public final class JsonLoaderParameters extends AssetLoaderParameters<MaterialSet> {
        /** Parameters passed to the {@link TextureLoader} for the model's textures. */
        public TextureLoader.TextureParameter textureParameter = new TextureLoader.TextureParameter();

        public JsonLoaderParameters () {
            textureParameter.minFilter = Texture.TextureFilter.Linear;
            textureParameter.magFilter = Texture.TextureFilter.Linear;
            textureParameter.wrapU = Texture.TextureWrap.Repeat;
            textureParameter.wrapV = Texture.TextureWrap.Repeat;
        }
    }

    /**
     * Passed to ModelUtils.populateModel on every parse.
     */
    static private final boolean DEFAULT_LENIENT = true;

    /** Json Reader. */
    protected final BaseJsonReader jsonReader;

    /**
     * Shared between getDependencies and loadSync, which the manager may call on different
     * threads, hence the synchronized blocks.
     */
    protected final Array<ObjectMap.Entry<String, ModelData>> pendingModels = new Array<ObjectMap.Entry<String, ModelData>>();
    protected JsonLoaderParameters defaultParameters = new JsonLoaderParameters();
    /**
     * Set by each parseModel call from the file's version and read only within that call, so after
     * a load it reflects the last file parsed.
     */
    private boolean isVersion2;

    /** @param jsonReader The {@link BaseJsonReader} to be used to parse the JSON. */
    public JsonModelLoader (final BaseJsonReader jsonReader, FileHandleResolver resolver) {
        super(resolver);
        this.jsonReader = jsonReader;
    }

    /**
     * Takes the JSON text itself, not a file name; the bytes use the platform default charset, and
     * the empty path prefix is passed on to populateModel.
     */
    public final ModelData loadModel (final String jsonString) {
        JsonValue json = jsonReader.parse(new ByteArrayInputStream(jsonString.getBytes()));
        return parseModel("", json);
    }

    private ModelData parseModel (String pathPrefix, JsonValue json) {
        ModelData model = new ModelData();
        // require throws when the JSON has no version entry; only its first two numbers are read.
        JsonValue versionValue = json.require("version");
        model.version[0] = versionValue.getShort(0);
        model.version[1] = versionValue.getShort(1);

        // Only 0.1 and 2.0 are accepted; for example [2, 0] selects the version 2 handling, while
        // [1, 0] throws.
        if ((model.version[0] == 0 && model.version[1] == 1)) {
            isVersion2 = false;
        } else if (model.version[0] == 2 && model.version[1] == 0) {
            isVersion2 = true;
        } else {
            throw new GdxRuntimeException("Model version not supported");
        }

        ModelUtils.populateModel(model, json, pathPrefix, isVersion2, DEFAULT_LENIENT);

        return model;
    }

    @Override
    protected final void finalize () throws Throwable {
        // The static blend-mode registry is shared by every user of ModelUtils, so it stays.
        super.finalize();
    }

    @Override
    public final void loadAsync (final AssetManager manager, final String fileName, final FileHandle file,
            final JsonLoaderParameters parameters) {
    }

    @Override
    public final Array<AssetDescriptor> getDependencies (final String fileName, final FileHandle file,
            final JsonLoaderParameters parameters) {
        final Array<AssetDescriptor> deps = new Array<AssetDescriptor>();

        // The file is read here rather than in the empty loadAsync, so parsing runs when the
        // manager resolves dependencies.
        JsonValue json = jsonReader.parse(file);

        // The model file's parent directory is passed to populateModel as the path prefix for this
        // model.
        ModelData loaded = parseModel(file.parent().path(), json);

        // There is no null check because parseModel either returns a model or throws.
        final ObjectMap.Entry<String, ModelData> modelEntry = new ObjectMap.Entry<String, ModelData>();
        modelEntry.key = fileName;
        modelEntry.value = loaded;

        synchronized (pendingModels) {
            pendingModels.add(modelEntry);
        }

        // Null parameters fall back to this loader's defaults; each texture of each material
        // becomes a Texture dependency with these settings.
        final TextureLoader.TextureParameter textureParameter = parameters == null ? defaultParameters.textureParameter : parameters.textureParameter;
        for (final ModelMaterial modelMaterial : loaded.materials) {
            if (modelMaterial.textures != null) {
                for (final ModelTexture modelTexture : modelMaterial.textures) {
                    deps.add(new AssetDescriptor(modelTexture.fileName, Texture.class, textureParameter));
                }
            }
        }
        return deps;
    }

    @Override
    public final MaterialSet loadSync (final AssetManager manager, final String fileName, final FileHandle file,
            final JsonLoaderParameters parameters) {
        ModelData model = null;
        // Finds the entry that getDependencies stored for this exact file name and removes it, so
        // each pending model is consumed once.
        synchronized (pendingModels) {
            for (int i = 0; i < pendingModels.size; i++) {
                if (pendingModels.get(i).key.equals(fileName)) {
                    model = pendingModels.get(i).value;
                    pendingModels.removeIndex(i);
                }
            }
        }
        // A file name with no pending entry yields null.
        if (model != null) {
            MaterialSet materialSet = new MaterialSet(model, new TextureProvider.AssetTextureProvider(manager));
            // These textures came from the manager through AssetTextureProvider, so they are
            // dropped from the set's disposables and dispose leaves them to the manager.
            Iterator<Disposable> it = materialSet.getDisposables().iterator();
            while (it.hasNext()) {
                Disposable disposable = it.next();
                if (disposable instanceof Texture) it.remove();
            }
            return materialSet;
        }
        return null;
    }
}
