package com.talrerel.model.loader;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMeshPart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNode;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNodePart;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;
import com.talrerel.scene.assets.UvTextureAttribute;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a bounded model: keeps the bounding box of each mesh and the uv scale of each material.
 */
public class BoundedModel extends Model{
	/** The bounding boxes of the meshes, by mesh hash code **/
	private final HashMap<Integer, BoundingBox> boundingBoxes;
	/** bone transforms by node part **/
	private final ObjectMap<NodePart, ArrayMap<String, Matrix4>> bonesByPart;
	/** uv scales by material ID **/
	public HashMap<String, Vector2> uvScales;

	/**
	 * Creates empty lookups with no meshes, so every bounding box and uv scale lookup finds
	 * nothing.
	 */
	public BoundedModel()
	{
		boundingBoxes = new HashMap<Integer, BoundingBox>();
		bonesByPart = new ObjectMap<NodePart, ArrayMap<String,Matrix4>>();
		uvScales = new HashMap<String, Vector2>();
	}

	public BoundedModel(final ModelData modelData, final TextureProvider textureProvider) {
		// The super constructor already calls convertMaterial while the fields of this class are
		// still unset, so convertMaterial must not use them.
		super(modelData, textureProvider);

		boundingBoxes = new HashMap<Integer, BoundingBox>();
		bonesByPart = new ObjectMap<NodePart, ArrayMap<String,Matrix4>>();
		uvScales = new HashMap<String, Vector2>();
		
		buildUvScales(modelData);
		computeBoundingBoxes();
	}
	
	public final BoundingBox getBoundingBox(int number)
	{
		// The key is the mesh's hashCode(), not a mesh index. Returns null for meshes whose box
		// could not be computed.
		return boundingBoxes.get(number);
	}

	@Override
	public void dispose() {
		boundingBoxes.clear();
		uvScales.clear();
		super.dispose();
	}

	private void computeBoundingBoxes() {
		for (Mesh mesh: meshes)
		{
			try {
				// A mesh whose box throws has no entry.
				boundingBoxes.put(mesh.hashCode(), mesh.calculateBoundingBox());
			} catch (GdxRuntimeException e) {
				// meshes without a computable bounding box are skipped
			}
		}
	}
	
	@Override
	protected Material convertMaterial(final ModelMaterial mtl, final TextureProvider textureProvider) {
		final Material result = new Material();
		result.id = mtl.id;
		
		UvTextureAttribute.applyModelMaterial(mtl, textureProvider, disposables, result);

		return result;
	}
	
	private void buildUvScales(final ModelData data)
	{
		final Iterable<ModelNode> nodes = data.nodes;
		final HashMap<String, String> ids = new HashMap<String, String>();
		
		// map material ID to mesh part ID for every node
		for (final ModelNode node : nodes)
		{
			// When a material id appears under several nodes, the later node's mesh part wins.
			ids.putAll(mapMaterialsToMeshParts(node));
		}
		
		// store the uv scale of the mesh part of every material
		for (final Map.Entry<String, String> node : ids.entrySet())
		{
			final String nodeKey = node.getKey();
			
			// find meshPart id
			for (final ModelMesh m : data.meshes)
			{
				for (final ModelMeshPart meshPart : m.parts)
				{
					try {
						final JsonModelLoader.UvMeshPart uvMeshPart = (JsonModelLoader.UvMeshPart) meshPart;
						
						// Mesh part ids are matched with case, as the loader only
						// rejects duplicates with the same case.
						if (uvMeshPart.id.equals(node.getValue()))
						{
							if (uvMeshPart.uvScale != null)
							{
								// The vector is copied, so the model's scale does not change if
								// the ModelData vector does.
								uvScales.put(nodeKey, uvMeshPart.uvScale.cpy());
							}
						}
					}
					catch (final ClassCastException ignored)
					{
						// mesh parts of other types carry no uv scale
					}
				}
			}
		}
	}
	
	/** maps every material ID to its mesh part ID (recursively) **/
	private HashMap<String,String> mapMaterialsToMeshParts(ModelNode node)
	{
		final HashMap<String, String> map = new HashMap<String, String>();
		
		if (node.parts != null)
		{
			for (final ModelNodePart part : node.parts)
			{
				// A material used by several parts keeps the last part. Children are merged
				// afterwards, so their mappings override the node's own.
				map.put(part.materialId, part.meshPartId);
			}
		}
		
		if (node.children != null)
		{
			for (final ModelNode n : node.children)
			{
				map.putAll(mapMaterialsToMeshParts(n));
			};
		}
		
		return map;
	}
}
