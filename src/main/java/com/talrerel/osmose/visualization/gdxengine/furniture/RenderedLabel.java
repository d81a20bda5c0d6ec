/*
 * Base for label nodes that wrap one NamedItem and forward visibility, selection, material label
 * and refresh to it. The constructor wires the renderable to this group, refreshes it, adds it as
 * a child, marks the group unregistered and then updates the renderable. Disposal releases the
 * renderable before the group's own disposal.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.talrerel.model.material.MaterialSet;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.collision.LayerKey;
import com.talrerel.osmose.visualization.gdxengine.objects.NamedItem;

public abstract class RenderedLabel extends Group implements LayerKey {

    protected final NamedItem renderable;

    public RenderedLabel(final NamedItem model) {
        this.renderable = model;
        this.renderable.setTarget(this);
        this.renderable.refresh();
        this.addChild(this.renderable);
        this.setRegistered(false);
        this.renderable.update();
    }

    @Override
    public final void disposeNode() {
        if (this.renderable != null) {
            this.renderable.release();
        }
        super.disposeNode();
    }

    @Override
    public final boolean isVisible() {
        return this.renderable.isVisible();
    }

    @Override
    public final void refreshChildren() {
        this.renderable.update();
    }

    public final void setSelected(final boolean selected) {
        // The renderable is only called when the value actually changes.
        if (this.renderable.isSelected() != selected) {
            this.renderable.setSelected(selected);
        }
    }

    public final void setVisible(final boolean visible) {
        if (this.renderable.isEnabled() != visible) {
            this.renderable.setEnabled(visible);
        }
    }

    @Override
    public final boolean applyMaterials(final MaterialSet newMaterialSet) {
        // A null set clears the label. The return value is the renderable's match test against the
        // same set, null included.
        if (newMaterialSet != null) {
            this.renderable.setLabel(newMaterialSet.name);
        } else {
            this.renderable.setLabel((String) null);
        }
        return this.renderable.matches(newMaterialSet);
    }
}
