/*
 * Process-wide registry of live scene nodes, held in copy-on-write lists so that getLeaves and
 * getGroups iterate over a snapshot while nodes register or unregister. Every SceneNode
 * constructor adds itself through register, and SceneNode.unregister removes it; both log the new
 * count. getLeaves and getGroups filter the list by type into new lists, and SortedNodes holds
 * depth-keyed maps of leaves and groups.
 */
package com.talrerel.osmose.visualization.gdxengine.collision;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of all live scene nodes.
 */
public final class SceneNodeRegistry {

  public CameraRig engine;
  public final CopyOnWriteArrayList<SceneNode> nodes =
      new CopyOnWriteArrayList<SceneNode>();
  public final CopyOnWriteArrayList<SolidBody> listeners =
      new CopyOnWriteArrayList<SolidBody>();
  public static SceneNodeRegistry instance;

  /**
   * Sorted maps of leaves and groups keyed by a float.
   */
  public static final class SortedNodes {
    private final Iterator<Group> values;
    public SortedMap<Float, CompositeNode> leafByDepth;

    public SortedMap<Float, Group>
        groupByDepth;

    public SortedNodes() {
      leafByDepth = new TreeMap<Float, CompositeNode>();
      groupByDepth = new TreeMap<Float, Group>();
      values = groupByDepth.values().iterator();
    }

    //----GETTERS----

    public final CompositeNode getFirstLeaf() {
      // Returns the leaf with the smallest key, or null when the map is empty.
      return leafByDepth.isEmpty() ? null : leafByDepth.get(leafByDepth.firstKey());
    }
  }

  private SceneNodeRegistry() {
  }

  public static SceneNodeRegistry getInstance() {
    // The instance is created on first use and reused after that.
    if (null == instance) {
      instance = new SceneNodeRegistry();
    }
    return instance;
  }

  public final ArrayList<SceneNode> getLeaves() {
    ArrayList<SceneNode> nodes = new ArrayList<SceneNode>();
    for (SceneNode node : this.nodes) {
      if (node instanceof CompositeNode) {
        nodes.add(node);
      }
    }
    return nodes;
  }

  public final ArrayList<SceneNode> getGroups() {
    ArrayList<SceneNode> nodes = new ArrayList<SceneNode>();
    for (SceneNode node : this.nodes) {
      if (node instanceof Group) {
        nodes.add(node);
      }
    }
    return nodes;
  }

  public static void register(SceneNode node) {
    // Duplicates are skipped through the equals-based contains, but the count is logged on every
    // call.
    if (!SceneNodeRegistry.getInstance().nodes.contains(node)) {
      SceneNodeRegistry.getInstance().nodes.add(node);
    }
    Gdx.app.debug(
        "Obj Ref count +", "" + SceneNodeRegistry.getInstance().nodes.size());
  }
}
