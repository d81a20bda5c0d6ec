/*
 * Pairs a resolved cache file with the document's modification date. It also holds a FileInfo
 * built from the document, which is left absent only when the predicate accepts the document and
 * the file already exists on disk.
 */
package com.talrerel.osmose.core.files;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.util.functions.Function2;

import java.io.File;

public final class CachedFile {

    public final File file;
    public final Optional<FileInfo> fileInfo;
    public final long modifiedDate;

    public CachedFile(final Function2<Document, Boolean> isExistingCacheable, final File file, final Document document) {
        this.file = file;
        if (isExistingCacheable.apply(document) && file.exists()) {
            this.fileInfo = Optional.absent();
        } else {
            this.fileInfo = Optional.of(FileCache.toFileInfo(document));
        }
        this.modifiedDate = document.modifiedDate();
    }
}
