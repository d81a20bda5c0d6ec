/*
 * Collects the models, interactive models and documents of a scene update, together with the set
 * of files still to download. set() rebuilds everything from model parts and documents. Each part
 * contributes its model and files, and each document not yet downloaded contributes its FileInfo.
 * totalSize then sums the sizes in that download set.
 */
package com.talrerel.osmose.core.scene.changes;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.files.FileInfo;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ExtendedModel3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

import java.io.File;
import java.util.List;
import java.util.Set;

public final class SceneChanges {
    public final List<Model3D<File>> models;
    private final List<ModelParts<? extends Model3D<File>>> modelParts;
    public final List<ExtendedModel3D<File>> extendedModels;
    private final List<ModelParts<? extends ExtendedModel3D<File>>> extendedModelParts;
    private final List<Document> documents;
    public final Set<FileInfo> downloads;

    public SceneChanges() {
        super();
        this.models = Lists.newArrayList();
        this.modelParts = Lists.newArrayList();
        this.extendedModels = Lists.newArrayList();
        this.extendedModelParts = Lists.newArrayList();
        this.documents = Lists.newArrayList();
        this.downloads = Sets.newHashSet();
    }

    public void clear() {
        this.models.clear();
        this.modelParts.clear();
        this.extendedModels.clear();
        this.extendedModelParts.clear();
        this.documents.clear();
        this.downloads.clear();
    }

    public void set(final SceneChanges sceneChanges) {
        this.set(sceneChanges.modelParts, sceneChanges.extendedModelParts, sceneChanges.documents);
    }

    public void set(
        final List<ModelParts<? extends Model3D<File>>> modelParts,
        final List<ModelParts<? extends ExtendedModel3D<File>>> extendedModelParts,
        final List<Document> documents) {
        // Clearing first means a call replaces the earlier contents rather than adding to them;
        // passing this object to itself through set(this) would empty its lists before they are
        // read.
        this.clear();
        this.modelParts.addAll(modelParts);
        for (final ModelParts<? extends Model3D<File>> modelPart : this.modelParts) {
            this.models.add((Model3D<File>) modelPart.model);
            this.downloads.addAll(modelPart.files);
        }
        this.extendedModelParts.addAll(extendedModelParts);
        for (final ModelParts<? extends ExtendedModel3D<File>> modelPart : this.extendedModelParts) {
            this.extendedModels.add((ExtendedModel3D<File>) modelPart.model);
            this.downloads.addAll(modelPart.files);
        }
        this.documents.addAll(documents);
        // Documents that are already downloaded add nothing to downloads.
        for (final Document document : this.documents) {
            if (!document.isDownloaded()) {
                this.downloads.add(FileCache.toFileInfo(document));
            }
        }
    }

    /**
     * Documents alone do not count as content.
     */
    public boolean hasContent() {
        return this.hasModels() || this.hasInteractiveModels();
    }

    public boolean hasModels() {
        return !this.models.isEmpty();
    }

    public boolean hasInteractiveModels() {
        return !this.extendedModels.isEmpty();
    }

    /**
     * Sums size over the download set, where equal FileInfo entries appear once; files of 300 and
     * 700 give 1000, and an empty set gives 0.
     */
    public long totalSize() {
        long toDownload = 0;
        for (final FileInfo fileInfo : this.downloads) {
            toDownload += fileInfo.size;
        }
        return toDownload;
    }
}
