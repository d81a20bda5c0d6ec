package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;

/**
 * One kind of environment of a project: room, server, user or white page captures, or a draft.
 */
public interface EnvironmentInterface<T> extends Comparable<T> {

  void clear();

  void removeAllIds();

  void prepareForCreation(boolean withNewFiles);

  void copyIn(T destination);

  boolean isEmpty();

  Optional<String> mainPhoto();

  boolean environmentEquals(T other);

  int environmentHashCode();
}
