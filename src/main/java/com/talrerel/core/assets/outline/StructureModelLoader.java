/*
 * Reads a JSON structure file into a StructureModel in the asset manager's two phases. loadAsync
 * parses the file and parks the model in a field, then loadSync hands it out and clears the field.
 * With that one field between the phases, each loadAsync has to be followed by its loadSync before
 * another file is parsed.
 */
package com.talrerel.core.assets.outline;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.outline.io.StructureModel;

/**
 * Loads a {@link StructureModel} from a JSON file: a "type" string and a flat "vertices" array of
 * x, y, z values.
 */
public final class StructureModelLoader
		extends AsynchronousAssetLoader<StructureModel, StructureModelLoader.StructureModelParameters> {

	public static final class StructureModelParameters extends AssetLoaderParameters<StructureModel> {
	}

	protected final BaseJsonReader jsonReader;

	/** Holds the result between loadAsync and loadSync. */
	private StructureModel structure;

	public StructureModelLoader(final BaseJsonReader jsonReader, final FileHandleResolver resolver) {
		super(resolver);
		this.jsonReader = jsonReader;
	}

	@Override
	public Array<AssetDescriptor> getDependencies(final String fileName, final FileHandle file,
			final StructureModelParameters parameter) {
		// Null tells the asset manager there is nothing else to load first.
		return null;
	}

	@Override
	public void loadAsync(final AssetManager manager, final String fileName, final FileHandle file,
			final StructureModelParameters parameter) {
		final JsonValue json = jsonReader.parse(file);
		final StructureModel model = new StructureModel();
		// A missing type gives null rather than an error.
		model.type = json.getString("type", null);
		final JsonValue vertices = json.get("vertices");
		if (vertices != null) {
			final float[] values = vertices.asFloatArray();
			// The bound i + 2 < length reads whole triples only: with 7 values, triples start at 0
			// and 3, and the seventh value is dropped.
			for (int i = 0; i + 2 < values.length; i += 3) {
				model.vertices.add(new Vector3(values[i], values[i + 1], values[i + 2]));
			}
		}
		this.structure = model;
	}

	@Override
	public StructureModel loadSync(final AssetManager manager, final String fileName, final FileHandle file,
			final StructureModelParameters parameter) {
		final StructureModel result = this.structure;
		// Cleared so the loader does not keep the model after handing it out.
		this.structure = null;
		return result;
	}
}
