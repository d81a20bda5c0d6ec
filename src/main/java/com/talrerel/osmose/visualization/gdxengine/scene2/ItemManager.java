/*
 * Tracks the scene's nodes as scene callbacks arrive: each non-null added node goes into
 * components, and Furniture2 nodes also go either into items when placed or into floatingItem when
 * selected. Each add or change re-pivots the item onto its floor or wall face, and each removal
 * disposes the node and drops the dimension overlay once no placed item remains. computePlacement
 * searches rings around a target for a position where the moved item's shape overlaps none of the
 * other placed items. The single-item helpers reset or align the lone placed item against the
 * footprint given to setFootprint, and broadcast transforms through modelUpdates and the Lifecycle
 * listener.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.events.Observable;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraController;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.collision2.SnapSolver;
import com.talrerel.osmose.visualization.gdxengine.furniture.DimensionOverlay;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.furniture.LineBoxItem;
import com.talrerel.osmose.visualization.gdxengine.furniture.SelectionHighlighter;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.CompositeNode;
import com.talrerel.osmose.visualization.gdxengine.collision.LayerKey;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.SnapMode;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.FurnitureNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

import java.util.HashMap;
import java.util.Map;

/**
 The ItemManager maintains collections of items in the scene, and carries out setup and order of function
 for items being added to, moved within, or removed from the scene. */
@SuppressWarnings ("boxing")
public final class ItemManager implements Disposable, SceneListener {
  private static final Color ghostColor = new Color(1f, 1f, 1f, 0.4f);
  private static final Color highlightColor = new Color(1.0f, 0.2f, 0.1f, 1);
  private final CameraController engine;
  public final SnapSolver layout;
  // Placed, unselected Furniture2 nodes; a node added while selected is kept in floatingItem
  // instead.
  public final Array<Furniture2> items;
  public final ToolSelector pool;
  public final SelectionHighlighter tracker;
  // Every non-null node passed to onNodeAdded, Furniture2 or not; the bounds queries iterate this,
  // not items.
  final Array<AbstractNode> components;
  // Must be set before updateModels runs, because it calls onStart without a null check.
  public Lifecycle listener;

  // container is not assigned by this class, so onNodeRemoved, rebuildItemGroup and
  // averagePosition need it set from outside; connector is created on the first onNodeAdded.
  public ItemManager(final CameraController engine) {
    this.engine = engine;
    this.updater = new PoiPicker();
    this.swapper = new SelectionController();
    this.helper = new ReadyListener();
    this.layout = new SnapSolver();
    this.items = new Array<>();
    this.components = new Array<>();
    this.modelUpdates = new Observable<>();
    this.pool = new ToolSelector();
    this.tracker = new SelectionHighlighter(this.items);
  }

  // Maps each node's serial id to a Transform of its current position and rotation and emits one
  // TransformEvent with parent id -1. An empty array emits nothing, but onStart still fires. A
  // duplicate serial id keeps the last node's transform, because HashMap.put overwrites.
  public final void updateModels(final Array<Furniture2> nodes) {
    final HashMap<Long, Model3D.Transform> models = new HashMap<>();
    if (nodes.size > 0) {
      for (final Furniture2 node : nodes) {
        models.put(node.getSerialId(), new Model3D.Transform(node.position, node.rotation));
      }
      this.modelUpdates.emit(new TransformEvent(models, -1L));
    }
    this.listener.onStart();
  }

  private final Vector2 footprint = new Vector2();

  // Copies the values, so later changes to the caller's vector don't move the alignment;
  // alignSingleItem reads x along the floor's x axis and y along its z axis.
  public final void setFootprint(final Vector2 footprint) {
    this.footprint.set(footprint);
  }

  // Acts only with exactly one placed item and no floating item: moves it to the origin with
  // identity rotation, broadcasts through updateModels (which calls onStart) and then calls
  // onStop.
  public final void centerSingleItem() {
    if (this.items.size == 1 && !this.hasFloatingItem()) {
      final Furniture2 firstItem = this.items.first();
      firstItem.translate(Vector3.Zero, false);
      firstItem.rotate(new Quaternion(), false);
      this.updateModels(this.items);
      this.listener.onStop();
    }
  }

  // Same guard as centerSingleItem. The item is first moved to the origin, then shifted so that
  // the point chosen by its x, y and z alignment on its world bounds lands on the footprint point
  // picked by markerCenter, plus markerOffset.
  public final void alignSingleItem() {
    if (this.items.size == 1 && !this.hasFloatingItem()) {
      final Furniture2 firstItem = this.items.first();
      firstItem.translate(new Vector3(), false);
      Vector3 floorOrigin = new Vector3();
      // Picks a point on the footprint's edge or corner, centered on the origin with north toward
      // -z. For example, footprint (200, 100) with SOUTH_EAST gives (100, 0, 50). A markerCenter
      // value not listed leaves the point at the origin.
      switch (firstItem.markerCenter) {
        case NORTH:
          floorOrigin.set(0, 0, -this.footprint.y / 2);
          break;
        case NORHT_EAST:
          floorOrigin.set(this.footprint.x / 2, 0, -this.footprint.y / 2);
          break;
        case EAST:
          floorOrigin.set(this.footprint.x / 2, 0, 0);
          break;
        case SOUTH_EAST:
          floorOrigin.set(this.footprint.x / 2, 0, this.footprint.y / 2);
          break;
        case SOUTH:
          floorOrigin.set(0, 0, this.footprint.y / 2);
          break;
        case SOUTH_WEST:
          floorOrigin.set(-this.footprint.x / 2, 0, this.footprint.y / 2);
          break;
        case WEST:
          floorOrigin.set(-this.footprint.x / 2, 0, 0);
          break;
        case NORTH_WEST:
          floorOrigin.set(-this.footprint.x / 2, 0, -this.footprint.y / 2);
          break;
      }
      final OrientedBoundingBox localBounds = firstItem.getWorldBounds();
      final Vector3 localAlignmentPosition = new Vector3();
      // Reference point of the bounds. Each axis below shifts it by half of dimensions: plus for
      // BACK, minus for FRONT.
      localBounds.getCenter(localAlignmentPosition);
      final Vector3 dimensions = localBounds.dimensions.cpy();

      // compute item to floor alignment delta
      Vector3 delta = new Vector3();
      Vector3 buffer = new Vector3();
      // BACK takes the +x face, FRONT the -x face and CENTER the reference point; the default
      // leaves buffer at zero, so the x delta is then just floorOrigin.x.
      switch (firstItem.xAlignment) {
        case BACK:
          buffer.set(localAlignmentPosition).add(dimensions.x / 2, 0, 0);
          break;
        case FRONT:
          buffer.set(localAlignmentPosition).add(-dimensions.x / 2, 0, 0);
          break;
        case CENTER:
          buffer.set(localAlignmentPosition);
          break;
        default:
          break;
      }

      // Example: reference x 10, dimensions.x 40 and BACK give buffer.x 30; with floorOrigin.x
      // 100, the x delta is 70.
      delta.add(floorOrigin.x - buffer.x, 0, 0);
      // floorOrigin.y is always 0 here, so the y delta brings the chosen y point to floor height.
      // This switch and the z switch have no default, so for an unlisted value buffer keeps the
      // point from the previous axis.
      switch (firstItem.yAlignment) {
        case BACK:
          buffer.set(localAlignmentPosition).add(0, dimensions.y / 2, 0);
          break;
        case FRONT:
          buffer.set(localAlignmentPosition).add(0, -dimensions.y / 2, 0);
          break;
        case CENTER:
          buffer.set(localAlignmentPosition);
      }

      delta.add(0, floorOrigin.y - buffer.y, 0);
      switch (firstItem.zAlignment) {
        case BACK:
          buffer.set(localAlignmentPosition).add(0, 0, dimensions.z / 2);
          break;
        case FRONT:
          buffer.set(localAlignmentPosition).add(0, 0, -dimensions.z / 2);
          break;
        case CENTER:
          buffer.set(localAlignmentPosition);
      }

      delta.add(0, 0, floorOrigin.z - buffer.z);
      // markerOffset is added after all three axes, so it shifts the aligned result rather than
      // the reference point.
      delta.add(firstItem.markerOffset);

      firstItem.translate(delta, true);
    }
  }

  // Covers every component, including non-furniture nodes and the floating item.
  public final void startComponents() {
    for (final AbstractNode components : this.components) {
      components.show();
    }
  }

  public final void stopComponents() {
    for (final AbstractNode components : this.components) {
      components.hide();
    }
  }

  // A non-null material goes only to LayerKey components; all other components, and every
  // component when material is null, get null. Returns true if any LayerKey reported applying it.
  public final boolean applyMaterial(final MaterialSet material) {
    boolean hasApplied = false;
    for (final AbstractNode components : this.components) {
      if (material != null && components instanceof LayerKey) {
        // The call comes before the || so that it runs for every LayerKey, even after an earlier
        // one has already returned true.
        hasApplied = components.applyMaterials(material) || hasApplied;
      } else {
        components.applyMaterials(null);
      }
    }
    return hasApplied;
  }

  /**
   Find the list item matching a given item serial number.
   
   @param serialId
   The serial number to search for.
   @return The item matching the serial number, or null if no match.
   */
  public final Furniture2 findItemById(final long serialId) {
    // With option bit 0x40 set, id -1 returns the first placed item without searching.
    if ((VisualizationListener.optionFlags & 0x40) != 0 && serialId == -1L) {
      return this.items.first();
    }

    // Placed items are searched before the floating item, so if both share an id the placed one
    // wins.
    for (final Furniture2 item : this.items) {
      if (item.getSerialId() == serialId) {
        return item;
      }
    }
    if (this.floatingItem != null && this.floatingItem.getSerialId() == serialId) {
      return this.floatingItem;
    }

    return null;
  }

  /**
   @return All placed items, plus the floating item if there is one.
   */
  public final Array<Furniture2> getAllItems() {
    // Builds a new array on each call, so callers can change it without touching items.
    final Array<Furniture2> items = new Array<>();
    items.addAll(this.items);

    if (this.hasFloatingItem()) {
      items.add(this.floatingItem);
    }

    return items;
  }

  // Merges every component's bounds, selected or not; getStaticGroup does the same but skips
  // selected components.
  public final OrientedBoundingBox getItemGroup() {
    final OrientedBoundingBox staticGroup = new OrientedBoundingBox();
    staticGroup.reset();
    for (final AbstractNode node : this.components) {
      staticGroup.merge(node.getBounds());
    }

    return staticGroup;
  }

  // Axis-aligned counterpart of getStaticGroup. inf() starts the box empty so the first ext sets
  // it; with no unselected component the box stays in that empty state.
  public final BoundingBox getBounds() {
    final BoundingBox bounds = new BoundingBox();
    bounds.inf();
    for (final AbstractNode component : this.components) {
      if (!component.selected) {
        bounds.ext(component.getBounds().toBoundingBox());
      }
    }

    return bounds;
  }

  public final OrientedBoundingBox getStaticGroup() {
    final OrientedBoundingBox staticGroup = new OrientedBoundingBox();
    staticGroup.reset();
    for (final AbstractNode component : this.components) {
      if (!component.selected) {
        staticGroup.merge(component.getBounds());
      }
    }

    return staticGroup;
  }

  // <editor-fold desc="Callbacks">
  @Override
  public final void onNodeAdded(final AbstractNode component) {
    // The dimension overlay is created lazily on the first add after construction, and again after
    // releaseConnector has run.
    if (this.connector == null) {
      this.createConnector();
    }

    if (component != null) {
      this.components.add(component);
      try {
        // A node that is not a Furniture2 throws here and is kept only in components.
        final Furniture2 node = (Furniture2) component;

        snapToSurface(node);
        // A node added while selected replaces any earlier floating item, which then remains only
        // in components.
        if (node.selected) {
          this.floatingItem = node;
        } else {
          this.items.add(node);
        }

        node.setOrientation(node.orientation);
        // When the tracker's 0x10 flag is set and its map exists, each added item gets a fresh
        // accent box; any old box is removed first, so one item never holds two.
        if ((this.tracker.flags & 0x10) == 16 && this.tracker.highlights != null) {
          if (this.tracker.highlights.containsKey(node)) {
            this.tracker.removeHighlight(node);
          }

          this.tracker.highlights.put(node, new LineBoxItem(node.getBounds(), SelectionHighlighter.ACCENT_COLOR));
        }
      } catch (final ClassCastException ignored) {
      }
    }
  }

  @Override
  public final void onNodeRemoved(final AbstractNode component) {
    // Removal is by identity, so an equal but distinct node stays in the array.
    this.components.removeValue(component, true);
    try {
      final Furniture2 item = (Furniture2) component;
      // A selected item leaves the selection through the swapper, which emits the new id list,
      // only while more than two placed items exist (the count still includes this item).
      // Otherwise the item is removed from container directly, with no event.
      if (this.container.contains(item) && this.items.size > 2) {
        this.swapper.selection.remove(item);
        this.swapper.selectionChanges.emit(this.swapper.selection.nodeIds);
      } else {
        this.container.remove(item);
      }

      // A null component passes the cast as null and skips this block, but disposeNode below still
      // needs a non-null component.
      if (item != null) {
        this.tracker.removeHighlight(item);
        // Mirrors onNodeAdded: a selected item was the floating item, any other was a placed one.
        if (item.selected) {
          this.floatingItem = null;
        } else {
          this.items.removeValue(item, true);
        }
      }
    } catch (final ClassCastException ignored) {
    }

    // Disposed after all bookkeeping, so the lookups above still see a live node.
    component.disposeNode();
    // Only placed items count here; a remaining floating item or non-furniture component does not
    // keep the connector.
    if (this.items.size == 0) {
      this.releaseConnector();
    }
  }

  @Override
  public final void onItemChanged(final Item model) {
    // Any snap mode other than NONE updates the model before it is re-pivoted.
    if (VisualizationScreen.getSampleCount() != SnapMode.NONE) {
      model.update();
    }

    // The model must be a Furniture2, and a CompositeNode for the overlay step; anything else
    // throws ClassCastException.
    snapToSurface((Furniture2) model);
    model.setOrientation(((Furniture2) model).orientation);
    // With the global overlay off, an item whose mode is active gets its outline rebuilt from its
    // current world bounds. The old outline is detached and disposed first, so only one stays
    // attached.
    if (!VisualizationScreen.isOverlayEnabled()) {
      final CompositeNode node = (CompositeNode) model;
      if (node.isModeActive()) {
        if (node.overlay != null) {
          node.removeChild(node.overlay);
          node.overlay.disposeNode();
          node.overlay = null;
        }

        node.overlay = new LineBoxItem(node.getWorldBounds(), VisualizationScreen.getHighlightColor());
        node.addChild(node.overlay);
        node.overlay.refresh();
      }
    }

    // Runs on every change and needs container to be set.
    this.rebuildItemGroup();
  }

  // Puts the pivot on the resting face: the bottom for floor and floor_and_wall, the -Z face for
  // wall. Position is added then subtracted, so the pivot is the center point moved by half
  // the extent; (0, 40, 5) with dimensions.y 80 gives (0, 0, 5).
  private static void snapToSurface(final Furniture2 node) {
    final OrientedBoundingBox bounds = node.getWorldBounds();
    final Vector3 origin = new Vector3();

    bounds.getCenter(origin);
    origin.add(node.position);

    // Move the pivot to the face resting on the floor or wall
    switch (node.orientation) {
      // Other orientations leave the pivot as it was.
      case floor_and_wall:
      case floor:
        Vector3 floorOrigin = origin.add(Vector3.Y.cpy().scl(-bounds.dimensions.y / 2));
        node.setPivot(floorOrigin.sub(node.position));
        break;
      case wall:
        Vector3 wallOrigin = origin.add(Vector3.Z.cpy().scl(-bounds.dimensions.z / 2));
        node.setPivot(wallOrigin.sub(node.position));
        break;
    }
  }

  @Override
  public final void onNamedChildChanged(final AbstractNode component, final String eventType, final long eventTime) {
    // Same update and re-pivot as onItemChanged, without the overlay rebuild or the group rebuild.
    if (VisualizationScreen.getSampleCount() != SnapMode.NONE) {
      component.update();
    }

    snapToSurface((Furniture2) component);
    component.setOrientation(((Furniture2) component).orientation);
  }
  // </editor-fold>

  final boolean hasActiveConnection() {
    // True only with a connector whose model's bottom center has no zero component, or whose
    // bounds are set and whose origin2 has no zero component.
    return this.connector != null &&
        ((this.connector.model != null && !GeometryUtils.hasZeroComponent(this.connector.model.getBottomCenter())) ||
            (this.connector.bounds != null && !GeometryUtils.hasZeroComponent(this.connector.origin2)));
  }

  /**
   Compute a target position for a specific item in the layout that has been translated or rotated, such that the item
   will snap to the free position nearest the current transform without overlapping another item.
   
   @param floating
   The item that should be adjusted if it overlaps other items.
   @param computePlacement
   Whether or not to start from, and stay within, the bounds of the floating item.
   @return The computed coordinates for the placement.
   @throws FurnitureNoRoomException
   When the computation cannot succeed.
   */
  public final Vector3 computePlacement(final Furniture2 floating, final boolean computePlacement) throws
                                                                                                   FurnitureNoRoomException {
    final Vector3 target = new Vector3();
    final Vector3 tmp = new Vector3();
    final OrientedBoundingBox dock;
    final float limit;
    final float snapTolerance;

    // With computePlacement, the search starts at the world-bounds center of this.floatingItem
    // (which must exist), projected onto the floor or wall, and limit is the dock's relevant
    // extent. Otherwise target starts at the origin and limit is 50000.
    if (computePlacement) {
      dock = this.floatingItem.getWorldBounds();
      switch (floating.orientation) {
        case floor_and_wall:
          final Vector3 wallMatch = new Vector3();
          dock.getCenter(target);
          // Casts a ray along -z from the center onto the floating item; a hit (result 0 or more)
          // moves target to the hit point, and a miss puts target on the z = 0 plane.
          final Ray callIn = new Ray(target, Vector3.Z.cpy().scl(-1));
          final float result2 = this.floatingItem.intersect(callIn, wallMatch);
          if (result2 >= 0) {
            target.set(wallMatch);
          } else {
            target.z = 0;
          }

          target.y = 0;
          limit = dock.dimensions.x;
          break;
        case floor:
          dock.getCenter(target);
          target.y = 0;
          limit = Math.max(dock.dimensions.x, dock.dimensions.z);
          break;
        case wall:
          // A selected2 wall item sits on the z = 0 plane at half its height above y 0, and later
          // searches only along x.
          if (floating.selected2) {
            dock.getCenter(target);
            target.z = 0;
            target.y = floating.getWorldBounds().dimensions.y / 2;
            limit = dock.dimensions.x;
          } else {
            dock.getCenter(target);
            final Vector3 matchPoint = new Vector3();
            final Ray ray = new Ray(target, Vector3.Z.cpy().scl(-1));
            final float result = this.floatingItem.intersect(ray, matchPoint);
            if (result >= 0) {
              target.set(matchPoint);
            } else {
              target.z = 0;
            }

            limit = Math.max(dock.dimensions.x, dock.dimensions.y);
          }

          break;
        default:
          limit = 50000;
          break;
      }
    } else {
      dock = null;
      limit = 50000;
    }

    // here is moved in place by applyTransform below, and each trial move is undone with the
    // inverse.
    final OrientedBoundingBox here = floating.getShape();
    final Vector3 hereCenter = new Vector3();
    here.getCenter(hereCenter);
    final Vector3 hereHandle = new Vector3();

    // re-fit
    switch (floating.orientation) {
      // If the shape's bottom lies below y 0, target is raised by that depth; a bottom at y -5
      // adds 5 to target.y. The back face and z work the same way.
      case floor:
        hereCenter.add(Vector3.Y.cpy().scl(-here.dimensions.y / 2));
        if (hereCenter.y < 0) {
          hereHandle.set(0, -hereCenter.y, 0);
          target.add(hereHandle);
        }

        break;
      case floor_and_wall:
        hereCenter.add(Vector3.Y.cpy().scl(-here.dimensions.y / 2));
        hereCenter.add(Vector3.Z.cpy().scl(-here.dimensions.z / 2));
        if (hereCenter.y < 0) {
          hereHandle.set(0, -hereCenter.y, 0);
          target.add(hereHandle);
        }

        if (hereCenter.z < 0) {
          hereHandle.set(0, 0, -hereCenter.z);
          target.add(hereHandle);
        }

        break;
      case wall:
        hereCenter.add(Vector3.Z.cpy().scl(-here.dimensions.z / 2));
        if (hereCenter.z < 0) {
          hereHandle.set(0, 0, -hereCenter.z);
          target.add(hereHandle);
        }

        break;
    }

    // handle is the shape center flattened onto the resting plane. handleOffset keeps the gap from
    // that point to the world position, so the returned target is a world position rather than a
    // center point.
    final Vector3 handle = new Vector3();
    here.getCenter(handle);
    switch (floating.orientation) {
      case floor:
        handle.y = 0;
        break;
      case floor_and_wall:
        handle.scl(1, 0, 0);
        break;
      case wall:
        handle.z = 0;
        if (floating.selected2) {
          handle.y = 0;
        }

        break;
    }

    final Vector3 handleOffset = floating.getWorldPosition().cpy().sub(handle);

    // Let's figure out by how much to displace the item if it ends up in a collision
    float totalOverlap = 1000;
    // The step radius is the smaller footprint side for floor items and the width for items that
    // move only along x; for example, a floor item 60 by 40 gives snapTolerance 41. Other
    // orientations use 1000, so 1001.
    switch (floating.orientation) {
      case floor_and_wall:
        totalOverlap = here.dimensions.x;
        break;

      case floor:
        totalOverlap = Math.min(here.dimensions.x, here.dimensions.z);
        break;

      case wall:
        if (floating.selected2) {
          totalOverlap = here.dimensions.x;
        } else {
          totalOverlap = Math.min(here.dimensions.x, here.dimensions.y);
        }

        break;
    }

    snapTolerance = totalOverlap + 1; // +epsilon

    // Prepare list of collisions
    final Array<OrientedBoundingBox> collisionCandidates = new Array<>(this.items.size);
    OrientedBoundingBox strip;
    for (final Furniture2 item : this.items) {
      if (item == floating || item.selected) {
        continue;
      }

      strip = item.getShape();
      collisionCandidates.add(strip);
    }

    boolean safe = true;
    // Detect potential collisions
    final Matrix4 capture = new Matrix4();

    // tmp keeps the start target; each ring point is an offset from it.
    tmp.set(target);
    // Moves the shape so its handle lands on target. With no candidates, safe is false and target
    // is returned at once.
    capture.setToTranslation(target.cpy().sub(handle));
    here.applyTransform(capture);
    if (collisionCandidates.size > 0) {
      for (final OrientedBoundingBox otherConvex : collisionCandidates) {
        // safe is true while the shape overlaps a candidate; the search below runs only in that
        // case.
        safe = otherConvex.overlapsConvex(here, false);
        if (safe) {
          break;
        }
      }
    } else {
      safe = false;
    }

    if (safe) {
      int stepCount = 0;
      {
        final int maxStepCount;
        if (floating.orientation == Model3D.Orientation.floor_and_wall || floating.selected2) {
          // Ring count: floor_and_wall and selected2 items get limit / snapTolerance steps, the
          // others half that. limit 500 and snapTolerance 41 give 12 or 6.
          maxStepCount = (int) (limit / snapTolerance);
        } else {
          maxStepCount = (int) (limit / (snapTolerance * 2));
        }

        final int stepModulation = 8; // The number of configurations to test per step
        while (safe && stepCount < maxStepCount) {
          stepCount++; // Go to next step

          // Ring k tries 8k evenly spaced angles at radius k times snapTolerance, so ring 1 tests
          // 8 points 45 degrees apart and ring 2 tests 16.
          int n = stepCount * stepModulation;
          double angleStep = (2 * Math.PI) / n;
          boolean go = true;
          for (int j = 0; go && j < n; j++) {
            final double angle = j * angleStep;

            switch (floating.orientation) {

              case floor:
                float x = stepCount * snapTolerance * (float) Math.cos(angle);
                float z = stepCount * snapTolerance * (float) Math.sin(angle);
                target.set(x, 0, z).add(tmp);
                break;

              case wall:
                // Items that move only along x use just j 0 and 1 (plus the radius, then minus the
                // radius) and end the ring there.
                if (floating.selected2) {
                  if (j > 1) {
                    go = false; // safety
                    break;
                  } else {
                    float x2 = (j == 1 ? -1 : 1) * (stepCount * snapTolerance);
                    target.set(x2, 0, 0).add(tmp);
                    break;
                  }
                } else {
                  float x3 = stepCount * snapTolerance * (float) Math.cos(angle);
                  float y3 = stepCount * snapTolerance * (float) Math.sin(angle);
                  target.set(x3, y3, 0).add(tmp);
                  float floatingHeight = (here.dimensions.y * 0.5f);

                  // prevent item being placed into the floor
                  if (!computePlacement && target.y - (1200f + floatingHeight) < 0) {
                    target.y = floatingHeight + 1200f;
                  }
                  break;
                }
              case floor_and_wall:
                if (j > 1) {
                  go = false; // safety
                  break;
                } else {
                  float x4 = (j == 1 ? -1 : 1) * (stepCount * snapTolerance);
                  target.set(x4, 0, 0).add(tmp);
                }
                break;
            }

            if (go) {
              // The translation is relative to tmp because here already sits at tmp after the
              // first test; it is undone with the inverse below, so each trial starts from there.
              capture.setToTranslation(target.cpy().sub(tmp));
              here.applyTransform(capture);

              for (final OrientedBoundingBox otherConvex : collisionCandidates) {
                safe = otherConvex.overlapsConvex(here, false);
                if (safe) {
                  break;
                }
              }
              // A free spot outside the dock counts as a collision, which keeps results within the
              // floating item's bounds whenever a dock is used.
              if (!safe && dock != null && !dock.intersects(here)) {
                safe = true;
              }

              if (!safe) {
                target.add(handleOffset);
                return target;
              }

              here.applyTransform(capture.inv());
            }
          }
        }
      }

      // Reached when every ring up to maxStepCount collides; a maxStepCount of 0 (limit below one
      // step) throws immediately.
      throw new FurnitureNoRoomException(floating); // no free position was found
    }

    return target.add(handleOffset);
  }

  // <editor-fold desc="Disposable">

  @Override
  public final void dispose() {
    // The three helpers are disposed and then nulled, so a repeat call skips them; modelUpdates is
    // closed and nulled the same way.
    if (this.swapper != null) {
      this.swapper.dispose();
    }
    if (this.updater != null) {
      this.updater.dispose();
    }

    if (this.helper != null) {
      this.helper.dispose();
    }

    this.swapper = null;
    this.updater = null;
    this.helper = null;
    for (final Furniture2 node : this.items) {
      node.disposeNode();
    }

    this.items.clear();

    for (final AbstractNode node : this.components) {
      node.disposeNode();
    }

    this.components.clear();
    if (this.modelUpdates != null) {
      this.modelUpdates.close();
    }

    this.modelUpdates = null;
  }
  // </editor-fold>

  // <editor-fold desc="Data">
  public PoiPicker updater;
  public SelectionController swapper;
  public ReadyListener helper;
  public Observable<TransformEvent> modelUpdates;
  // The current selection; read by onNodeRemoved, rebuildItemGroup and averagePosition.
  public SelectionSet container;

  // The selected Furniture2, held outside items and so never an obstacle in computePlacement.
  public Furniture2 floatingItem;
  public boolean dirty;
  // Set by option flag 0x20: the items keep their orientation.
  public boolean lockedOrientation;
  // Created on the first onNodeAdded and disposed when the last placed item is removed.
  public DimensionOverlay connector;
  // Created lazily by rebuildItemGroup and reset on each rebuild.
  public OrientedBoundingBox itemGroup;

  final void createConnector() {
    this.connector = new DimensionOverlay(this.engine);
  }

  public final boolean hasFloatingItem() {
    return this.floatingItem != null;
  }

  // After the first call, repeated calls do nothing.
  public final void releaseConnector() {
    if (this.connector != null) {
      this.connector.disposeNode();
      this.connector = null;
    }
  }

  // Merges the bounds of the nodes in container, reusing one box.
  public final void rebuildItemGroup() {
    if (this.itemGroup == null) {
      this.itemGroup = new OrientedBoundingBox();
    }

    this.itemGroup.reset();
    for (final Furniture2 node : this.container.nodes) {
      this.itemGroup.merge(node.getBounds());
    }
  }

  // Overwrites target with the mean center of the container's nodes and returns it. For example,
  // centers (0,0,0) and (2,0,4) give (1,0,2). An empty container gives NaN components.
  public final Vector3 averagePosition(final Vector3 target) {
    if (!target.isZero()) {
      target.set(0, 0, 0);
    }

    for (int index = 0; index < this.container.nodes.size; index++) {
      target.add(this.container.nodes.get(index).getCenter());
    }

    return target.scl(1f / this.container.nodes.size);
  }

  // updateModels calls onStart; centerSingleItem calls onStop after it.
  public interface Lifecycle {
    void onStart();

    void onStop();
  }

  // Transforms keyed by serial id; updateModels always sends parent id -1, for configurations.
  public static final class TransformEvent {
    public Map<Long, Model3D.Transform> transformations;
    public long parentId;

    public TransformEvent(final Map<Long, Model3D.Transform> transformations, final long parentId) {
      this.transformations = transformations;
      this.parentId = parentId;
    }
  }
  // </editor-fold>
}
