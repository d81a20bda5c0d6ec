/*
 * A hidden, non-moving, unregistered group that turns line segments into line strips and keeps
 * them in a list alongside its children.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.objects.LineStrip;

import java.util.ArrayList;

public final class LineGroup extends Group {
    final ArrayList<LineStrip> boxes;

    public LineGroup() {
        this.boxes = new ArrayList<>();
        this.moving = false;
        this.setRegistered(false);
        this.visible = false;
    }

    /**
     * Each non-null segment becomes a strip of thickness 3, built here before it is added as a
     * child and to boxes; null entries are skipped.
     */
    public final void addBoxes(final ArrayList<LineSegment> newBoxes, final Color color) {
        for (final LineSegment box : newBoxes) {
            if (box != null) {
                final LineStrip line = new LineStrip(box.start, box.end, color);
                line.thickness = 3;
                line.build();
                this.addChild(line);
                this.boxes.add(line);
            }
        }
    }
}
