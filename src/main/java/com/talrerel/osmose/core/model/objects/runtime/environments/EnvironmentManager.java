/*
 * Holds one instance of each of the five environment kinds (3D room, server capture, user
 * captures, white-page capture, white-page draft) and a type field that selects which one is
 * active. Most operations go through currentEnvironment, which maps the type to the matching
 * holder. Removing ids, emptiness and the main photo therefore look only at the active holder, and
 * equality, hashing and ordering are switched the same way. The inactive holders keep their
 * content until clear or prepareForCreation wipes them, while copyIn copies all five regardless of
 * type. setType changes only the field and leaves every holder untouched.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.Capture;
import com.talrerel.osmose.core.model.objects.runtime.environments.drafts.WhitePageDraft;
import com.talrerel.osmose.core.util.ObjectUtils;

public class EnvironmentManager
    implements EnvironmentInterface<EnvironmentManager> {
  /**
   * Public and mutable; NONE means no holder is active, and the delegating methods then treat the
   * manager as empty with no photo.
   */
  public EnvironmentType environmentType = EnvironmentType.NONE;
  private final Room room = new Room();
  private final ServerCaptures serverCaptures = new ServerCaptures();
  private final UserCaptures userCaptures = new UserCaptures();
  private final WhitePageCaptures whitePageCaptures =
      new WhitePageCaptures();
  private final WhitePageDraft whitePageDraft = new WhitePageDraft();

  /**
   * Resets every holder, not just the active one, then drops back to NONE.
   */
  @Override public void clear() {
    room.clear();
    serverCaptures.clear();
    userCaptures.clear();
    whitePageCaptures.clear();
    whitePageDraft.clear();
    environmentType = EnvironmentType.NONE;
  }

  /**
   * Only the active holder loses its ids; with NONE nothing happens.
   */
  @Override public void removeAllIds() {
    final Optional<EnvironmentInterface> environment = currentEnvironment();
    if (environment.isPresent()) {
      environment.get().removeAllIds();
    }
  }

  /**
   * Keeps only the active holder's content and empties the other four before delegating, so a
   * created copy carries no leftovers from other types. Example: with USER_CAPTURE, room, server
   * captures, white-page captures and draft are cleared, then
   * userCaptures.prepareForCreation(withNewFiles) runs.
   */
  @Override public void prepareForCreation(final boolean withNewFiles) {
    if (environmentType != EnvironmentType.ROOM_3D) {
      room.clear();
    }
    if (environmentType != EnvironmentType.SERVER_CAPTURE) {
      serverCaptures.clear();
    }
    if (environmentType != EnvironmentType.USER_CAPTURE) {
      userCaptures.clear();
    }
    if (environmentType != EnvironmentType.WHITEPAGE_CAPTURE) {
      whitePageCaptures.clear();
    }
    if (environmentType != EnvironmentType.WHITEPAGE_DRAFT) {
      whitePageDraft.clear();
    }
    final Optional<EnvironmentInterface> environment = currentEnvironment();
    if (environment.isPresent()) {
      environment.get().prepareForCreation(withNewFiles);
    }
  }

  /**
   * Clears the destination first so none of its old state survives, then copies the type and all
   * five holders, inactive ones included; each holder's own copyIn decides what is shared and what
   * is copied.
   */
  @Override public void copyIn(final EnvironmentManager destination) {
    destination.clear();
    destination.setType(this.environmentType);
    this.room.copyIn(destination.room);
    this.serverCaptures.copyIn(destination.serverCaptures);
    this.userCaptures.copyIn(destination.userCaptures);
    this.whitePageCaptures.copyIn(destination.whitePageCaptures);
    this.whitePageDraft.copyIn(destination.whitePageDraft);
  }

  /**
   * True when no holder is active (NONE) or when the active one reports empty.
   */
  @Override public boolean isEmpty() {
    final Optional<EnvironmentInterface> environment =
        currentEnvironment();
    return !environment.isPresent() || environment.get().isEmpty();
  }

  /**
   * Absent when no holder is active; otherwise the active holder decides both the photo and its
   * form.
   */
  @Override public final Optional<String> mainPhoto() {
    final Optional<EnvironmentInterface> environment =
        currentEnvironment();
    return environment.isPresent() ? environment.get().mainPhoto()
        : Optional.<String>absent();
  }

  /**
   * After the identity and exact-class checks, equality is decided by environmentEquals, so a
   * subclass instance never equals this class.
   */
  @Override public boolean equals(final Object o) {
    boolean retour;
    if (this == o) {
      retour = true;
    } else if ((o == null) || (getClass() != o.getClass())) {
      retour = false;
    } else {
      final EnvironmentManager container = (EnvironmentManager) o;
      retour = this.environmentEquals(container);
    }
    return retour;
  }

  @Override public int hashCode() {
    return environmentHashCode();
  }

  /**
   * Managers with different types are never equal; with the same type only the active holder is
   * compared, so differences in inactive holders are ignored. Two NONE managers reach the default
   * branch and are equal.
   */
  @Override public boolean environmentEquals(final EnvironmentManager o) {
    boolean retour = false;
    if (this.environmentType == o.environmentType) {
      switch (this.environmentType) {
        case ROOM_3D:
          retour = this.room.equals(o.room);
          break;
        case SERVER_CAPTURE:
          retour = this.serverCaptures.equals(o.serverCaptures);
          break;
        case USER_CAPTURE:
          retour = this.userCaptures.environmentEquals(o.userCaptures);
          break;
        case WHITEPAGE_CAPTURE:
          retour =
              this.whitePageCaptures.environmentEquals(o.whitePageCaptures);
          break;
        case WHITEPAGE_DRAFT:
          retour = this.whitePageDraft.environmentEquals(o.whitePageDraft);
          break;
        default:
          retour = true;
          break;
      }
    }
    return retour;
  }

  /**
   * Mixes the type with only the active holder's hash, matching environmentEquals, so equal
   * managers hash alike even when their inactive holders differ; for NONE only the type
   * contributes.
   */
  @Override public int environmentHashCode() {
    int retour = ObjectUtils.hash(0, this.environmentType);
    switch (this.environmentType) {
      case ROOM_3D:
        retour = ObjectUtils.hash(retour, this.room);
        break;
      case SERVER_CAPTURE:
        retour = ObjectUtils.hash(retour,
            Integer.valueOf(this.serverCaptures.environmentHashCode()));
        break;
      case USER_CAPTURE:
        retour = ObjectUtils.hash(retour,
            Integer.valueOf(this.userCaptures.environmentHashCode()));
        break;
      case WHITEPAGE_CAPTURE:
        retour = ObjectUtils.hash(retour,
            Integer.valueOf(this.whitePageCaptures.environmentHashCode()));
        break;
      case WHITEPAGE_DRAFT:
        retour = ObjectUtils.hash(retour,
            Integer.valueOf(this.whitePageDraft.environmentHashCode()));
        break;
      default:
        break;
    }
    return retour;
  }

  /**
   * Orders by type first, then by the active holder's own ordering; two NONE managers compare as
   * 0.
   */
  @Override public int compareTo(final EnvironmentManager o) {
    final int retour;
    if (this.environmentType != o.environmentType) {
      retour = ObjectUtils.compare(this.environmentType, o.environmentType);
    } else {
      switch (this.environmentType) {
        case ROOM_3D:
          retour = ObjectUtils.compare(this.room, o.room);
          break;
        case SERVER_CAPTURE:
          retour = this.serverCaptures.compareTo(o.serverCaptures);
          break;
        case USER_CAPTURE:
          retour = this.userCaptures.compareTo(o.userCaptures);
          break;
        case WHITEPAGE_CAPTURE:
          retour = this.whitePageCaptures.compareTo(o.whitePageCaptures);
          break;
        case WHITEPAGE_DRAFT:
          retour = this.whitePageDraft.compareTo(o.whitePageDraft);
          break;
        default:
          retour = 0;
          break;
      }
    }
    return retour;
  }

  public final EnvironmentType type() {
    return this.environmentType;
  }

  public final void setType(final EnvironmentType type) {
    this.environmentType = type;
  }

  public final Room room() {
    return this.room;
  }

  public final ServerCaptures serverCaptures() {
    return this.serverCaptures;
  }

  public final UserCaptures userCaptures() {
    return this.userCaptures;
  }

  public final WhitePageCaptures whitePageCaptures() {
    return this.whitePageCaptures;
  }

  public final WhitePageDraft whitePageDraft() {
    return this.whitePageDraft;
  }

  /**
   * Only user and white-page captures count here, unlike currentCapture, which also covers server
   * captures. For user captures this is whichever element the HashSet iterator yields first.
   */
  public final Optional<? extends BaseCapture> currentBaseCapture() {
    final Optional<? extends BaseCapture> retour;
    switch (this.type()) {
      case USER_CAPTURE:
        retour = this.userCaptures().first();
        break;
      case WHITEPAGE_CAPTURE:
        // WhitePageCaptures.capture() is already absent when the capture has no photo to display,
        // so such a capture is not returned here.
        retour = this.whitePageCaptures().capture();
        break;
      default:
        retour = Optional.absent();
        break;
    }
    return retour;
  }

  /**
   * Room, draft and NONE give absent.
   */
  public final Optional<? extends Capture> currentCapture() {
    final Optional<? extends Capture> retour;
    switch (type()) {
      case SERVER_CAPTURE:
        retour = serverCaptures.capture();
        break;
      case USER_CAPTURE:
        retour = userCaptures.first();
        break;
      case WHITEPAGE_CAPTURE:
        retour = whitePageCaptures.capture();
        break;
      default:
        retour = Optional.absent();
        break;
    }
    return retour;
  }

  /**
   * Used by removeAllIds, prepareForCreation, isEmpty and mainPhoto. NONE gives absent, and any
   * type not listed here throws IllegalArgumentException, so those callers throw too.
   */
  private Optional<EnvironmentInterface> currentEnvironment() {
    final Optional<EnvironmentInterface> retour;
    switch (type()) {
      case ROOM_3D:
        retour = Optional.<EnvironmentInterface>of(room);
        break;
      case SERVER_CAPTURE:
        retour = Optional.<EnvironmentInterface>of(serverCaptures);
        break;
      case USER_CAPTURE:
        retour = Optional.<EnvironmentInterface>of(userCaptures);
        break;
      case WHITEPAGE_CAPTURE:
        retour = Optional.<EnvironmentInterface>of(whitePageCaptures);
        break;
      case WHITEPAGE_DRAFT:
        retour = Optional.<EnvironmentInterface>of(whitePageDraft);
        break;
      case NONE:
        retour = Optional.absent();
        break;
      default:
        throw new IllegalArgumentException(
            "Unsupported environment type : " + type());
    }
    return retour;
  }
}
