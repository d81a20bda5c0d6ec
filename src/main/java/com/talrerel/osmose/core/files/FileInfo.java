/*
 * Serializable description of a downloadable document: its id, URL, size, cacheability and
 * optional cache subfolder. Equality and hash use only the id, so infos with the same id but
 * different URLs or sizes count as equal. An argument whose class is a subclass is never equal.
 */
package com.talrerel.osmose.core.files;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

public class FileInfo implements Serializable {

    public final Long id;
    public final Optional<String> url;
    public final Long size;
    public final boolean cacheable;
    public final Optional<String> directory;

    /**
     * Primary constructor, the only one to use.
     */
    public FileInfo(final Long id, final Optional<String> url, final Long size, final boolean cacheable,
                    final Optional<String> directory) {
        this.id = id;
        this.url = url;
        this.size = size;
        this.cacheable = cacheable;
        this.directory = directory;
    }

    @Override
    public boolean equals(final Object o) {
        return o != null && o.getClass().equals(FileInfo.class) && ObjectUtils.equal((Object) ((FileInfo) o).id, (Object) id);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(0, id);
    }
}
