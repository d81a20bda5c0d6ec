package com.talrerel.osmose.core.model.interfaces;

import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.TypedData;

import java.util.List;

/** Interface for objects that have documents and typed data. */
public interface TypedDataable extends Modelable {

  /**
   * Get an object's documents.
   *
   * @param pFileType Required file type.
   * @return List of documents.
   */
  public List<Document> getDocuments(FileType pFileType);

  /**
   * Get a list of typed data.
   *
   * @return List of typed data.
   */
  public List<TypedData> getTypedDatas();
}
