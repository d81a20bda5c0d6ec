/*
 * Holds at most one white-page capture, copied with copy() when the holder is copied. A held
 * capture that has no photo to display is reported by capture() as absent.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.util.FileUtils;
import com.talrerel.osmose.core.util.ObjectUtils;

public class WhitePageCaptures
    implements EnvironmentInterface<WhitePageCaptures> {
  private Optional<WhitePageCapture> capture = Optional.absent();

  @Override public void clear() {
    capture = Optional.absent();
  }

  @Override public void removeAllIds() {
    if (capture.isPresent()) {
      capture.get().setId(-1L);
    }
  }

  /**
   * With new files, a present capture is replaced by a fresh WhitePageCapture filled through
   * copyInWithNewFiles; an absent capture stays absent.
   */
  @Override public void prepareForCreation(final boolean withNewFiles) {
    removeAllIds();
    if (withNewFiles) {
      Optional<WhitePageCapture> newCapture = Optional.absent();
      if (capture.isPresent()) {
        newCapture = Optional.of(new WhitePageCapture());
        capture.get().copyInWithNewFiles(newCapture.get());
      }
      capture = newCapture;
    }
  }

  @Override public void copyIn(final WhitePageCaptures destination) {
    destination.clear();
    if (capture.isPresent()) {
      destination.capture = Optional.of(capture.get().copy());
    } else {
      destination.capture = Optional.absent();
    }
  }

  @Override public boolean isEmpty() {
    return !capture.isPresent() || !capture.get().photoToDisplay().isPresent();
  }

  /**
   * Converts the capture's photoToDisplay path to a file URI.
   */
  @Override public Optional<String> mainPhoto() {
    final Optional<String> photoPath;
    if (this.isEmpty()) {
      photoPath = Optional.absent();
    } else {
      final Optional<String> optionalPhotoPath =
          capture.get().photoToDisplay();
      photoPath = optionalPhotoPath.isPresent() ? Optional.of(
          FileUtils.toFileUri(optionalPhotoPath.get())
      ) : Optional.<String>absent();
    }
    return photoPath;
  }

  @Override public boolean equals(final Object o) {
    boolean retour;
    if (this == o) {
      retour = true;
    } else if ((o == null) || (getClass() != o.getClass())) {
      retour = false;
    } else {
      retour = this.environmentEquals((WhitePageCaptures) o);
    }
    return retour;
  }

  @Override public int hashCode() {
    return environmentHashCode();
  }

  @Override public boolean environmentEquals(final WhitePageCaptures o) {
    return ObjectUtils.equal(capture, o.capture);
  }

  @Override public int environmentHashCode() {
    return ObjectUtils.hash(0, capture);
  }

  /**
   * Optional.of rejects null, so a capture must be supplied; use clear to empty the holder.
   */
  public void set(final WhitePageCapture capture) {
    this.capture = Optional.of(capture);
  }

  /**
   * Copies the incoming capture's content into the held one only when both are present and their
   * ids match; otherwise nothing changes.
   */
  public void merge(final Optional<WhitePageCapture> thisCapture) {
    if (thisCapture.isPresent() && capture.isPresent()
            && (capture.get().id() == thisCapture.get().id())) {
      thisCapture.get().copyIn(capture.get());
    }
  }

  /**
   * Returns absent when the held capture has no photo to display, even though the field itself is
   * present, and EnvironmentManager's capture lookups see the same result.
   */
  public Optional<WhitePageCapture> capture() {
    final Optional<WhitePageCapture> retour;
    if (this.isEmpty()) {
      retour = Optional.absent();
    } else {
      retour = capture;
    }
    return retour;
  }

  @Override public int compareTo(final WhitePageCaptures o) {
    return ObjectUtils.compareOptionals(capture, o.capture);
  }
}
