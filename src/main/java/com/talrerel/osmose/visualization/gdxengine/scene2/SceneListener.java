package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;

/**
 * Told of the scene's node changes: a node added or removed, an item changed, a named child
 * changed. Each listener overrides the events it uses.
 */
public interface SceneListener {

    default void onNodeAdded(AbstractNode node) {}

    default void onNodeRemoved(AbstractNode node) {}

    default void onItemChanged(Item item) {}

    default void onNamedChildChanged(AbstractNode node, String name, long id) {}
}
