/*
 * Info-point marker for one PoiInformation entry. It is named after the entry's id, is owned by
 * the given furniture, and carries a single SECOND icon. updateOrientation derives its anchor
 * direction from the inverse of its rotation.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.poi.serialization.PoiInformation;
import com.talrerel.osmose.visualization.gdxengine.geometry.ElementVisitor;

public final class InfoPointRepresentation extends BasePointRepresentation {

    public final String infoId;

    public InfoPointRepresentation(final PoiInformation poiInformation, final Furniture2 parent) {
        // The id is read before setName and attachIcon, because the name is built from it.
        this.infoId = poiInformation.id;
        this.setName("InfoPoint_" + this.infoId);
        this.owner = parent;
        // The icon is attached after owner is set.
        this.attachIcon(BasePointRepresentation.IconType.SECOND);
    }

    @Override
    public final void accept(final ElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public final InfoPointRepresentation asInfoPoint() {
        return this;
    }

    public final void updateOrientation() {
        // Rotates the Z axis by the conjugate of this node's rotation (the inverse for a unit
        // quaternion) and normalizes it. PoiRepresentation uses the rotation itself instead.
        this.anchor.set(Vector3.Z.cpy().mul(this.rotation.cpy().conjugate()).nor());
    }
}
