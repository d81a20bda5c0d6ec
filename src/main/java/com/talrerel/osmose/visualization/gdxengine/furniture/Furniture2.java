package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.talrerel.anchor.serialization.AnchorPlacement;
import com.talrerel.anchor.serialization.AnchorSet;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.poi.serialization.PoiInformation;
import com.talrerel.poi.serialization.Poi;
import com.talrerel.poi.serialization.PoiConfiguration;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.CompositeNode;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.collision.LayerKey;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.geometry.ElementVisitor;
import com.talrerel.osmose.visualization.gdxengine.geometry.FontParams;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.Octree;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.geometry.query.Collector;
import com.talrerel.osmose.visualization.gdxengine.geometry.query.ItemFinder;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.scene2.BoundsIndexer;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Item that can be rendered, placed, selected in the scene directly.
 */
public class Furniture2 extends CompositeNode {

  /** Model within this item. */
  protected Group model;
  /** Serial ID of the associated business object. */
  protected long serialId;

  public boolean fixed;
  public boolean selected2;
  public boolean locked;
  public boolean poisVisible;
  public boolean labelsVisible;
  public int sceneIndex;

  protected final Vector3 offset = new Vector3();
  /**
   * Relative position of the active frame.
   */
  final Vector3 anchorPosition = new Vector3();
  /**
   * World position minus the offset and the anchor position.
   */
  final Vector3 offsetDelta = new Vector3();
  /**
   * Position in the world.
   */
  public final Vector3 worldPosition = new Vector3();
  /**
   * Points of interest and info points of this item.
   */
  public Poi config;
  /**
   * Identifiers of anchors.
   */
  public final ArrayList<String> anchorIds = new ArrayList<>();

  public Model3D.DimensionUnit dimensionUnit = Model3D.DimensionUnit.METRIC;
  public ArrayList<String> slotNames = new ArrayList<>();
  public Model3D.MarkerCenter markerCenter = Model3D.MarkerCenter.CENTER;
  public Model3D.AxisPosition xAlignment = Model3D.AxisPosition.CENTER;
  public Model3D.AxisPosition yAlignment = Model3D.AxisPosition.FRONT;
  public Model3D.AxisPosition zAlignment = Model3D.AxisPosition.CENTER;
  public Vector3 markerOffset = new Vector3();
  /** Bounds of the item in the world. */
  public BoundingBox bounds;
  /**
   * Anchors of this furniture piece.
   */
  protected AnchorSet layout;

  /** Shared result of the bounds getters. */
  private final OrientedBoundingBox orientedBounds = new OrientedBoundingBox();

  /** Level set by setLevel. */
  public int layoutLevel;

  /** Accessory placed on each anchor of the layout, by index. */
  protected Array<AbstractNode> accessorySlots;

  public Model3D.Orientation orientation;

  /**
   * Construct a new item from a model and its business object.
   */
  public Furniture2(Group model, long serialId) {
    // A null model is allowed. The name then becomes "furniture_no_name" and nothing is attached.
    if (model != null) {
      this.model = model;
      addChild(model);
    }
    setName("furniture_" + (model != null ? model.name : "no_name"));
    this.serialId = serialId;
    this.orientation = Model3D.Orientation.floor;
  }

  private Furniture2(TextLabel label, long serialId) {
    this((Group) label, serialId);
  }

  /**
   * Construct a piece of furniture from a label.
   */
  public Furniture2(String label, long serialId) {
    this(new TextLabel(label), serialId);
  }

  /**
   * Construct a new piece of furniture from a geometry.
   */
  public Furniture2(BoundedModel model, long serialId) {
    this(new TextLabel(model), serialId);
  }

  /**
   * Copies the position and rotation of a placed element onto a node.
   */
  private static void copyTransform(com.talrerel.scene.serialization.SceneNode origin, AbstractNode destination) {
    // Rotation is applied before translation. Copies are passed so the node never holds the
    // definition's own vector or quaternion.
    destination.rotate(origin.rotation.cpy(), true);
    destination.translate(origin.position.cpy(), true);

    // For POI nodes, the position after the transform becomes the initial position.
    if (!(destination.self() == null || destination.self().asPoi() == null)) {
      final PoiRepresentation label = destination.self().asPoi();
      label.pendingPosition = label.position.cpy();
    }
  }

  public final void orient(Model3D.Orientation orientation) {
    this.orientation = orientation;
    if (this.orientation == Model3D.Orientation.wall) {
      // Only the wall orientation rotates the proxy, 90 degrees about X, and each such call adds
      // another 90. Other orientations leave the proxy as it is.
      proxy.rotate(Vector3.X.cpy(), 90, false);
    }
  }

  /**
   * Indicate which item this piece of furniture is linked to within the database.
   *
   * @return The business id of the model item.
   */
  public final long getSerialId() {
    return serialId;
  }

  /**
   * @return Anchors of this piece of furniture.
   */
  public final AnchorSet getLayout() {
    return layout;
  }

  public final void setLayout(AnchorSet anchorSet) {
    layout = anchorSet;
    if (layout.femaleItems != null) {
      // Filled with nulls so the slot count equals the anchor count and get or set by anchor index
      // is always in range. A layout without anchors leaves the slots untouched.
      accessorySlots = new Array<>(layout.femaleItems.size);
      for (int i = 0; i < layout.femaleItems.size; i++) {
        accessorySlots.add(null);
      }
    }
  }

  /**
   * Indicate which model this piece of furniture uses.
   *
   * @return Model used for display and interaction.
   */
  public final Group getModel() {
    return model;
  }

  /**
   * Mark a sub-instance as "selected" or not.
   *
   * @param selected     True to mark as selected, false to deselect.
   * @param di3ItemId    Item to select
   * @param includeSubId True to also mark sub-parts;
   *                     false to just mark the main unit.
   */
  public final void setSelected(boolean selected, long di3ItemId, boolean includeSubId) {
    for (Group instance : findInstancesById(di3ItemId, includeSubId)) {
      if (instance instanceof RenderedLabel) {
        ((RenderedLabel) instance).setSelected(selected);
      }
    }
  }

  /**
   * Mark a sub-instance as "locked" or not.
   *
   * @param locked       True to lock, false to unlock.
   * @param di3ItemId    Item to select
   * @param includeSubId True to also mark sub-parts;
   *                     false to just mark the main unit.
   */
  public final void setLocked(boolean locked, long di3ItemId, boolean includeSubId) {
    for (Group instance : findInstancesById(di3ItemId, includeSubId)) {
      if (instance instanceof RenderedLabel) {
        ((RenderedLabel) instance).renderable.setHighlighted(locked);
      }
    }
  }

  /**
   * Change the material applied to a sub-instance.
   *
   * @param materialSet  New material.
   * @param di3ItemId    Item or sub-item to apply to.
   * @param includeSubId True to apply to sub-items,
   *                     false to just change the sub-instance's material.
   */
  public void applyTo(MaterialSet materialSet, long di3ItemId, boolean includeSubId) {
    for (Group instance : findInstancesById(di3ItemId, includeSubId)) {
      if (instance instanceof LayerKey) {
        instance.applyMaterials(materialSet);
      }
    }
  }

  /**
   * Gather all instances of this model inside the provided array.
   *
   * @param instances Gathering array.
   */
  public final void collectInstances(Array<Group> instances) {
    // Recursion only happens for children whose class is exactly Furniture2 or Item. Other
    // subclasses are skipped.
    for (AbstractNode child : children) {
      if (child instanceof LayerKey) {
        instances.add((Group) child);
      } else if (child.getClass() == Furniture2.class || child.getClass() == Item.class) {
        ((Furniture2) child).collectInstances(instances);
      }
    }
  }

  /**
   * Free resources pointed by this item.
   */
  @Override
  public void disposeNode() {
    this.model = null;
    super.disposeNode();
  }

  /**
   * Gather instances (main unit or sub-instances) of this item
   * with the given business id.
   *
   * @param di3ItemId    Item to select
   * @param includeSubId True to also include sub-parts;
   *                     false to just include the main unit.
   * @return The array of matched instances.
   */
  private Array<Group> findInstancesById(long di3ItemId, boolean includeSubId) {
    Array<Group> instances = new Array<>();
    collectInstancesOf(instances, di3ItemId, includeSubId);
    return instances;
  }

  /**
   * Find the instance with the given business id.
   *
   * @param instances    Target of the search.
   * @param di3ItemId    Item to select
   * @param includeSubId True to also include sub-parts;
   *                     false to just include the main unit.
   */
  protected final void collectInstancesOf(
          Array<Group> instances,
          long di3ItemId,
          boolean includeSubId) {
    // getParent returns null in this class, so here only the id -1 matches. Subclasses may
    // override it.
    Furniture2 parent = this.getParent();
    if (
            (parent == null && di3ItemId == -1L) || (
                    parent != null && parent.serialId == di3ItemId
            )
    ) {
      // Every Group child is collected, not only layer children.
      for (AbstractNode child : children) {
        if (child instanceof Group) {
          instances.add((Group) child);
        }
      }
      if (includeSubId) {
        for (AbstractNode child : children) {
          // Pickable children are cast to Item and searched with their own serial id, so their
          // sub-parts are included as well.
          if (child.isPickable()) {
            ((Item) child).collectInstancesOf(instances, ((Item) child).serialId, true);
          }
        }
      }
    } else {
      for (AbstractNode child : children) {
        if (child.isPickable()) {
          ((Item) child).collectInstancesOf(
                  instances,
                  di3ItemId,
                  includeSubId);
        }
      }
    }
  }

  /**
   * Place an accessory on this grid at a position
   * determined by the location specified on the accessory
   * and stored in this grid.
   *
   * @param accessory           Accessory to place.
   * @param visualizationScreen Screen notified of replaced accessories; may be null.
   * @return True if the accessory was placed; false otherwise.
   * @throws AccessoryException If the accessory placement failed.
   */
  public final boolean attachAccessory(Item accessory, VisualizationScreen visualizationScreen, Map<Item, Furniture2> itemFurniture2Map, boolean adaptPose,  Model3D.Transform poseTransform) throws AccessoryException {
    // Slots exist only after setLayout was given a layout with anchors.
    if (accessory != null && accessorySlots != null) {
      String name = accessory.itemName;
      long di3ItemId = accessory.id;
      // A named accessory is searched for from the scene root. It is placed on whichever furniture
      // owns the matching anchor, which may not be this one. Every failure disposes the accessory
      // before throwing, so callers must not reuse it.
      if (name != null && !name.isEmpty()) {
        // Look up the named anchor across the whole scene
        AbstractNode root = (AbstractNode) SceneNode.getRoot(this);
        if (root == null) {
          accessory.disposeNode();
          throw new AccessoryException(accessory, null, "Accessory parent not found : not parent, no scene available");
        }
        ItemFinder finder = new ItemFinder(name, di3ItemId, accessory.layout.maleLocation);
        root.accept(finder);
        Furniture2 parent = finder.found;
        AnchorPlacement anchorPlacement = finder.match;
        if (parent == null || anchorPlacement == null) {
          accessory.disposeNode();
          throw new AccessoryException(accessory, null, "Accessory parent not found");
        }
        // Identity lookup: the anchor returned by the finder must be the very object held in that
        // furniture's layout.
        int index = parent.layout.femaleItems.indexOf(anchorPlacement, true);
        if (index < 0) {
          accessory.disposeNode();
          throw new AccessoryException(accessory, parent, "Accessory anchor not found : invalid index");
        }
        return parent.placeAt(accessory, index, anchorPlacement, visualizationScreen, itemFurniture2Map, adaptPose, poseTransform);
      }

      // Search for a slot able to receive this type of accessory
      Array<AnchorPlacement> accessoryAnchors = new Array<>(layout.femaleItems.size);
      // Candidates follow the order of the accessory's types, then the layout order. Duplicates
      // are dropped only within one type, so an anchor matching two types is listed twice.
      for (String accessoryType : accessory.layout.maleLocation.locations) {
        Array<AnchorPlacement> candidates = new Array<>(layout.femaleItems.size);
        for (AnchorPlacement anchorPlacement : layout.femaleItems) {
          for (String anchorType : anchorPlacement.location.locations) {
            final Boolean doesAnchorMatchAccessory = accessoryType.equals(anchorType);
            if (doesAnchorMatchAccessory && !candidates.contains(anchorPlacement, true)) {
              candidates.add(anchorPlacement);
            }
          }
        }
        accessoryAnchors.addAll(candidates);
      }

      AnchorPlacement anchorPlacement = null;
      if (accessoryAnchors.size == 0) {
        Gdx.app.debug(
                "Accessory not compatible", "No slot with the accessory type and location exists in this furniture");
      } else {
        if (accessoryAnchors.size > 1) {
          Gdx.app.log(
                  "Accessory not compatible", "Too much slot with the accessory type and location exists in the furniture : get the first one");
        }
        // The first candidate wins, so the accessory's first matching type takes priority.
        anchorPlacement = accessoryAnchors.iterator().next();
      }

      if (anchorPlacement != null) {
        int index = layout.femaleItems.indexOf(anchorPlacement, true);
        if (index < 0) {
          accessory.disposeNode();
          throw new AccessoryException(accessory, this, "Accessory index error on default anchor");
        } else {
          return placeAt(accessory, index, anchorPlacement, visualizationScreen, itemFurniture2Map, adaptPose, poseTransform);
        }
      } else { // Delegate to the first child item
        // When no anchor matches, only the first child that is an Item is asked. A false answer
        // disposes the accessory and throws instead of returning false.
        for (AbstractNode abstractNode : children) {
          Item item = abstractNode instanceof Item ? (Item) abstractNode : null;
          if (item != null) {
            boolean attached = item.attachAccessory(accessory, visualizationScreen, itemFurniture2Map, adaptPose, poseTransform);
            if (!attached) {
              accessory.disposeNode();
              throw new AccessoryException(accessory, this, "Accessory is not compatible");
            }
            return attached;
          }
        }
      }
    }
    // Reached when the accessory is null, this item has no slots, or no anchor matches and no child
    // is an Item. Nothing is disposed in that case.
    return false;
  }

  public final AbstractNode findAccessory(String name, long di3ItemId) {
    AnchorPlacement anchorPlacement = null;
    for (AnchorPlacement existingAnchorPlacement : layout.femaleItems) {
      // Names are compared ignoring case, and the first match wins. A null name matches nothing,
      // so the search goes straight to the children.
      if (existingAnchorPlacement.name.equalsIgnoreCase(name)) {
        anchorPlacement = existingAnchorPlacement;
        break;
      }
    }
    int index = layout.femaleItems.indexOf(anchorPlacement, true);
    Furniture2 parentFurniture = this.getParent();
    // A di3ItemId of -1 matches on this node whatever its parent. Otherwise the parent's serial id
    // must equal it.
    long itemId =
            parentFurniture != null && di3ItemId != -1L ?
                    parentFurniture.serialId :
                    -1L;
    if (index >= 0 && (itemId == di3ItemId)) {
      // The slot is emptied and the node removed from the children. Its parent link is not changed
      // here.
      AbstractNode dismountedAccessory = accessorySlots.get(index);
      accessorySlots.set(index, null);
      if (dismountedAccessory != null) {
        this.children.removeValue(dismountedAccessory, true);
      }
      return dismountedAccessory;
    } else {
      for (AbstractNode abstractNode : children) {
        try {
          Item item = (Item) abstractNode;
          if (item == null) {
            continue;
          }
          AbstractNode found = item.findAccessory(name, di3ItemId);
          if (found == null) {
            continue;
          }
          return found;
        } catch (Exception ignored) {
          // Child is not an Item
        }
      }
    }
    return null;
  }

  /**
   * Inserts the {@link BasePointRepresentation} points of interests into the model.
   */
  public final void loadConfig(boolean editable) {
    if (config != null) {
      for (PoiConfiguration poiRepresentation : config.configurations) {
        final PoiRepresentation poi = new PoiRepresentation(poiRepresentation, this);
        poi.pinned = !editable;

        poi.name = poiRepresentation.name;
        // The transform is copied before the marker is created and the POI attached. POIs and info
        // points start hidden until refreshVisibility shows them.
        copyTransform(poiRepresentation, poi);
        poi.updateOrientation();
        addChild(poi);
        poi.hide();
        // Needs a layout as soon as a POI names an anchor. Each name takes the first
        // case-insensitive match.
        final AnchorSet layout = this.layout;
        for (String name : poi.keywords) {
          for (AnchorPlacement placement : layout.femaleItems) {
            if (placement.name.equalsIgnoreCase(name)) {
              poi.selectedKeywords.add(placement.id);
              break;
            }
          }
        }
        // A missing anchor is only logged. The POI stays attached with the ids that were found.
        if (poi.keywords.size() != poi.selectedKeywords.size()) {
          Gdx.app.error(
                  "ConfigPoi Error", "Parsing error in anchor names: an anchor id was not found for POI " + poi.name);
        }
      }
      for (PoiInformation infoRepresentation : config.information) {
        final InfoPointRepresentation infoPoint = new InfoPointRepresentation(infoRepresentation, this);
        copyTransform(infoRepresentation, infoPoint);
        infoPoint.updateOrientation();
        addChild(infoPoint);
        infoPoint.hide();
      }
    }
  }

  /**
   * An item counts as anchored once its world bounds have volume.
   */
  public final boolean isAnchored() {
    return this.getWorldBounds().hasVolume();
  }

  /**
   * @return the first selected pickable child, or null.
   */
  public final Item getFocusedItem() {
    for (AbstractNode child : children) {
      if (child.isPickable() && child.selected) {
        return (Item) child;
      }
    }
    return null;
  }

  /**
   * Puts the model's own materials back, as they were before any hover highlight.
   */
  public final void clearHover() {
    if (model != null) {
      model.isHovered();
    }
  }

  public final void hidePois() {
    for (BasePointRepresentation poi : this.getPois()) {
      poi.hide();
    }
    this.poisVisible = false;
  }

  public final void hideLabels() {
    for (BasePointRepresentation label : this.getLabels()) {
      label.hide();
    }
    this.labelsVisible = false;
  }

  public final void refreshVisibility() {
    if (this.poisVisible) {
      for (BasePointRepresentation poi : this.getPois()) {
        poi.show();
      }
      this.poisVisible = true;
    } else {
      this.hidePois();
    }

    if (this.labelsVisible) {
      for (BasePointRepresentation label : this.getLabels()) {
        label.show();
      }
      this.labelsVisible = true;
    } else {
      this.hideLabels();
    }

    // When the global overlay is off, an anchored item hides its overlay while POIs or labels are
    // shown, and shows it otherwise.
    if (!VisualizationScreen.isOverlayEnabled()) {
      if ((this.poisVisible || this.labelsVisible) && this.isAnchored()) {
        if (this.overlay != null && this.overlay.visible) {
          this.overlay.hide();
        }
      } else if (this.isAnchored() && this.overlay != null && !this.overlay.visible) {
        this.overlay.show();
      }
    }
  }

  /**
   * Collects all the {@link PoiRepresentation} associated to a {@link Furniture2}.
   *
   * @return The {@link PoiRepresentation} collected.
   */
  public final Array<BasePointRepresentation> getPois() {
    final AbstractNode root = (AbstractNode) SceneNode.getRoot(this);

    final Array<BasePointRepresentation> collected;
    if (root != null) {
      final Collector poiCollector = new Collector();
      root.accept(poiCollector);
      collected = poiCollector.walls;
    } else {
      collected = new Array<>();
    }
    return collected;
  }

  public final Array<BasePointRepresentation> getLabels() {
    final AbstractNode root = (AbstractNode) SceneNode.getRoot(this);
    final Array<BasePointRepresentation> collected;
    if (root != null) {
      final Collector labelCollector = new Collector();
      root.accept(labelCollector);
      collected = labelCollector.openings;
    } else {
      collected = new Array<>();
    }
    return collected;
  }

  // ==============================================
  // Internals
  // ==============================================

  /**
   * Place a new accessory at a specific index inside the accessory slots.
   * <p>
   * The replaced accessory is detached from this item.
   *
   * @param accessory           New accessory to place.
   * @param index               Index where to place the accessory into the slots.
   * @param anchorPlacement     Anchor to place the accessory at.
   * @param visualizationScreen Screen notified of the replacement; may be null.
   * @return True if the accessory is placed successfully;
   *         false otherwise.
   */
  private boolean placeAt(
          Item accessory, int index, AnchorPlacement anchorPlacement, final VisualizationScreen visualizationScreen, Map<Item, Furniture2> itemFurniture2Map, boolean adaptPose, Model3D.Transform poseTransform) {
    AbstractNode previous = accessorySlots.get(index);
    if (previous != null) {
      if (visualizationScreen != null) {
        // Let's remove the previous accessory
        visualizationScreen.onAccessoryReplaced(
                (AbstractNode) SceneNode.getRoot(previous),
                ((Item) previous).itemName,
                ((Item) previous).id);
      }
      children.removeValue(previous, true);
      // The replaced accessory loses its parent before the new one is attached. Its pickable
      // descendants are then recorded against this item in the map.
      previous.setParent((SceneNode) null);
      if (itemFurniture2Map != null) {
        detach(itemFurniture2Map, ((Item) previous));
      }
    }

    // Attached before posing, so the world transforms used below include this parent.
    this.addChild(accessory);

    if (adaptPose) {
      if (poseTransform != null) {
        Quaternion rotation = poseTransform.rotation;
        Vector3 accessoryFullBoundsCenter = accessory.getLocalBounds().getCenter(new Vector3());
        Quaternion poseRotation = anchorPlacement.rotation;
        accessory.rotateAround(rotation, accessoryFullBoundsCenter);
        // Rotating the accessory moves its bounds, so the center is taken again. The children and
        // anchors below then turn about the center after the rotation.
        accessoryFullBoundsCenter.set(accessory.getLocalBounds().getCenter(new Vector3()));
        if (poseRotation != null) {
          // Quaternion.conjugate and mul change poseTransform.rotation in place, so the caller's
          // transform ends up holding conjugate(pose) times the anchor rotation. With no anchor
          // rotation, it holds just the conjugate.
          rotation.conjugate().mul(poseRotation);
        } else {
          rotation.conjugate();
        }
        for (AbstractNode node : accessory.children) {
          // Children whose self() is null are never rotated. POI children are rotated only when
          // the POI is not fixed, and label children always are.
          boolean checkCase =
                  node.self() != null && (
                          node.self().asPoi() == null
                                  || (node.self().asPoi() != null && !node.self().asPoi().pinned)
                                  || node.self().asInfoPoint() != null
                  );

          if (checkCase) {
            node.rotateAround(rotation, accessoryFullBoundsCenter);
          }
        }
        // This rewrites the accessory's own layout in place. Each anchor position is turned about
        // the bounds center, and each anchor rotation is multiplied by the same rotation. Placing
        // the same accessory twice applies this twice.
        for (AnchorPlacement childAnchorPlacement : accessory.layout.femaleItems) {
          Vector3 centerProjectPoint = new Vector3(childAnchorPlacement.position).sub(accessoryFullBoundsCenter);
          centerProjectPoint = centerProjectPoint.mul(rotation);
          centerProjectPoint = accessoryFullBoundsCenter.cpy().add(centerProjectPoint);
          childAnchorPlacement.rotation.mul(rotation);
          // Adding (projected - position) leaves the position equal to the projected point.
          childAnchorPlacement.position.add(centerProjectPoint.sub(childAnchorPlacement.position));
        }

        // Apply translation
        accessory.translate(poseTransform.position, true);
      } else {
        // Without a pose transform, the accessory simply takes the anchor's rotation and position.
        Furniture2.copyTransform(anchorPlacement, accessory);
      }


      if (SceneNode.getRoot(this).isDisplayed()) {
        if (accessory.modelBounds != null) {
          if (accessory.modelBounds != null) {
            accessory.modelBounds.rotateAroundCenter(
                    accessory.getWorldRotation().mul(SceneNode.getRoot(accessory).getWorldRotation().conjugate()));
            accessory.modelBounds.moveBy(
                    accessory.getWorldPosition().cpy().
                            add((SceneNode.getRoot(accessory)).position.cpy().scl(-1f)).
                            mul(SceneNode.getRoot(accessory).rotation.cpy().conjugate()).sub(accessory.modelBounds.getCenter(new Vector3())));
          }
          BoundingBox furnitureBB = ((Furniture2) SceneNode.getRoot(this)).bounds;

          if (furnitureBB != null) {
            // As on a refusal below, the new accessory is removed and the previous one attached
            // again, so the slot keeps the previous accessory.
            if (!GeometryUtils.isNearlyEqual(furnitureBB, accessory.modelBounds.toBoundingBox(), 10f)) {
              removeChild(accessory);
              if (previous != null) {
                this.addChild(previous);
                if (visualizationScreen != null) {
                  visualizationScreen.remove((Item) previous);
                }
              }
              return false;
            }
          }
        }
      }

    }

    /*
     * Gravity: an accessory placed under the furniture lifts the root
     * by its height (minus the height of the replaced accessory).
     */
    if (VisualizationScreen.isGravityEnabled()) {
      // Measured before any movement. It decides whether the new accessory's height or the
      // replaced one's height drives the lift.
      boolean wasAnchored = accessory.getWorldBounds().hasVolume();

      Quaternion rootRotation = SceneNode.getRoot(this).rotation.cpy().conjugate();
      OrientedBoundingBox furnitureBounds =
              ((Furniture2) SceneNode.getRoot(this))
                      .getBoundsExcluding(new AbstractNode[]{accessory})
                      .rotateRounded(rootRotation);
      OrientedBoundingBox accessoryBounds =
              accessory.getSelectionBounds().rotateRounded(rootRotation);
      OrientedBoundingBox previousBounds = null;

      if (previous != null) {
        previousBounds =
                ((Furniture2) previous)
                        .getLocalBounds()
                        .rotateRounded(rootRotation);
        // The replaced bounds are pivoted at the new accessory's world position so both are
        // compared at the same spot.
        previousBounds.setPivot(accessory.getWorldPosition());
      }

      if (accessoryBounds.hasVolume() || previous != null && previousBounds.hasVolume()) {
        Vector3 accessoryBottom;
        if (wasAnchored) {
          accessoryBottom = accessoryBounds.getCenter(new Vector3())
                  .add(furnitureBounds.axisY.cpy().cpy().scl(accessoryBounds.dimensions.y / 2));
        } else {
          accessoryBottom = previousBounds.getCenter(new Vector3())
                  .add(Vector3.Y.cpy().scl(previousBounds.dimensions.y / 2));
        }
        Vector3 furnitureTop = furnitureBounds.getCenter(new Vector3())
                .add(Vector3.Y.cpy().scl(-furnitureBounds.dimensions.y / 2));

        // The root moves only when the two heights are within 1 unit of each other. With no
        // previous volume, the root rises by the accessory height. With both, it moves by the
        // difference: heights 0.5 and 0.3 lift it by 0.2. With only the previous one, it is
        // lowered by 0.3.
        if (GeometryUtils.isAtMostWithin(accessoryBottom.y, furnitureTop.y, 1)) {
          if (previous == null || !previousBounds.hasVolume()) {
            if (wasAnchored) {
              SceneNode.getRoot(this).translate(Vector3.Y.cpy().scl(accessoryBounds.dimensions.y), true);
            }
          } else {
            if (wasAnchored) {
              SceneNode.getRoot(this).translate(Vector3.Y.cpy().scl(
                      accessoryBounds.dimensions.y - previousBounds.dimensions.y
              ), true);
            } else {
              SceneNode.getRoot(this).translate(Vector3.Y.cpy().scl(
                      -previousBounds.dimensions.y
              ), true);
            }
          }
        }
      }
    }

    /*
     * Check the accessory bounds against the free space
     * in the octree of the root furniture.
     */
    if (
            visualizationScreen != null
                    && SceneNode.getRoot(this).isDisplayed()
                    && accessory.modelBounds != null
    ) {
      final BoundsIndexer shape = visualizationScreen.renderer;
      final Furniture2 destinationAnchor = (Furniture2) SceneNode.getRoot(this);
      final BoundingBox toInsert = accessory.modelBounds.toBoundingBox();
      // A root with no octree in the renderer refuses every placement that reaches this check.
      Octree spatialData = shape.nodeStates.get(destinationAnchor);
      boolean result;
      if (spatialData != null) {
        // A zero-size accessory always fits the free space.
        if (toInsert.getDimensions(new Vector3()).isZero()) {
          result = true;
        } else {
          Octree.OctreeNode tree = spatialData.root.getRoot();
          Vector3 pathTarget = toInsert.getCenter(new Vector3());
          Octree.OctreeNode leaf = tree.findNodeAt(pathTarget);
          BoundingBox overflow;
          if (leaf != null) {
            float[] dataBounds = new float[6];
            GeometryUtils.resetBounds(dataBounds);
            // Climb through nodes without elements, accumulating their bounds
            while (leaf.allElements.isEmpty()) {
              GeometryUtils.expandBounds(dataBounds, leaf.bounds);
              if (leaf.parent == null) {
                break;
              } else {
                leaf = leaf.parent;
              }
            }

            tree = leaf.getRoot();
            // When the starting leaf already holds elements, nothing was merged. The free region
            // then shrinks to the single point at the accessory center.
            if (!GeometryUtils.isValid(dataBounds)) {
              GeometryUtils.setBounds(dataBounds, pathTarget, pathTarget);
            }

            Array<float[]> perimeters = new Array<>();
            Iterator<float[]> iterator = tree.allElements.values().iterator();
            boolean entireIntersection = true;
            while (iterator.hasNext()) {
              float[] bounds = iterator.next();
              float[] outerBounds = GeometryUtils.intersection(tree.bounds, bounds);
              // If any element, clipped to the node bounds, matches the free region, there is no
              // room and the placement is refused.
              if (GeometryUtils.isApproximatelyEqual(outerBounds, dataBounds)) {
                /* No space left. */
                entireIntersection = false;
                break;
              }
              perimeters.add(outerBounds);
            }

            if (entireIntersection) {
              new Vector3();
              // Indices 0 to 2 are the minimum and 3 to 5 the maximum, as read back into the
              // BoundingBox below. Each side is snapped in turn.
              GeometryUtils.snapToNeighbors(0, dataBounds, perimeters, tree.bounds[0]);
              GeometryUtils.snapToNeighbors(1, dataBounds, perimeters, tree.bounds[1]);
              GeometryUtils.snapToNeighbors(2, dataBounds, perimeters, tree.bounds[2]);
              GeometryUtils.snapToNeighbors(3, dataBounds, perimeters, tree.bounds[3]);
              GeometryUtils.snapToNeighbors(4, dataBounds, perimeters, tree.bounds[4]);
              GeometryUtils.snapToNeighbors(5, dataBounds, perimeters, tree.bounds[5]);
              overflow = new BoundingBox(
                      new Vector3(dataBounds[0], dataBounds[1], dataBounds[2]),
                      new Vector3(dataBounds[3], dataBounds[4], dataBounds[5]));
            } else {
              overflow = null;
            }
          } else {
            overflow = null;
          }
          // Accepted only when the snapped free region is within a tolerance of 20 of the
          // accessory bounds.
          if (overflow != null && GeometryUtils.isNearlyEqual(overflow, toInsert, 20f)) {
            result = true;
          } else {
            result = false;
          }
        }
      } else {
        result = false;
      }
      // On refusal, the new accessory is removed and the previous one is attached again and handed
      // to the screen's remove. The slot keeps the previous accessory.
      if (!result) {
        /* Undo the placement and restore the previous accessory. */
        removeChild(accessory);
        if (previous != null) {
          this.addChild(previous);
          visualizationScreen.remove((Item) previous);
        }
        return false;
      }
    }

    // The slot is written only after every check has passed. Any early false leaves the slot as it
    // was.
    accessorySlots.set(index, accessory);
    return true;
  }

  private void detach(Map<Item, Furniture2> itemFurniture2Map, Item accessory) {
    accessory.setParent((SceneNode) null);
    itemFurniture2Map.put(accessory, this);
    Array<AbstractNode> childToDetach = new Array<>();
    for (AbstractNode child :
            accessory.children) {
      if (child.isPickable()) {
        childToDetach.add(child);
        detach(itemFurniture2Map, (Item) child);
      }
    }
    accessory.children.removeAll(childToDetach, true);
  }

  @Override
  public final void refresh() {}

  @Override
  public final void accept(ElementVisitor visitor) {
    // Pre-order: this node is visited before its children.
    visitor.visit(this);
    for (AbstractNode child : children) {
      child.accept(visitor);
    }
  }

  public Item getParent() {
    return null;
  }

  public Vector3 getRestingFace() {
    Vector3 result = new Vector3();
    if (accessorySlots != null) {
      for (AbstractNode child : accessorySlots) {
        // Per-axis maximum over the occupied slots, starting from zero, then the offset is added.
        // Children (1,2,0) and (0,3,1) give (1,3,1) plus the offset.
        if ((child != null) && (((Furniture2) child).getParent() != null)) {
          if (((Item) child).getRestingFace().x > result.x) {
            result.x = ((Item) child).getRestingFace().x;
          }
          if (((Item) child).getRestingFace().y > result.y) {
            result.y = ((Item) child).getRestingFace().y;
          }
          if (((Item) child).getRestingFace().z > result.z) {
            result.z = ((Item) child).getRestingFace().z;
          }
        }
      }
    }

    return result.add(offset);
  }

  public final void setOffset(Vector3 source) {
    // Y and Z are swapped: a source of (1, 2, 3) is stored as (1, 3, 2).
    offset.set(source.x, source.z, source.y);
  }

  public final Vector3 getBottomCenter() {
    return getWorldBounds().getBottomCenter();
  }

  /**
   * Set the position used by the active frame of the piece of furniture
   * relative to the anchor.
   *
   * @param point New relative position.
   */
  public final void setRelativePosition(Vector3 point) {
    // Same Y and Z swap as the offset.
    anchorPosition.set(point.x, point.z, point.y);
    // Uses the current worldPosition, so setWorldPosition must come first. World (5,0,5), offset
    // (1,0,1) and anchor (2,0,2) give (2,0,2).
    offsetDelta.set(worldPosition.cpy().sub(offset).sub(anchorPosition));
  }

  /**
   * Set the position to use for the active frame of the piece of furniture.
   *
   * @param point The new position of the active frame, in the world.
   */
  public final void setWorldPosition(Vector3 point) {
    // Y and Z are swapped, as in setOffset.
    worldPosition.set(point.x, point.z, point.y);
  }

  /**
   * First selected point among the shown labels, or else the shown POIs.
   *
   * @return The selected point, or null if none.
   */
  public final BasePointRepresentation getPrimaryPoi() {
    Array<BasePointRepresentation> all;
    // Labels take priority. POIs are consulted only while labels are hidden.
    if (this.labelsVisible) {
      all = this.getLabels();
    } else if (this.poisVisible) {
      all = this.getPois();
    } else {
      all = new Array<>();
    }
    for (BasePointRepresentation representation : all) {
      if (representation.state == PoiPlacementController.ItemState.SELECTED) {
        return representation;
      }
    }
    return null;
  }

  // ==============================================
  // Instance geometry
  // ==============================================

  /**
   * Merged bounds of the layer children, each taken at its world position and rotation.
   */
  @Override
  public final OrientedBoundingBox getSelectionBounds() {
    // Both bounds methods reset and return the shared orientedBounds object. A later call
    // overwrites an earlier result.
    orientedBounds.reset();
    for (AbstractNode child : this.children) {
      if (child instanceof LayerKey) {
        orientedBounds.merge(child.getBoundsOf(child.getWorldPosition(), child.getWorldRotation()));
      }
    }

    return orientedBounds;
  }

  /**
   * Merged world bounds of the layer children.
   */
  public final OrientedBoundingBox getLocalBounds() {
    orientedBounds.reset();
    for (AbstractNode child : this.children) {
      if (child instanceof LayerKey) {
        orientedBounds.merge(child.getWorldBounds());
      }
    }

    return orientedBounds;
  }

  /**
   * Bounds of the layer children relative to the world transform of this item;
   * picked children add their own entries.
   *
   * @return Map of {@link Furniture2} to bounds.
   */
  @Override
  public final Map<Furniture2, OrientedBoundingBox> getLayers() {
    Map<Furniture2, OrientedBoundingBox> result = new HashMap<>();
    for (AbstractNode child : children) {
      if (child instanceof LayerKey) {
        // Every layer child is stored under this item as the key, so a later layer child replaces
        // the entry of an earlier one.
        OrientedBoundingBox childLayers = child.getBoundsOf(this.getWorldPosition(), this.getWorldRotation());
        result.put(this, childLayers);
      } else if (child.isPickable()) {
        result.putAll(child.getLayers());
      }
    }

    return result;
  }

  final public void setBounds(Vector3 center, Vector3 fullDimensions) {
    Vector3 center2 = new Vector3(position).add(center);
    // The center is relative to position, and the box spans half the dimensions on each side.
    // Position (1,0,0), center (0,1,0) and size (2,2,2) give (0,0,-1) to (2,2,1).
    bounds = new BoundingBox(center2.cpy().sub(fullDimensions.cpy().scl(0.5f)),
            center2.cpy().add(fullDimensions.cpy().scl(0.5f)));
  }

  /**
   * Is this piece of furniture showing in the scene?
   *
   * @return True if so, false otherwise.
   */
  @Override
  public final boolean isDisplayed() {
    return this.fixed;
  }

  /**
   * A null list sets the field to null, while any other list is copied into the current one.
   */
  public final void setSlotNames(ArrayList<String> slotNames) {
    if (slotNames != null) {
      this.slotNames.clear();
      this.slotNames.addAll(slotNames);
    } else {
      this.slotNames = null;
    }
  }

  /**
   * Set the list of Anchor ids on which this item should be linked.
   *
   * @param anchorIds New list of anchor ids.
   */
  public final void setAnchorIds(ArrayList<String> anchorIds) {
    // A null list is ignored and keeps the current ids.
    if (anchorIds != null) {
      this.anchorIds.clear();
      this.anchorIds.addAll(anchorIds);
    }
  }

  @Override
  public Vector3 addOffset(Model3D.Orientation orientation) {
    // The model's offset also shifts anchors, POIs and info points, and POIs only when a layout is
    // set. Each call shifts them again.
    Vector3 offset = model.addOffset(orientation);

    if (layout != null) {
      /* Shift each anchor by the model offset */
      for (AnchorPlacement anchorPlacement : layout.femaleItems) {
        if (anchorPlacement != null) {
          anchorPlacement.position.add(offset);
        }
      }

      if (config != null) {
        /* Shift POIs and info points by the same offset */
        for (PoiConfiguration poi : config.configurations) {
          poi.position.add(offset);
        }
        for (PoiInformation label : config.information) {
          label.position.add(offset);
        }
      }
    }
    return offset;
  }

  /**
   * Sets the pivot from the current bounds: the face point for a wall
   * orientation, the bottom center otherwise.
   *
   * @param orientation Specific orientation of the furniture.
   */
  @Override
  public final void setOrientation(Model3D.Orientation orientation) {
    final OrientedBoundingBox bounds = this.getWorldBounds();
    Vector3 center = orientation == Model3D.Orientation.wall ? bounds.getBackCenter() : bounds.getBottomCenter();
    pivot.set(center);
  }

  public final Quaternion getRotation() {
    return model.getWorldRotation();
  }

  @Override
  public String toString() {
    // No separator is added: a name "chair" and serial id 42 give "chair42".
    return this.name + this.serialId;
  }

  public final void setMarkers(Model3D.MarkerCenter compoundCenter, Model3D.AxisPosition xAlignment, Model3D.AxisPosition yAlignment, Model3D.AxisPosition zAlignment, Vector3 markerOffset) {
    if (compoundCenter != null) {
      this.markerCenter = compoundCenter;
    }
    if (xAlignment != null) {
      this.xAlignment = xAlignment;
    }
    if (yAlignment != null) {
      this.yAlignment = yAlignment;
    }
    if (zAlignment != null) {
      this.zAlignment = zAlignment;
    }
    if (markerOffset != null) {
      this.markerOffset = markerOffset;
    }

  }

  public final void normalizeRotations() {
    // Positions are turned by the flat rotation and rotations are pre-multiplied by its conjugate.
    // Calling this twice applies it twice, and a layout is required.
    for (AnchorPlacement placement : this.layout.femaleItems) {
      if (placement.position != null) {
        FontParams.flatRotation.transform(placement.position);
      }
      if (placement.rotation != null) {
        placement.rotation.mulLeft(FontParams.flatRotation.cpy().conjugate());
      }
    }
    if (this.config != null) {
      if (this.config.configurations != null) {
        for (PoiConfiguration poi : this.config.configurations) {
          if (poi.position != null) {
            FontParams.flatRotation.transform(poi.position);
          }
          if (poi.rotation != null) {
            poi.rotation.mulLeft(FontParams.flatRotation.cpy().conjugate());
          }
        }
      }
      if (this.config.information != null) {
        for (PoiInformation label : this.config.information) {
          if (label.position != null) {
            FontParams.flatRotation.transform(label.position);
          }
          if (label.rotation != null) {
            label.rotation.mulLeft(FontParams.flatRotation.cpy().conjugate());
          }
        }
      }
    }
  }

  public final void setLevel(int level) {
    this.layoutLevel = level;
    for (AbstractNode child : children) {
      if (child instanceof RenderedLabel) {
        child.applyLevel(level);
      }
    }
  }

  public final Item findById(long serialId) {
    for (AbstractNode child : this.children) {
      // Depth-first search over pickable children, which are cast to Item. This node's own serial
      // id is not checked.
      if (!child.isPickable()) {
        continue;
      }
      if (((Item) child).serialId == serialId) {
        return (Item) child;
      } else {
        Item item = ((Item) child).findById(serialId);
        if (item != null) {
          return item;
        }
      }
    }
    return null;
  }
}
