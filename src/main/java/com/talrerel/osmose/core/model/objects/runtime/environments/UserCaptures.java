/*
 * Keeps an unordered set of user captures as the user-capture environment. Emptiness, the main
 * photo and ordering all use the "first" capture, which is whatever the HashSet iterator returns
 * first rather than the first one added.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.util.FileUtils;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Multiple User captures. */
public class UserCaptures implements EnvironmentInterface<UserCaptures> {
  private final Set<UserCapture> captures = new HashSet<>();

  @Override public void clear() {
    captures.clear();
  }

  @Override public void removeAllIds() {
    // Resets to -1L the id of each capture and also the id of its mask.
    for (final UserCapture capture : captures) {
      capture.setId(-1L);
      capture.mask().setId(-1L);
    }
  }

  /**
   * When new files are requested, every capture is rebuilt into a fresh UserCapture through
   * copyInWithNewFiles. The results are gathered in a separate set and swapped in afterwards,
   * because a HashSet cannot be changed while it is being iterated.
   */
  @Override public void prepareForCreation(final boolean withNewFiles) {
    removeAllIds();
    if (withNewFiles) {

      final Set<UserCapture> newCaptures = Sets.newHashSet();

      for (final UserCapture capture : captures) {
        final UserCapture newCapture = new UserCapture();
        capture.copyInWithNewFiles(newCapture);
        newCaptures.add(newCapture);
      }

      captures.clear();
      captures.addAll(newCaptures);
    }
  }

  /**
   * The destination is cleared first, so afterwards it holds only the copy() results of this set's
   * captures.
   */
  @Override public void copyIn(final UserCaptures destination) {
    destination.clear();
    for (final UserCapture capture : captures) {
      destination.add(capture.copy());
    }
  }

  /**
   * Only the first capture's photoToDisplay is checked; the other captures are not looked at.
   */
  @Override public boolean isEmpty() {
    return captures.isEmpty() || !first().get().photoToDisplay().isPresent();
  }

  /**
   * Uses the same first element as first() and turns its path into a file URI with
   * FileUtils.toFileUri.
   */
  @Override public Optional<String> mainPhoto() {
    final Optional<String> photoPath;
    if (this.isEmpty()) {
      photoPath = Optional.absent();
    } else {
      final Optional<String> optionalPhotoPath =
          captures.iterator().next().photoToDisplay();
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
      retour = this.environmentEquals((UserCaptures) o);
    }
    return retour;
  }

  @Override public int hashCode() {
    return environmentHashCode();
  }

  @Override public boolean environmentEquals(final UserCaptures o) {
    return this.captures.equals(o.captures);
  }

  @Override public int environmentHashCode() {
    return ObjectUtils.hash(0, captures);
  }

  public void add(final UserCapture userCapture) {
    add(Lists.newArrayList(userCapture));
  }

  public void add(final Collection<UserCapture> userCaptures) {
    captures.addAll(userCaptures);
  }

  /**
   * For each incoming capture, copies its content into every held capture with the same id.
   * Incoming captures without a matching id are ignored, and the set's membership never changes.
   */
  public void merge(final Set<UserCapture> thoseCaptures) {
    for (final UserCapture thisCapture : thoseCaptures) {
      for (final UserCapture thatCapture : captures) {
        if (thatCapture.id() == thisCapture.id()) {
          thisCapture.copyIn(thatCapture);
        }
      }
    }
  }

  public Optional<UserCapture> first() {
    return get(0);
  }

  /**
   * Takes index + 1 steps and keeps the last element reached, so index 0 yields the iterator's
   * first element. An index past the end returns the last element rather than absent.
   */
  private Optional<UserCapture> get(final int index) {
    final Optional<UserCapture> capture;
    if (captures.isEmpty()) {
      capture = Optional.absent();
    } else {
      int currentIndex = index;
      UserCapture chosenCapture = null;

      final Iterator<UserCapture> iterator = captures.iterator();
      while (iterator.hasNext() && (currentIndex >= 0)) {
        chosenCapture = iterator.next();
        currentIndex -= 1;
      }
      capture = Optional.fromNullable(chosenCapture);
    }
    return capture;
  }

  /**
   * Returns the live set, so changes made through it affect this holder.
   */
  public Set<UserCapture> all() {
    return captures;
  }

  /**
   * An empty holder sorts before a non-empty one; otherwise only the iterator-first captures of
   * each side are compared.
   */
  @Override public int compareTo(final UserCaptures o) {
    final int retour;
    if (captures.isEmpty()) {
      if (o.captures.isEmpty()) {
        retour = 0;
      } else {
        retour = -1;
      }
    } else if (o.captures.isEmpty()) {
      retour = 1;
    } else {
      retour = captures.iterator().next().compareTo(o.captures
                                                        .iterator()
                                                        .next());
    }
    return retour;
  }
}
