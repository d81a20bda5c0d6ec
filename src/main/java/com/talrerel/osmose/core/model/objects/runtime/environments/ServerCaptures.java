/*
 * Holds at most one server capture as the server-capture environment. When copied, the capture
 * object itself is shared between holders rather than duplicated.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.util.ObjectUtils;

public class ServerCaptures implements EnvironmentInterface<ServerCaptures> {
  private Optional<ServerCapture> serverCapture = Optional.absent();

  @Override public void clear() {
    serverCapture = Optional.absent();
  }

  @Override public void removeAllIds() {
    // Server capture ids are kept.
  }

  @Override public void prepareForCreation(final boolean withNewFiles) {
    this.removeAllIds();
  }

  /**
   * The destination receives the same ServerCapture reference, so changes made to that object show
   * through both holders.
   */
  @Override public void copyIn(final ServerCaptures destination) {
    destination.clear();
    destination.serverCapture = serverCapture;
  }

  /**
   * A capture without a photo counts as empty, just like no capture at all.
   */
  @Override public boolean isEmpty() {
    return !serverCapture.isPresent()
        || !serverCapture.get().photo().isPresent();
  }

  /**
   * Defers to the capture's own mainPhoto once isEmpty has shown that a photo exists.
   */
  @Override public Optional<String> mainPhoto() {
    return this.isEmpty() ? Optional.<String>absent()
        : serverCapture.get().mainPhoto();
  }

  @Override public boolean equals(final Object o) {
    boolean retour;
    if (this == o) {
      retour = true;
    } else if ((o == null) || (getClass() != o.getClass())) {
      retour = false;
    } else {
      retour = this.environmentEquals((ServerCaptures) o);
    }
    return retour;
  }

  @Override public int hashCode() {
    return environmentHashCode();
  }

  @Override public boolean environmentEquals(final ServerCaptures o) {
    return ObjectUtils.equal(serverCapture, o.serverCapture);
  }

  @Override public int environmentHashCode() {
    return ObjectUtils.hash(0, serverCapture);
  }

  /**
   * Stores the given Optional as is; passing absent has the same effect as clear.
   */
  public void set(final Optional<ServerCapture> capture) {
    serverCapture = capture;
  }

  public Optional<ServerCapture> capture() {
    return serverCapture;
  }

  @Override public int compareTo(final ServerCaptures o) {
    // Absent captures reach ObjectUtils.compare as null.
    return ObjectUtils.compare(
        this.serverCapture.orNull(),
        o.serverCapture.orNull()
    );
  }
}
