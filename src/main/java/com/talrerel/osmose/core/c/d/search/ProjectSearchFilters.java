/*
 * Reads documents and their download state, and writes that state back. Queries return a
 * PropertyCache, while the mark methods change one document by identifier and return nothing.
 */
package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import java.util.List;
import java.util.Set;

/** Implemented by DocumentTable. */
public interface ProjectSearchFilters {
  /** Documents filtered by identifiers, file types, fileables and download state. */
  PropertyCache queryDocuments(
      Optional<List<Long>> documentIds,
      Set<FileType> types,
      Set<Long> fileableIds,
      Optional<FileableType> fileableType,
      Optional<Boolean> downloaded);

  /**
   * File types arrive here as plain strings, unlike the FileType set that queryDocuments takes.
   */
  PropertyCache getDownloadableIds(List<String> fileTypes, boolean hideIgnored);

  PropertyCache getPendingSizes(List<String> fileTypes);

  void markDownloaded(long documentId);

  void markIgnored(long documentId);
}
