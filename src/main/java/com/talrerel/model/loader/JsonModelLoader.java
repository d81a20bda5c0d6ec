/*
 * Turns model JSON of version 0.1 or 2.0 into ModelData. Each mesh yields its vertex attributes
 * and vertices, and each mesh part yields a primitive type, indices and an optional uv scale kept
 * in a UvMeshPart. Both public entry points parse the text with the supplied reader and hand the
 * tree to the private parseModel. That method reads the meshes, then lets ModelUtils read uv
 * scales, then parses the node tree recursively and finally the animations. The tmpRotation field
 * is reused while bone transforms are built, so one instance parses one model at a time.
 */
package com.talrerel.model.loader;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.model.data.ModelAnimation;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMeshPart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNode;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNodeAnimation;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNodeKeyframe;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNodePart;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonValue;
import com.talrerel.scene.assets.ModelUtils;

import java.io.ByteArrayInputStream;

/**
 * Loads model data (meshes, materials, nodes and animations) from JSON, including the optional
 * real uv scale of each mesh part.
 */
public final class JsonModelLoader extends ModelLoader<ModelLoader.ModelLoaderParameters> {
	/** needed tmp var for asset loading **/
	private final Quaternion tmpRotation = new Quaternion ();
	
	/**
	 * Every mesh part this loader creates is of this type. uvScale stays null unless the part
	 * carries "uv_real_scale".
	 */
	public static final class UvMeshPart extends ModelMeshPart {
		public Vector2 uvScale;
	}

	/**
	 * Any BaseJsonReader works here, and whichever one is given decides what input format both
	 * entry points accept.
	 */
	protected final BaseJsonReader jsonReader;

	public JsonModelLoader (final BaseJsonReader jsonReader, final FileHandleResolver resolver) {
		super(resolver);
		this.jsonReader = jsonReader;
	}

	@Override
	public ModelData parseModel (final FileHandle file) {
		// The parent directory's path is used as the path prefix that parseModel hands to
		// ModelUtils.readUvScales.
		final JsonValue json = jsonReader.parse(file);
		return parseModel(file.parent().path(), json);
	}

	@Override
	public ModelData loadModel (final String json) {
		// The string is encoded with the platform default charset, and the prefix is empty because
		// the text has no file location.
		final JsonValue parsed = jsonReader.parse(new ByteArrayInputStream(json.getBytes()));
		return parseModel("", parsed);
	}

	@SuppressWarnings("unchecked")
	private ModelData parseModel (final String pathPrefix, final JsonValue modelJson) {
		ModelData model = new ModelData();
		// A missing "version" throws from require. The first two entries are read as shorts: [0,1]
		// sets v20 to false, [2,0] sets it to true, and [1,0] throws.
		final JsonValue version = modelJson.require("version");
		model.version[0] = version.getShort(0);
		model.version[1] = version.getShort(1);
		// only versions 0.1 and 2.0 are supported
		final boolean v20;
		if (model.version[0] == 0 && model.version[1] == 1) {
			v20 = false;
		} else if (model.version[0] == 2 && model.version[1] == 0) {
			v20 = true;
		} else throw new GdxRuntimeException(
			"Model version not supported");
		// The model id defaults to the empty string when the key is absent.
		model.id = modelJson.getString("id", "");

		final JsonValue meshes = modelJson.get("meshes");

		if (meshes != null) {
			// "meshes" is optional; when it is absent the model is left with no meshes.
			model.meshes.ensureCapacity(meshes.size);

			for (JsonValue mesh = meshes.child; mesh != null; mesh = mesh.next) {
				ModelMesh jsonMesh = new ModelMesh();

				jsonMesh.id = mesh.getString("id", "");

				JsonValue attributes = mesh.require("attributes");
				Array<VertexAttribute> attributesarray = new Array<VertexAttribute>();
				// i counts bone weight units, j counts texture coordinate units
				int i = 0, j = 0;
				for (JsonValue attribute = attributes.child; attribute != null; attribute = attribute.next) {
					String value = attribute.asString();
					if (value.equals("POSITION")) {
						attributesarray.add(VertexAttribute.Position());
					} else if (value.equals("NORMAL")) {
						attributesarray.add(VertexAttribute.Normal());
					} else if (value.equals("COLOR")) {
						attributesarray.add(VertexAttribute.ColorUnpacked());
					} else if (value.equals("COLORPACKED")) {
						attributesarray.add(VertexAttribute.ColorPacked());
					} else if (value.equals("TANGENT")) {
						attributesarray.add(VertexAttribute.Tangent());
					} else if (value.equals("BINORMAL")) {
						attributesarray.add(VertexAttribute.Binormal());
					} else if (value.startsWith("TEXCOORD")) {
						j++;
						attributesarray.add(VertexAttribute.TexCoords(j - 1));
					} else if (value.startsWith("BLENDWEIGHT")) {
						i++;
						attributesarray.add(VertexAttribute.BoneWeight(i - 1));
					} else
						throw new GdxRuntimeException(
							"Unknown vertex attribute '"
								+ value
								+ "', should be one of position, normal, uv, tangent or binormal");
				}
				// The order of the attributes is kept, and it fixes the vertex layout that the
				// flat "vertices" float array must follow.
				VertexAttribute[] array = new VertexAttribute[attributesarray.size];
				for (int k = 0; k < array.length; k++) {
					array[k] = attributesarray.get(k);
				}
				jsonMesh.attributes = array;

				jsonMesh.vertices = mesh.require("vertices").asFloatArray();

				JsonValue parts = mesh.require("parts");
				Array<ModelMeshPart> partsarray = new Array<ModelMeshPart>();
				// Each part is required to have an id, a known primitive type and indices; a
				// failed check throws and the whole model is abandoned.
				for (JsonValue part = parts.child; part != null; part = part.next) {
					UvMeshPart jsonpart = new UvMeshPart();
					String partId = part.getString("id", null);
					if (partId == null) throw new GdxRuntimeException("Not id given for mesh part");
					// Duplicates are checked only against earlier parts of this mesh, with
					// case-sensitive equals, so parts in different meshes may share an id.
					for (ModelMeshPart relatedpart : partsarray) {
						if (relatedpart.id.equals(partId)) throw new GdxRuntimeException("Mesh part with id '" + partId + "' already in defined");
					}
					jsonpart.id = partId;
					String value = part.getString("type", null);
					if (value == null) throw new GdxRuntimeException("No primitive type given for mesh part '" + partId + "'");
					// Only these exact upper-case names are accepted; anything else, including
					// lower case, throws.
					if (value.equals("TRIANGLES"))
						jsonpart.primitiveType = GL20.GL_TRIANGLES;
					else if (value.equals("LINES"))
						jsonpart.primitiveType = GL20.GL_LINES;
					else if (value.equals("POINTS"))
						jsonpart.primitiveType = GL20.GL_POINTS;
					else if (value.equals("TRIANGLE_STRIP"))
						jsonpart.primitiveType = GL20.GL_TRIANGLE_STRIP;
					else if (value.equals("LINE_STRIP"))
						jsonpart.primitiveType = GL20.GL_LINE_STRIP;
					else
						throw new GdxRuntimeException(
							"Unknown primitive type '"
								+ value
								+ "', should be one of triangle, trianglestrip, line, linestrip, lineloop or point");

					// Indices are read as shorts.
					jsonpart.indices = part.require("indices").asShortArray();

					// "uv_real_scale" is optional; when it is absent, uvScale is left null.
					final JsonValue scale = part.get("uv_real_scale");
					if (scale != null) {
						jsonpart.uvScale = ModelUtils.parseUvScale(scale, 0f, 0f);
					}

					partsarray.add(jsonpart);
				}
				ModelMeshPart[] meshParts = new ModelMeshPart[partsarray.size];
				for (int k = 0; k < meshParts.length; k++) {
					meshParts[k] = partsarray.get(k);
				}
				jsonMesh.parts = meshParts;

				model.meshes.add(jsonMesh);
			}
		}

		// This runs after all meshes are built and before the nodes, with the path prefix, the
		// version flag and false.
		ModelUtils.readUvScales(model, modelJson, pathPrefix, v20, false);

		parseNodes(model, modelJson);
		parseAnimations(model, modelJson);

		return model;
	}
	
	/**
	 * Only delegates to the superclass finalizer.
	 */
	@Override
	protected void finalize() throws Throwable {
		// the shared uv cache stays; AssetCleanup clears it
		super.finalize();
	};

	/**
	 * "nodes" is optional; the return value is the model's own node array, which the loop has
	 * filled.
	 */
	private Array<ModelNode> parseNodes (ModelData model, JsonValue modelJson) {
		JsonValue nodes = modelJson.get("nodes");
		if (nodes != null) {
			model.nodes.ensureCapacity(nodes.size);

			for (JsonValue node = nodes.child; node != null; node = node.next)
				model.nodes.add(parseNode(node));
		}

		return model.nodes;
	}

	/**
	 * Builds one node and, through recursion, its subtree. The id is required. Translation,
	 * rotation and scale must have exactly 3, 4 and 3 values or the method throws; an absent one
	 * stays null.
	 */
	private ModelNode parseNode (JsonValue json) {
		ModelNode node = new ModelNode();
		String id = json.getString("id", null);
		if (id == null) throw new GdxRuntimeException("Node id missing.");
		node.id = id;
		JsonValue translation = json.get("translation");
		if (translation != null && translation.size != 3) throw new GdxRuntimeException("Node translation incomplete");
		node.translation = translation == null ? null : new Vector3(translation.getFloat(0), translation.getFloat(1),
			translation.getFloat(2));

		JsonValue rotation = json.get("rotation");
		if (rotation != null && rotation.size != 4) throw new GdxRuntimeException("Node rotation incomplete");
		node.rotation = rotation == null ? null : new Quaternion(rotation.getFloat(0), rotation.getFloat(1),
			rotation.getFloat(2), rotation.getFloat(3));

		JsonValue scale = json.get("scale");
		if (scale != null && scale.size != 3) throw new GdxRuntimeException("Node scale incomplete");
		node.scale = scale == null ? null : new Vector3(scale.getFloat(0), scale.getFloat(1), scale.getFloat(2));

		String mesh = json.getString("mesh", null);
		if (mesh != null) node.meshId = mesh;

		// The parts array is sized from the JSON count, and i advances with each child, so slot i
		// holds the i-th part.
		JsonValue parts = json.get("parts");
		if (parts != null) {
			node.parts = new ModelNodePart[parts.size];

			int i = 0;
			for (JsonValue part = parts.child; part != null; part = part.next, i++) {
				ModelNodePart nodePart = new ModelNodePart();
				String meshPartId = part.getString("meshpartid", null);
				String materialId = part.getString("materialid", null);
				if (meshPartId == null || materialId == null) throw new GdxRuntimeException("Node " + id
					+ " part is missing meshPartId or materialId");
				nodePart.materialId = materialId;
				nodePart.meshPartId = meshPartId;

				JsonValue bones = part.get("bones");
				if (bones != null) {
					// Each bone matrix starts as identity and then gets translate, rotate and
					// scale in that order, giving T·R·S. Unlike node transforms, a component with
					// too few values is silently skipped here rather than rejected.
					nodePart.bones = new ArrayMap<String, Matrix4>(true, bones.size, String.class, Matrix4.class);
					for (JsonValue bone = bones.child; bone != null; bone = bone.next) {
						String boneNodeId = bone.getString("node", null);
						if (boneNodeId == null) throw new GdxRuntimeException("Bone node ID missing");
						Matrix4 transform = new Matrix4();
						JsonValue val = bone.get("translation");
						if (val != null && val.size >= 3) transform.translate(val.getFloat(0), val.getFloat(1), val.getFloat(2));
						val = bone.get("rotation");
						if (val != null && val.size >= 4)
							transform.rotate(tmpRotation.set(val.getFloat(0), val.getFloat(1), val.getFloat(2), val.getFloat(3)));
						val = bone.get("scale");
						if (val != null && val.size >= 3) transform.scale(val.getFloat(0), val.getFloat(1), val.getFloat(2));
						nodePart.bones.put(boneNodeId, transform);
					}
				}

				node.parts[i] = nodePart;
			}
		}

		// Children are parsed depth-first through recursive calls and keep their JSON order.
		JsonValue children = json.get("children");
		if (children != null) {
			node.children = new ModelNode[children.size];
			int i = 0;
			for (JsonValue child = children.child; child != null; child = child.next, i++) {
				node.children[i] = parseNode(child);
			}
		}

		return node;
	}
	
	/**
	 * An animation entry without "bones" is skipped and adds nothing to the model.
	 */
	private static void parseAnimations(ModelData model, JsonValue modelJson) {
		JsonValue animations = modelJson.get("animations");
		if (animations != null) {
			model.animations.ensureCapacity(animations.size);

			for (JsonValue anim = animations.child; anim != null; anim = anim.next) {
				JsonValue bones = anim.get("bones");
				if (bones == null) continue;
				ModelAnimation animation = new ModelAnimation();
				model.animations.add(animation);
				animation.nodeAnimations.ensureCapacity(bones.size);
				// The default-less getString throws when "id" (or "boneId" below) is missing.
				animation.id = anim.getString("id");
				for (JsonValue bone = bones.child; bone != null; bone = bone.next) {
					ModelNodeAnimation nodeAnim = new ModelNodeAnimation();
					animation.nodeAnimations.add(nodeAnim);
					nodeAnim.nodeId = bone.getString("boneId");
					
					JsonValue keyframes = bone.get("keyframes");
					// Two layouts are accepted. When "keyframes" is missing or not an array, the
					// bone is read from separate "translation", "rotation" and "scaling" arrays.
					if (keyframes == null || !keyframes.isArray()) { // separate translation, rotation and scaling keyframe arrays
						JsonValue jsonValue = bone.get("translation");
						if (jsonValue != null && jsonValue.isArray()) {
							nodeAnim.translation = new Array<ModelNodeKeyframe<Vector3>>();
							nodeAnim.translation.ensureCapacity(jsonValue.size);
							for (JsonValue keyframe = jsonValue.child; keyframe != null; keyframe = keyframe.next) {
								ModelNodeKeyframe<Vector3> kf = new ModelNodeKeyframe<Vector3>();
								nodeAnim.translation.add(kf);
								// Keytimes are divided by 1000, so 500 becomes 0.5; a missing
								// keytime gives 0.
								kf.keytime = keyframe.getFloat("keytime", 0f) / 1000.0f;
								JsonValue translation = keyframe.get("value");
								// The keyframe is already in the list, so a missing or short value
								// leaves it there with no value.
								if (translation == null || translation.size < 3) continue;
								kf.value = new Vector3(translation.getFloat(0), translation.getFloat(1), translation.getFloat(2));
							}
						}
						
						jsonValue = bone.get("rotation");
						if (jsonValue != null && jsonValue.isArray()) {
							nodeAnim.rotation = new Array<ModelNodeKeyframe<Quaternion>>();
							nodeAnim.rotation.ensureCapacity(jsonValue.size);
							for (JsonValue keyframe = jsonValue.child; keyframe != null; keyframe = keyframe.next) {
								ModelNodeKeyframe<Quaternion> kf = new ModelNodeKeyframe<Quaternion>();
								nodeAnim.rotation.add(kf);
								kf.keytime = keyframe.getFloat("keytime", 0f) / 1000.0f;
								JsonValue rotation = keyframe.get("value");
								if (rotation == null || rotation.size < 4) continue;
								kf.value = new Quaternion(rotation.getFloat(0), rotation.getFloat(1), rotation.getFloat(2), rotation.getFloat(3));
							}
						}
						
						jsonValue = bone.get("scaling");
						if (jsonValue != null && jsonValue.isArray()) {
							nodeAnim.scaling = new Array<ModelNodeKeyframe<Vector3>>();
							nodeAnim.scaling.ensureCapacity(jsonValue.size);
							for (JsonValue keyframe = jsonValue.child; keyframe != null; keyframe = keyframe.next) {
								ModelNodeKeyframe<Vector3> kf = new ModelNodeKeyframe<Vector3>();
								nodeAnim.scaling.add(kf);
								kf.keytime = keyframe.getFloat("keytime", 0f) / 1000.0f;
								JsonValue scale = keyframe.get("value");
								if (scale == null || scale.size < 3) continue;
								kf.value = new Vector3(scale.getFloat(0), scale.getFloat(1), scale.getFloat(2));
							}
						}
						
						// This skips the combined layout below for this bone.
						continue;
					}
					
					// In the combined layout, each keyframe may carry any of "translation",
					// "rotation" and "scale" with exactly 3, 4 and 3 values. Other sizes are
					// ignored, and channel arrays are created only when a first valid frame
					// arrives, so a channel with none stays null.
					for (JsonValue keyframe = keyframes.child; keyframe != null; keyframe = keyframe.next) {
						float keytime = keyframe.getFloat("keytime", 0f) / 1000.0f;
						
						JsonValue translation = keyframe.get("translation");
						if (translation != null && translation.size == 3) {
							if (nodeAnim.translation == null) nodeAnim.translation = new Array<ModelNodeKeyframe<Vector3>>();
							ModelNodeKeyframe<Vector3> kf = new ModelNodeKeyframe<Vector3>();
							kf.keytime = keytime;
							kf.value = new Vector3(translation.getFloat(0), translation.getFloat(1), translation.getFloat(2));
							nodeAnim.translation.add(kf);
						}

						JsonValue rotation = keyframe.get("rotation");
						if (rotation != null && rotation.size == 4) {
							if (nodeAnim.rotation == null) nodeAnim.rotation = new Array<ModelNodeKeyframe<Quaternion>>();
							ModelNodeKeyframe<Quaternion> kf = new ModelNodeKeyframe<Quaternion>();
							kf.keytime = keytime;
							kf.value = new Quaternion(rotation.getFloat(0), rotation.getFloat(1), rotation.getFloat(2), rotation.getFloat(3));
							nodeAnim.rotation.add(kf);
						}

						JsonValue scale = keyframe.get("scale");
						if (scale != null && scale.size == 3) {
							if (nodeAnim.scaling == null) nodeAnim.scaling = new Array<ModelNodeKeyframe<Vector3>>();
							ModelNodeKeyframe<Vector3> kf = new ModelNodeKeyframe<Vector3>();
							kf.keytime = keytime;
							kf.value = new Vector3(scale.getFloat(0), scale.getFloat(1), scale.getFloat(2));
							nodeAnim.scaling.add(kf);
						}
					}
				}
			}
		}
	}
}
