/*
 * Pairs a document with an optional part instance that can be replaced, and offers a filter that
 * picks out the documents of one file type from a list.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;

import java.io.Serializable;
import java.util.List;

public class TypedData implements Serializable {
  private final Document document;
  private PartInstance relationship;

  public TypedData(final Document document, final PartInstance relationship) {
    this.document = document;
    this.relationship = relationship;
  }

  public Document document() {
    return document;
  }

  public void setRelationship(PartInstance relationship) {
    this.relationship = relationship;
  }

  public Optional<PartInstance> getRelationship() {
    return Optional.fromNullable(relationship);
  }

  /**
   * Returns a new list, in input order, of the documents whose file type equals the given one; an
   * empty input or no match gives an empty list.
   */
  public static List<Document> documentsFor(
      List<TypedData> typedDatas, FileType fileType
  ) {
    List<Document> result = Lists.newArrayList();
    for (final TypedData typedData : typedDatas) {
      if (typedData.document().fileType().equals(fileType)) {
        result.add(typedData.document());
      }
    }
    return result;
  }
}
