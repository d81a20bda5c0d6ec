package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.model.material.MaterialSet.MaterialWithIds;
import com.talrerel.osmose.visualization.gdxengine.collision2.ConvexHull;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.collision.Placement;
import com.talrerel.osmose.visualization.gdxengine.collision.RenderSettings;
import com.talrerel.osmose.visualization.gdxengine.geometry.RayPicker;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

import java.util.HashMap;
import java.util.Map;

/**
 * Renderable wrapping a 3D model.
 */
public class SceneModel extends Renderable2 {

  /**
   * Built on the first getMaterialInfo call and reused after that; nothing else in this class
   * reassigns it.
   */
  private ConvexHull vertexCloud;

  /** The wrapped {@link Model} data. */
  protected Model model;

  /** The model instance that is rendered. */
  protected DataModelInstance instance;

  /** Wrapped materials of the model. */
  protected Array<MaterialWithIds> materialWrappers;

  /** Local bounds cache. */
  protected OrientedBoundingBox boundsCache;

  /** When true, {@link #reset()} leaves the model undisposed. */
  protected boolean ownsModel;

  /** Rendering flags for this model. */
  int renderFlags = 1;

  /**
   * Keyed by material id. Each entry holds the blending and diffuse attributes as they were at the
   * first blackenMaterials call. A null slot means that attribute was absent.
   */
  private final Map<String, Attribute[]> savedAttributes = new HashMap<>();
  /**
   * One shared instance is set on every blackened material.
   */
  private final Attribute blackDiffuse = new ColorAttribute(ColorAttribute.Diffuse, Color.BLACK);

  /**
   * Collects all vertices from a given {@link Node} and its descendants.
   *
   * @param node Node to read vertices from.
   * @param hull Vertex cloud to write to.
   * @return The same cloud as {@code hull}, with the recorded vertices.
   */
  private static ConvexHull collectVertices(Node node, ConvexHull hull) {
    // Disabled parts and parts whose material id is "Material__Shadow" (matched ignoring case) add
    // no points, the same rule extendBounds uses.
    final int partCount = node.parts.size;

    // Gather all vertices for all parts on this node.
    final Array<Vector3> vertices = new Array<>();
    for (int p = 0; p < partCount; p++) {
      final NodePart part = node.parts.get(p);

      if (!part.enabled || part.material.id.equalsIgnoreCase("Material__Shadow")) {
        continue;
      }

      final MeshPart meshPart = part.meshPart;

      // Vertex data is read with the mesh's own vertex stride; the position comes first.
      final int stride = meshPart.mesh.getVertexSize() / 4;
      final float[] data = meshPart.mesh.getVertices(new float[meshPart.mesh.getNumVertices() * stride]);
      for (int n = 0; n < data.length; n += stride) {
        vertices.add(new Vector3(data[n], data[n + 1], data[n + 2]));
      }
    }

    // Transform all vertices to global space and add to the given convex hull.
    for (final Vector3 vertice : vertices) {
      // Each node's own globalTransform already includes its parents. The recursion below
      // therefore transforms every vertex exactly once.
      vertice.mul(node.globalTransform);
    }
    hull.addPoints(vertices);

    // Recurse into the node's children.
    for (int c = 0, numChildren = node.getChildCount(); c < numChildren; c++) {
      collectVertices(node.getChild(c), hull);
    }

    return hull;
  }

  /**
   * Extends a {@link BoundingBox} with the bounds of {@code node}.
   *
   * @param node Node to get bounds from.
   * @param box {@link BoundingBox} to extend.
   * @return The same as {@code box}, but larger.
   */
  private static BoundingBox extendBounds(Node node, BoundingBox box) {
    for (int p = 0, numParts = node.parts.size; p < numParts; p++) {
      final NodePart part = node.parts.get(p);

      // Same skip rule as collectVertices, so the bounds and the vertex cloud cover the same
      // parts.
      if (!part.enabled || part.material.id.equalsIgnoreCase("Material__Shadow")) {
        continue;
      }

      final MeshPart meshPart = part.meshPart;
      // Only this part's index range (offset, size) is measured, transformed by the node's global
      // matrix.
      meshPart.mesh.extendBoundingBox(box, meshPart.offset, meshPart.size, node.globalTransform);
    }

    for (int c = 0, numChildren = node.getChildCount(); c < numChildren; c++) {
      extendBounds(node.getChild(c), box);
    }

    return box;
  }

  /**
   * Set whether this model is highlighted.
   *
   * @param highlighted Whether to highlight this model.
   */
  public final void setHighlighted(boolean highlighted) {
    // A Placement is created lazily on first use. userData must already hold a RenderSettings, or
    // the cast fails.
    if (((RenderSettings) instance.userData).shader == null) {
      final Placement placement = new Placement();
      placement.locked = highlighted;

      ((RenderSettings) instance.userData).shader = placement;
    } else {
      ((RenderSettings) instance.userData).shader.locked = highlighted;
    }
  }

  /** @return Whether this object is highlighted. */
  public final boolean isHighlighted() {
    // Without a Placement the model is never reported as highlighted.
    return ((RenderSettings) instance.userData).shader != null
        && ((RenderSettings) instance.userData).shader.locked;
  }

  /** @return If this object is visible. */
  public final boolean isVisible() {
    // Without a Placement the model counts as visible.
    return ((RenderSettings) instance.userData).shader == null
        || ((RenderSettings) instance.userData).shader.visible;
  }

  /** @param visible Set this model's visibility. */
  public final void setVisible(boolean visible) {
    if (((RenderSettings) instance.userData).shader == null) {
      final Placement placement = new Placement();
      placement.visible = visible;

      ((RenderSettings) instance.userData).shader = placement;
    } else {
      ((RenderSettings) instance.userData).shader.visible = visible;
    }
  }

  @Override
  public final void clearSelection() {
    // Wraps the shared model's materials, not the instance's copies. These wrappers are the
    // baseline that isHovered and matches(null) reapply. Each call replaces the previous list.
    final Array<Material> materials = model.materials;

    // Wrap all materials of the model.
    materialWrappers = new Array<>();
    for (final Material material : materials) {
      materialWrappers.add(new MaterialWithIds(material));
    }

    MaterialSet.applyBlendModes(materialWrappers);
  }

  @Override
  public final DataModelInstance getModelInstance() {
    return instance;
  }

  @Override
  public final void setLayer(int layer) {
    ((RenderSettings) instance.userData).quality = layer;
  }

  @Override
  public final void reset() {
    // The model is disposed only when ownsModel is false. When it is true, the model is left for
    // its owner.
    if (model != null && !ownsModel) {
      model.dispose();
    }

    model = null;

    if (instance != null) {
      instance.dispose();
    }

    instance = null;
  }

  @Override
  public Vector3 getAnchor(Model3D.Orientation currentOrientation) {
    return new Vector3();
  }

  @Override
  public final boolean isHovered() {
    // Reapplies the wrappers built by clearSelection, so clearSelection must have run first. UV
    // scales are passed only when the model is a BoundedModel.
    final BoundedModel bounder =
        (model instanceof BoundedModel) ? ((BoundedModel) model) : null;
    return MaterialSet.applyMaterialOverrides(
        instance.materials, materialWrappers, bounder != null ? bounder.uvScales : null, null);
  }

  @Override
  public final boolean matches(MaterialSet materialSet) {
    // A non-null set applies its own materials and ids, then alpha modes. A null set falls back to
    // the clearSelection baseline. The result is whatever applyMaterialOverrides reports.
    boolean updated;

    // Apply materials.
    if (materialSet != null) {
      final BoundedModel bounder =
          (instance.model instanceof BoundedModel)
              ? ((BoundedModel) instance.model)
              : null;
      updated =
          MaterialSet.applyMaterialOverrides(
              instance.materials,
              materialSet.materials,
              bounder != null ? bounder.uvScales : null,
              materialSet.materialIds);

      // Apply alpha option.
      MaterialSet.applyAlphaModes(instance);
    } else {
      updated = isHovered();
    }

    return updated;
  }

  /** Keeps the instance transform in sync with the target. */
  @Override
  public void update() {
    super.update();

    // Apply target transformation every frame.
    if (target != null && instance != null) {
      // The target's transform overwrites the instance transform every frame, so any transform set
      // directly on the instance is lost on the next update.
      instance.transform.set(target.getTransform());
    }
  }

  public final void blackenMaterials() {
    for (final Material material : instance.materials) {
      // Only the first save per id is kept. A second blacken call without a restore therefore
      // cannot record black as the original.
      if (!savedAttributes.containsKey(material.id)) {
        savedAttributes.put(
            material.id,
            new Attribute[] {
              material.get(BlendingAttribute.Type), material.get(ColorAttribute.Diffuse)
            });
      }

      // Shadow materials are recorded but left unchanged. This comparison is case-sensitive.
      if (!material.id.equals("Material__Shadow")) {
        // Removing blending draws the material opaque while it is black.
        material.remove(BlendingAttribute.Type);
        material.set(blackDiffuse);
      }
    }
  }

  public final void restoreMaterials() {
    for (final Material material : instance.materials) {
      final Attribute[] savedAttribs = savedAttributes.get(material.id);

      // Saved non-null attributes are set back, and a diffuse that was absent is removed. Entries
      // stay in the map, so a later blacken keeps the first snapshot.
      if (savedAttribs != null) {
        if (savedAttribs[1] == null) {
          material.remove(ColorAttribute.Diffuse);
        }
        for (final Attribute a : savedAttribs) {
          if (a != null) {
            material.set(a);
          }
        }
      }
    }
  }

  @Override
  public void render(ModelBatch batch, Environment environment) {
    // Bit 0 of renderFlags gates drawing. The default value 1 draws.
    if (instance != null && (renderFlags & 0x1) == 0x1) {
      batch.render(instance, environment);
    }
  }

  @Override
  public final void drawShapes(ShapeRenderer shapeRenderer) {
    // No 2D rendering for 3D models.
  }

  @Override
  public final void drawSprites(SpriteBatch spriteBatch) {
    // No sprite rendering.
  }

  @Override
  public final OrientedBoundingBox getPrimaryView() {
    OrientedBoundingBox obb = null;

    if (instance != null) {
      obb = getSecondaryView();

      // An empty box is returned unplaced. A box with volume needs a non-null target.
      if (obb != null && obb.hasVolume()) {
        // Move the box to the target's transform and position.
        obb.applyTransform(target.getTransform());
        obb.setPivot(target.position);
      }
    }

    return obb;
  }

  @Override
  public final OrientedBoundingBox getSecondaryView() {
    OrientedBoundingBox obb = null;

    if (instance != null) {
      // The bounds are computed once from the node transforms and target position at that moment.
      // Later changes do not update the cache.
      if (boundsCache == null) {
        boundsCache = new OrientedBoundingBox();
        boundsCache.reset();

        final BoundingBox bounds = new BoundingBox();
        bounds.inf();

        // Get bounds from all descendant meshes.
        final ModelInstance modelInstance = instance;
        bounds.inf();

        for (int p = 0, numParts = modelInstance.nodes.size; p < numParts; p++) {
          final Node node = modelInstance.nodes.get(p);
          extendBounds(node, bounds);
        }

        // Store the local bounds in the cache.
        boundsCache.setFromBox(bounds);
        boundsCache.setPivot(target.position);
      }

      // Return a copy of the cache in case it's changed.
      obb = boundsCache.hasVolume() ? new OrientedBoundingBox(boundsCache) : new OrientedBoundingBox();
    }

    return obb;
  }

  @Override
  public final ConvexHull getMaterialInfo() {
    // Returns null with no instance, an empty hull when the cloud has no volume, and a copy
    // otherwise.
    return instance != null
        ? getVertexCloud().hasVolume() ? getVertexCloud().copy() : new ConvexHull()
        : null;
  }

  /** @return The cached vertex cloud of the model, built on first use. */
  private ConvexHull getVertexCloud() {
    // The first call needs both instance and target to be non-null.
    if (vertexCloud == null) {
      vertexCloud = new ConvexHull();

      final ModelInstance modelInstance = instance;
      for (int n = 0, numNodes = modelInstance.nodes.size; n < numNodes; n++) {
        collectVertices(modelInstance.nodes.get(n), vertexCloud);
      }

      // Apply translation.
      vertexCloud.setPivot(target.position);
    }

    return vertexCloud;
  }

  @Override
  public final float hitDistance(Ray ray) {
    final Vector3 intersection = new Vector3();
    // The oriented box is a coarse test. Only a hit on it leads to a mesh pick or a distance.
    if (getPrimaryView().intersectRay(ray, intersection)) {
      if (enabled) {
        return RayPicker.pickDistance(instance, ray);
      } else {
        // This is the distance of the box hit point from the ray origin.
        return ray.origin.dst(intersection);
      }
    }

    // -1 signals a miss.
    return -1f;
  }

  @Override
  public final float hitDistanceFrom(Ray ray, Vector3 point) {
    return RayPicker.pickHitPoint(instance, ray, point);
  }

  @Override
  public final boolean containsPoint(Vector2 point) {
    // 3D models never match 2D point tests.
    return false;
  }

  @Override
  public final boolean isSelected() {
    return target != null && target.selected;
  }
}
