/*
 * Turns the scene nodes picked by input into a furniture selection held in a SelectionSet, and
 * publishes the selected ids through selectionChanges. accepts receives nodes sorted by depth and
 * passes the nearest leaf to resolveSelection, or the next leaf when the nearest belongs to an
 * already selected item. resolveSelection decides whether the picked furniture is hovered and
 * added, or the selection is cleared, and it drives the touch highlighter tool. With
 * pickContext.needsRefresh set, picks add or remove one item at a time; otherwise picking an item
 * without visible labels replaces the selection. pickContext and highlighter must be set before
 * any of this runs.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.LongArray;
import com.talrerel.events.Observable;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraController;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.CompositeNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode.Mode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNodeRegistry;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputHandler;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/** Keeps the furniture selection in sync with the scene nodes picked by input. */
public final class SelectionController extends SelectableList.Selectable
    implements SceneListener {

  public final Observable<LongArray> selectionChanges;
  public final SelectionSet selection = new SelectionSet();
  public CameraController metrics;
  TouchInputHandler highlighter;

  public VisualizationScreen pickContext;
  /**
   * While this is true, resolveSelection does nothing and returns false.
   */
  boolean pendingDeselect = false;
  /**
   * When set, the next resolveSelection first clears hover and selection, then resets this flag.
   */
  private boolean wasSelecting;

  SelectionController() {
    // The observable starts with the set's id list, which holds only -1 while nothing is selected.
    this.selectionChanges = new Observable<>(selection.nodeIds);
  }

  private void applySelection(final Furniture2 node, final boolean selected) {
    if (this.pickContext.needsRefresh) {
      // In refresh mode a pick on nothing clears the selection unless the layout is in the
      // SELECTED state. A newly selected item starts the tool at the current pointer position if
      // the tool is not active yet.
      if (node == null) {
        if (this.pickContext.sceneController.layoutMode
            != PoiPlacementController.ItemState.SELECTED) {
          this.selection.clear();
        }
      } else {
        if (selected) {
          this.selection.add(node);
          if (!this.highlighter.toolActive) {
            highlighter.beginTouch(Gdx.input.getX(), Gdx.input.getY());
          }
          highlighter.refreshTool();
        } else {
          // An item is removed only while its labels are hidden. The tool is then cancelled once
          // the set is empty, or refreshed for the items that remain.
          if (this.selection.contains(node)) {
            if (!node.labelsVisible) {
              this.selection.remove(node);
              if (this.highlighter.toolActive) {
                if (!this.selection.isNotEmpty()) {
                  this.highlighter.cancel();
                } else {
                  this.highlighter.refreshTool();
                }
              }
            }
          }
        }
      }
    } else {
      // && binds tighter than ||, so this reads as (node set with labels hidden) or (no node and
      // layout not SELECTED). A picked node with visible labels keeps the current selection and is
      // added on top of it.
      if (node != null && !node.labelsVisible
          || node == null
              && this.pickContext.sceneController.layoutMode
                  != PoiPlacementController.ItemState.SELECTED) {
        this.selection.clear();
      }
      if (selected) {
        this.selection.add(node);
      }
      // The tool starts only when the first selected item shows neither POIs nor labels. With an
      // empty set it is cancelled, unless the scene controller reports being opened or closed.
      if (this.highlighter.enabled) {
        if (this.selection.isNotEmpty()) {
          if (!selection.nodes.first().poisVisible && !selection.nodes.first().labelsVisible) {
            this.highlighter.beginTouch(Gdx.input.getX(), Gdx.input.getY());
            this.highlighter.refreshTool();
          }
        } else {
          if (!this.pickContext.sceneController.isOpened()
              && !this.pickContext.sceneController.isClosed()) {
            this.highlighter.cancel();
          }
        }
      }
    }
    // Published on every call, even when the set did not change.
    this.selectionChanges.setValue(this.selection.nodeIds);
  }

  private void applyHover(final Furniture2 node, final boolean hovered) {
    if (node == null) {
      // A pick on nothing puts every scene item into DELETED mode, unless the layout is in the
      // SELECTED state.
      if (this.pickContext.sceneController.layoutMode
          != PoiPlacementController.ItemState.SELECTED) {
        for (final Furniture2 h : pickContext.sceneModel.items)
          h.setMode(Mode.DELETED);
      }
    } else {
      if (!this.pickContext.needsRefresh) {
        if (this.selection.nodes.size > 1) {
          for (final Furniture2 h : selection.nodes) {
            h.setMode(Mode.DELETED);
          }
        }
        if (hovered) {
          // A single selected item hands its label animation or POI selection over to the hovered
          // node. For POIs, -1 with false is sent first, then the new serial id with true. The old
          // item is then put into DELETED mode and dropped from the set, before resolveSelection
          // calls applySelection to add the new node.
          if (this.selection.isSingle()) {
            if (this.selection.nodes.first().labelsVisible) {
              this.pickContext.animateSelection(node.getSerialId(), true);
            } else if (this.selection.nodes.first().poisVisible) {
              this.pickContext.applySelection(-1, false);
              this.pickContext.applySelection(node.getSerialId(), true);
            }
            this.selection.nodes.first().setMode(Mode.DELETED);
            this.selection.remove(this.selection.nodes.first());
          }
          // The floating item, when present, gets the same hand-over, with -1 sent first in both
          // the label and the POI case.
          final Furniture2 floatingItem = this.pickContext.sceneModel.floatingItem;
          if (floatingItem != null) {
            if (floatingItem.labelsVisible) {
              this.pickContext.animateSelection(-1, false);
              this.pickContext.animateSelection(node.getSerialId(), true);
            } else {
              if (floatingItem.poisVisible) {
                this.pickContext.applySelection(-1, false);
                this.pickContext.applySelection(node.getSerialId(), true);
              }
            }
          }
        } else {
          if (!node.labelsVisible && !node.poisVisible) {
            node.setMode(Mode.DELETED);
          }
        }
      }
      // The final mode follows hovered, but only for nodes showing neither labels nor POIs; such
      // nodes keep their current mode.
      if (hovered) {
        if (!node.labelsVisible && !node.poisVisible) {
          node.setMode(Mode.SHOWN);
        }
      } else {
        if (!node.labelsVisible && !node.poisVisible) {
          node.setMode(Mode.DELETED);
        }
      }
    }
  }

  /**
   * Returns true only when something was picked and its root item was not already selected. It
   * also returns false while pendingDeselect is set. A pick on an already selected item is treated
   * as a pick on nothing.
   */
  public final boolean resolveSelection(final AbstractNode picked) {
    boolean accepted = false;
    boolean wassel = false;
    if (!this.pendingDeselect) {
      if (this.wasSelecting) {
        applyHover(null, false);
        applySelection(null, false);
        this.wasSelecting = false;
      }
      Furniture2 node = SelectionController.toNode(picked);
      if (node != null) {
        wassel = node.selected;
        if (wassel) {
          node = null;
        }
      }
      final SelectionSet set = this.selection;
      // Outside refresh mode, any item not yet in the set is valid. In refresh mode the item must
      // also match the set's orientation, unless either one is floor_and_wall or the set is empty.
      // For example, a wall item is rejected by a floor set but accepted by an empty one, even
      // though an empty set's orientation is floor.
      final boolean valid =
          node != null
              && (!this.pickContext.needsRefresh && !set.contains(node)
                  || !set.contains(node)
                      && (node.orientation == Model3D.Orientation.floor_and_wall
                          || node.orientation == set.orientation
                          || set.orientation == Model3D.Orientation.floor_and_wall
                          || set.nodes.size == 0));
      if (valid) {
        applyHover(node, true);
        applySelection(node, true);
      } else {
        if (node == null) {
          applyHover(null, false);
          applySelection(null, false);
          if (pickContext.sceneController.layoutMode != PoiPlacementController.ItemState.SELECTED)
            this.highlighter.cancel();
        } else {
          // Outside refresh mode a rejected item is already in the set, so this clears the set
          // unless that item shows labels. The tool is cancelled once the set is empty and the
          // tool is active.
          applyHover(node, false);
          applySelection(node, false);
          if (!this.selection.isNotEmpty()) {
            if (this.highlighter.toolActive) {
              this.highlighter.cancel();
            }
          }
        }
      }
      accepted = (picked != null) && !wassel;
    }

    return accepted;
  }

  @Override
  public final boolean accepts(final SceneNodeRegistry.SortedNodes nodes) {
    final boolean renew;
    final CompositeNode leaf = nodes.getFirstLeaf();
    if (leaf != null && SceneNode.getRoot(leaf).selected) {
      nodes.leafByDepth.remove(nodes.leafByDepth.firstKey());
      renew = resolveSelection(nodes.getFirstLeaf());
    } else {
      renew = resolveSelection(leaf);
    }
    return renew;
  }

  /**
   * Returns null for a null pick, or when the root of the pick is not a Furniture2.
   */
  private static Furniture2 toNode(final AbstractNode picked) {
    if (picked != null) {
      try {
        return (Furniture2) SceneNode.getRoot(picked);
      } catch (final ClassCastException ignored) {
      }
    }
    return null;
  }

  @Override
  public final void onNodeAdded(final AbstractNode picked) {}

  @Override
  public void onItemChanged(final Item item) {}

  @Override
  public void onNodeRemoved(final AbstractNode picked) {
    // Reacts only when the removed node's root is in the selection. Each toNode call walks to the
    // root again.
    if (picked != null) {
      if (this.selection.contains(toNode(picked))) {
        applyHover(toNode(picked), false);
        applySelection(toNode(picked), false);
      }
    }
  }

  @Override
  public void onNamedChildChanged(final AbstractNode picked, final String out, final long nodeId) {}

  @Override
  public final void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);
    // The tool is locked whenever exactly one item is selected and it shows POIs or labels,
    // whatever enabled is. Otherwise it is locked exactly when this controller is disabled.
    this.highlighter.locked =
        this.selection.isSingle()
                && (this.selection.nodes.first().poisVisible
                    || this.selection.nodes.first().labelsVisible)
            ? true
            : !enabled;
  }

  @Override
  public void dispose() {
    // Clears the selection the way a pick on nothing would, unless the layout is in the SELECTED
    // state. The result is published before the observable is closed.
    applySelection(null, true);
    if (this.selectionChanges != null) {
      this.selectionChanges.close();
    }
  }

  public final void clearSelection() {
    // Hides each node directly, then restores the -1 marker and the flags and publishes, without
    // going through SelectionSet.clear.
    for (final Furniture2 node : this.selection.nodes)
      node.setMode(Mode.HIDDEN);
    this.selection.nodes.clear();
    this.selection.nodeIds.clear();
    this.selection.nodeIds.add(-1);
    this.selection.flags = 7;
    this.selectionChanges.setValue(this.selection.nodeIds);
  }
}
