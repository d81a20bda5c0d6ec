/*
 * Wraps a single Configuration as the 3D-room environment. The room counts as empty when the
 * configuration cannot be displayed, and it is visible only when it is displayable and its
 * instance id is also positive.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.util.List;

public class Room implements EnvironmentInterface<Room> {
  /**
   * Never replaced; setConfiguration and copyIn copy content into or out of this instance, so
   * references obtained from configuration() stay valid.
   */
  private final Configuration configuration = new Configuration();

  @Override public void clear() {
    configuration.clearAll();
  }

  @Override public void removeAllIds() {
    // Sets the id to -1L. prepareForCreation does only this, so the room keeps its whole
    // configuration and loses just its id.
    configuration.setId(-1L);
  }

  @Override public void prepareForCreation(final boolean withNewFiles) {
    this.removeAllIds();
  }

  @Override public void copyIn(final Room destination) {
    configuration.copyIn(destination.configuration);
  }

  @Override public boolean isEmpty() {
    return !configuration.canBeDisplayed();
  }

  /**
   * Takes the URL of the first furniture photo and resolves it through
   * Model.files().filePathOrUrl; absent when the room is not displayable or has no photos.
   */
  @Override public Optional<String> mainPhoto() {
    final Optional<String> retour;
    if (!configuration.canBeDisplayed()) {
      retour = Optional.absent();
    } else {
      final List<Photo> photos = configuration.furniture().photos();
      if (!photos.isEmpty()) {
        retour = Optional.of(Model.files().filePathOrUrl(
            photos.get(0).url()
        ));
      } else {
        retour = Optional.absent();
      }
    }
    return retour;
  }

  @Override public boolean equals(final Object o) {
    boolean retour;
    if (this == o) {
      retour = true;
    } else if ((o == null) || (getClass() != o.getClass())) {
      retour = false;
    } else {
      retour = this.environmentEquals((Room) o);
    }
    return retour;
  }

  @Override public int hashCode() {
    return environmentHashCode();
  }

  @Override public boolean environmentEquals(final Room o) {
    return ObjectUtils.equal(configuration, o.configuration);
  }

  /**
   * Every empty room hashes to 0; otherwise the configuration is mixed in twice, starting from 0.
   */
  @Override public int environmentHashCode() {
    final int retour;
    if (!this.isEmpty()) {
      retour = ObjectUtils.hash(ObjectUtils.hash(0, configuration),
          configuration);
    } else {
      retour = 0;
    }
    return retour;
  }

  @Override public int compareTo(final Room o) {
    return ObjectUtils.compare(configuration, o.configuration);
  }

  /**
   * Example: a displayable configuration with instanceId 0 is not visible, and no non-displayable
   * configuration is either.
   */
  public boolean isVisible() {
    return !this.isEmpty() && (configuration.instanceId() > 0L);
  }

  /**
   * Copies the argument's content into the held configuration rather than keeping a reference to
   * the argument.
   */
  public void setConfiguration(final Configuration configuration) {
    configuration.copyIn(this.configuration);
  }

  public Configuration configuration() {
    return configuration;
  }

  public boolean matches(final long instanceId) {
    return isVisible() && (configuration.instanceId() == instanceId);
  }

  /**
   * Returns the live held configuration, not a copy, and only when the room is visible and its
   * instance id equals the argument.
   */
  public Optional<Configuration> configurationIfMatch(
      final long instanceId
  ) {
    return this.matches(instanceId) ? Optional.of(configuration) : Optional
        .<Configuration>absent();
  }
}
