/*
 * Loads 3D model assets through libGDX's AssetManager in two phases, and subclasses do the file
 * parsing. getDependencies parses the file and stores the resulting ModelData in a pending list
 * under the asset's file name. It also reports each material texture as a Texture dependency.
 * Later the manager calls loadSync, which takes that data back out of the list and builds a
 * BoundedModel whose textures come from the manager. The pending list is the only state the two
 * phases share, so loadSync finds data only after getDependencies has run for the same file name,
 * while createInstance is a separate path that uses neither the manager nor the list.
 */
package com.talrerel.model.loader;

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
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.Iterator;

/**
 * Loads {@link BoundedModel} instances through the {@link AssetManager}, declaring the model's textures as dependencies.
 */
public abstract class ModelLoader<P extends ModelLoader.ModelLoaderParameters> extends AsynchronousAssetLoader<BoundedModel, P> {
    /**
     * Per-load options; the constructor gives every texture linear min and mag filtering and
     * repeat wrapping in both directions.
     */
    public static final class ModelLoaderParameters extends AssetLoaderParameters<BoundedModel> {
        /**
         * Parameters passed to the {@link TextureLoader} for the model's textures.
         */
        public TextureLoader.TextureParameter textureParameter = new TextureLoader.TextureParameter();

        public ModelLoaderParameters () {
            textureParameter.minFilter = Texture.TextureFilter.Linear;
            textureParameter.magFilter = Texture.TextureFilter.Linear;
            textureParameter.wrapU = Texture.TextureWrap.Repeat;
            textureParameter.wrapV = Texture.TextureWrap.Repeat;
        }
    }

    /**
     * Guarded by its own monitor because the manager may call getDependencies and loadSync from
     * different threads.
     */
    protected Array<ObjectMap.Entry<String, ModelData>> pendingModels = new Array<ObjectMap.Entry<String, ModelData>>();
    /**
     * Used whenever the manager passes null parameters.
     */
    protected ModelLoaderParameters defaultParameters = new ModelLoaderParameters();

    public ModelLoader (FileHandleResolver resolver) {
        super(resolver);
    }

    /**
     * Returns the {@link ModelData} for the given file name.
     */
    public abstract ModelData loadModel (String fileName);

    /**
     * Parses the given file into a new {@link ModelData}. Used when resolving the dependencies of a model.
     */
    public abstract ModelData parseModel (FileHandle handle);

    /**
     * Creates a new {@link BoundedModel} from the specified fileName, using the TextureProvider, or returns null if no
     * model data is found.
     */
    public final BoundedModel createInstance (String fileName, TextureProvider textureProvider) {
        // Unlike loadSync, this uses the caller's texture provider and removes nothing from the
        // model's managed disposables; missing data gives null rather than an exception.
        ModelData modelStatic = loadModel(fileName);
        if (modelStatic == null) {
            return null;
        } else {
            return new BoundedModel(modelStatic, textureProvider);
        }
    }

    /**
     * Left empty because parsing happens in getDependencies and building happens in loadSync.
     */
    @Override
    public void loadAsync (AssetManager manager, String fileName, FileHandle file, P parameter) {
    }

    @Override
    public Array<AssetDescriptor> getDependencies (String fileName, FileHandle file, P parameters) {
        Array<AssetDescriptor> deps = new Array();
        ModelData loaded = parseModel(file);
        // A null parse yields no dependencies and no pending entry, so loadSync later returns null
        // for this file.
        if (loaded != null) {
            ObjectMap.Entry<String, ModelData> modelEntry = new ObjectMap.Entry();
            modelEntry.key = fileName;
            modelEntry.value = loaded;

            synchronized (pendingModels) {
                pendingModels.add(modelEntry);
            }

            final TextureLoader.TextureParameter textureParameter = parameters == null ? defaultParameters.textureParameter : parameters.textureParameter;
            for (ModelMaterial modelMaterial : loaded.materials) {
                if (modelMaterial.textures != null) {
                    for (ModelTexture modelTexture : modelMaterial.textures) {
                        // One descriptor per texture reference, all with the same texture
                        // parameters; a texture referenced by two materials is listed twice.
                        deps.add(new AssetDescriptor(modelTexture.fileName, Texture.class, textureParameter));
                    }
                }
            }
        }
        return deps;
    }

    @Override
    public BoundedModel loadSync (AssetManager manager, String fileName, FileHandle file, P parameters) {
        ModelData model = null;
        // Matches on the exact file name string stored by getDependencies and removes the entry,
        // so finished loads do not stay in the list.
        synchronized (pendingModels) {
            for (int i = 0; i < pendingModels.size; i++) {
                if (pendingModels.get(i).key.equals(fileName)) {
                    model = pendingModels.get(i).value;
                    pendingModels.removeIndex(i);
                }
            }
        }
        if (model == null) return null;

        BoundedModel instance = new BoundedModel(model, new TextureProvider.AssetTextureProvider(manager));
        // These textures were obtained from the manager through AssetTextureProvider, so they are
        // removed here and their disposal is left to the manager when the asset is unloaded.
        Iterator<Disposable> it = instance.getManagedDisposables().iterator();
        while (it.hasNext()) {
            Disposable disposable = it.next();
            if (disposable instanceof Texture) it.remove();
        }
        return instance;
    }
}
