/*
 * Accepts a pick when any picked node is a SceneWidget, activating it and returning true; it
 * returns false when none is.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNodeRegistry;
import com.talrerel.osmose.visualization.gdxengine.toolbar2.SceneWidget;

public final class ToolSelector extends SelectableList.Selectable {

    @Override
    public boolean accepts(final SceneNodeRegistry.SortedNodes pickedNodes) {
        boolean isSelected = false;
        // Scanned in groupByDepth's value order; the return stops at the first widget, so only one
        // is activated.
        for (final AbstractNode node: pickedNodes.groupByDepth.values()) {
            if (node instanceof SceneWidget) {
                SceneWidget widget = (SceneWidget) node;
                widget.activate();
                isSelected = true;
                return isSelected;
            }
        }

        return isSelected;
    }

    @Override
    public void dispose() {}
}
