/*
 * Label whose content is a FileModel loaded from the given path, with the path also used as the
 * node name.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.talrerel.osmose.visualization.gdxengine.objects.FileModel;

public final class ModelLabel extends RenderedLabel {

    public ModelLabel(final String path) {
        super(new FileModel(path));
        this.setName(path);
    }
}
