/*
 * Flat grey-box panel: a Box3D of width × 10 × depth in the given material, built and added as the
 * only child when the object is constructed.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.collision.LayerKey;
import com.talrerel.osmose.visualization.gdxengine.objects.Box3D;

public final class PanelItem extends Group implements LayerKey {
    private final Color panelColor;
    private final Material material;
    private float width;
    private float height;
    private float depth;
    private Box3D panelModel;

    public PanelItem(final float width, final float depth, final Material material) {
        this.panelColor = new Color(0.5f, 0.5f, 0.5f, 1.0f);

        this.setName("panel");
        this.width = width;
        // The panel thickness is fixed at 10 whatever the caller passes.
        this.height = 10.0f;
        this.depth = depth;
        this.material = material;
        this.panelModel = null;
        this.panelModel = new Box3D(new Vector3(this.width, this.height, this.depth), this.material);
        // The box is targeted at this group, built and added before refreshChildren runs.
        this.panelModel.setTarget(this);
        this.panelModel.build();
        this.addChild(this.panelModel);
        this.refreshChildren();
    }

    @Override
    public final void refresh() {
        super.refresh();
        // Only the field reference is cleared; the box stays as a child after the group refresh.
        this.panelModel = null;
    }
}
