/*
 * Loads an outline asset for the asset manager from a JSON file with a required id, a required
 * path string and an optional materials list. loadAsync parses the file, runs the path through a
 * PathParser into a PathRecorder, flips it vertically and builds an Outline from the first
 * recorded stroke; loadSync then hands that Outline back. The pending outline lives in one field
 * between the two calls.
 */
package com.talrerel.outline.io;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.JsonValue;

public final class OutlineLoader extends AsynchronousAssetLoader {

	protected final BaseJsonReader jsonReader;

	/**
	 * Set by loadAsync and cleared by loadSync, so one loader instance holds at most one pending
	 * outline at a time.
	 */
	private Outline outline;

	public OutlineLoader(BaseJsonReader jsonReader, FileHandleResolver fileHandleResolver) {
		super(fileHandleResolver);
		this.jsonReader = jsonReader;
	}

	

	@Override
	public final Array getDependencies(String s, FileHandle fileHandle, AssetLoaderParameters assetLoaderParameters) {
		// Declares no other assets that must be loaded first.
		return null;
	}

	@Override
	public final void loadAsync(AssetManager assetManager, String modelFilename, FileHandle modelFileHandle, AssetLoaderParameters assetLoaderParameters) {
		//regular json field extraction
		JsonValue json = jsonReader.parse(modelFileHandle);
		String id = json.require("id").asString();
		JsonValue materialsJV = json.get("materials");
		// Stays null when materials is absent or has no children; only the first material's id is
		// used.
		String materialId = null;
		JsonValue firstMaterial;
		if (materialsJV != null && (firstMaterial = materialsJV.child()) != null) {
			materialId = firstMaterial.get("id").asString();
		}
		String path = json.require("path").asString();

		//Translation file data to model instance
		PathParser builder = new PathParser();
		PathRecorder recorder = new PathRecorder();
		builder.setListener(recorder);
		builder.parse(path);
		recorder.flipVertically();
		Array<Vector2> outlinePoints = recorder.strokes.first();
		this.outline = new Outline(id, materialId, outlinePoints);

	}

	@Override
	public final Object loadSync(AssetManager assetManager, String localPathFile, FileHandle modelHandle, AssetLoaderParameters assetLoaderParameters) {
		Outline outlineToReturn = this.outline;
		// Cleared so the loader keeps no reference to an outline it has already returned.
		this.outline = null;
		return outlineToReturn;
	}
	

}
