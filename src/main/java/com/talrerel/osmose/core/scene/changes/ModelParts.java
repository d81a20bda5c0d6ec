/*
 * Pairs a 3D model with the FileInfo of its cached files, keeping only files whose fileInfo is
 * present. SceneChanges reads the files list to build its download set.
 */
package com.talrerel.osmose.core.scene.changes;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.files.CachedFile;
import com.talrerel.osmose.core.files.FileInfo;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

import java.io.File;
import java.util.List;

public final class ModelParts<MODEL extends Model3D<File>> {
    public final MODEL model;
    final List<FileInfo> files;

    public ModelParts(final MODEL model, final List<CachedFile> cachedFiles) {
        super();
        this.model = model;
        this.files = Lists.newArrayList();
        for (final CachedFile cachedFile : cachedFiles) {
            if (cachedFile.fileInfo.isPresent()) {
                this.files.add((FileInfo) cachedFile.fileInfo.get());
            }
        }
    }
}
