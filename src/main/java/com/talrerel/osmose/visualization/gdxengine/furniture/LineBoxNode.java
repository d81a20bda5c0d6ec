/*
 * A hidden, non-moving, unregistered composite node that owns one LineGroup; refresh runs the base
 * refresh and then empties the group's strip list.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.talrerel.osmose.visualization.gdxengine.collision.CompositeNode;

public final class LineBoxNode extends CompositeNode {
    final LineGroup lines;

    public LineBoxNode() {
        super();
        this.setName("LineBox");
        this.setRegistered(false);
        this.moving = false;
        this.visible = false;
        this.lines = new LineGroup();
        this.addChild(this.lines);
    }

    @Override
    public final void refresh() {
        super.refresh();
        this.lines.boxes.clear();
    }
}
