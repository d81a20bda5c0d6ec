/*
 * Composite node that tracks highlight boxes per furniture item and resets selected points.
 * refresh clears the arrow, registration and shown flag of each point in the controller's
 * selectedItems and restores its previous state. When the constructor calls refresh, scene is
 * still null, so that loop only runs on later refreshes after scene is assigned. Removing a
 * highlight depends on bit 0x10 of flags being set.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.collision.CompositeNode;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;

import java.util.Map;

public final class SelectionHighlighter extends CompositeNode {

    public static final Color ACCENT_COLOR = new Color(0.094f, 0.925f, 0.847f, 0.8f);
    private static final Color ERROR_COLOR = new Color(0.945f, 0.211f, 0.196f, 0.8f);
    private static final Color OK_COLOR = new Color(0.313f, 0.807f, 0.109f, 0.8f);

    private final Array<Furniture2> items;
    public int flags;
    public Map<Furniture2, LineBoxItem> highlights;
    public Rectangle topArea;
    public Rectangle bottomArea;
    public Rectangle hoverArea;
    public PoiPlacementController scene;

    public SelectionHighlighter(final Array<Furniture2> items) {
        this.items = items;
        this.refresh();
    }

    public final void removeHighlight(final Furniture2 parent) {
        // Removal only happens when bit 0x10 is set and the map exists; the box is disposed before
        // its entry is removed.
        if ((this.flags & 0x10) == 0x10 && this.highlights != null) {
            this.highlights.get(parent).disposeNode();
            this.highlights.remove(parent);
        }
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public final void refresh() {
        super.refresh();
        if (this.scene != null) {
            final PoiPlacementController scene = this.scene;
            for (int k = 0; k < scene.selectedItems.size; ++k) {
                final BasePointRepresentation poi = scene.selectedItems.get(k);
                if (poi.highlight != null) {
                    poi.highlight.visible = false;
                }
                poi.unregister();
                poi.shown = false;
                // setState stores the current state as previousState, so calling refresh twice
                // swaps the two states back and forth.
                poi.setState(poi.previousState);
            }
        }
    }
}
