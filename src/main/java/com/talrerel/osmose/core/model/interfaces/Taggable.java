/*
 * Contract for serializable objects exposing a collection of tags, plus a type and numeric id
 * identifying the tagged object.
 */
package com.talrerel.osmose.core.model.interfaces;

import java.io.Serializable;
import java.util.Collection;

public interface Taggable<T extends Tag> extends Serializable {
  public Collection<T> tags();

  public TaggableType taggableType();

  public long taggableId();

  public enum TaggableType {
    SHADES("shade"),
    PROJECT("project");

    /**
     * Stored exactly as given, without the lower-casing used by the server values in the other
     * enums.
     */
    public final String dbValue;

    TaggableType(String pDbValue) {
      dbValue = pDbValue;
    }
  }
}
