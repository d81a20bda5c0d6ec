package com.talrerel.osmose.core.model.interfaces;

import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.util.Pair;

/**
 * TypedDataable builds on this to add documents and typed data.
 */
public interface Modelable {
  /** @return This object type and ID. */
  public Pair<FileableType, Long> getFileableInfo();
}
