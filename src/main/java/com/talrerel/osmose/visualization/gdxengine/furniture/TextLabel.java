/*
 * Label backed by a PlacedModelEntity built from either a string or a BoundedModel. The node is
 * named after the string, or after the model's toString.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.talrerel.model.loader.BoundedModel;
import com.talrerel.osmose.visualization.gdxengine.objects.PlacedModelEntity;

public final class TextLabel extends RenderedLabel {

    public TextLabel(final String item) {
        super(new PlacedModelEntity(item));
        this.setName(item);
    }

    public TextLabel(final BoundedModel item) {
        super(new PlacedModelEntity(item));
        this.setName(item.toString());
    }
}
