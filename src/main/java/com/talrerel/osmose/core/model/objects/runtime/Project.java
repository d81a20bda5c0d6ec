/*
 * Holds a project's non-room configurations keyed by instance id, plus its rendering environment
 * (which may hold one room configuration), its tags and an optional photo path. Prices, the main
 * photo and the sort order are all derived from this state. Instance ids are handed out as the
 * smallest positive id not used by a configuration, the room, or a reservation. Calling
 * prepareConfigurationsToAdd before addConfiguration reserves ids that addConfiguration then keeps
 * and releases. compareTo reads the shared ItemSorting.projectSorting() setting, so the same two
 * projects can order differently once that setting changes.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import static com.talrerel.osmose.core.util.FileUtils.toFileUri;
import static com.talrerel.osmose.core.util.ObjectUtils.compare;
import static com.talrerel.osmose.core.util.ObjectUtils.compareStrings;
import static com.talrerel.osmose.core.util.ObjectUtils.equal;
import static com.talrerel.osmose.core.util.ObjectUtils.hash;
import static com.talrerel.osmose.core.util.ObjectUtils.timestampFileName;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.interfaces.Taggable.TaggableType;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag.ProjectTagCategory;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.geometry.Placement;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Project implements Taggable<LocalTag>, Comparable<Project> {

  /**
   * setName cuts longer names to this length instead of rejecting them.
   */
  public static final int PROJECT_NAME_MAX_LENGTH = 50;

  /**
   * -1 means no id is assigned; removeAllIds puts it back to -1.
   */
  private long id = -1;
  private String name = "";
  private Date last_update = new Date();

  /**
   * Ids reserved by prepareConfigurationsToAdd and not yet consumed by addConfiguration.
   * isIdentifierAvailable treats them as taken, so nextAvailableIdentifier cannot hand the same id
   * out twice. The ConcurrentHashMap backing lets threads touch it without outside locking.
   */
  private final Set<Long> incomingInstanceIds =
      Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
  /**
   * The room configuration is not kept here but in the environment. Putting entries directly into
   * this public map skips the id allocation done by addConfiguration.
   */
  public final Map<Long, Configuration> configurations =
      new ConcurrentHashMap<Long, Configuration>();

  /** Project rendering environment. */
  private final EnvironmentManager environment = new EnvironmentManager();

  /** Project photo (screenshot). */
  private Optional<String> photo = Optional.absent();

  /** {@link LocalTag} associated to the project. */
  private final Collection<LocalTag> tags = Sets.newHashSet();

  /** Clear the project. Remove all values and data. */
  public void clear() {
    // id and last update date are left as they are; copyIn sets the id right after calling this.
    name = "";
    configurations.clear();
    environment().clear();
    tags.clear();
    photo = Optional.absent();
    incomingInstanceIds.clear();
  }

  /**Copy this in the given project.*/
  public final void copyIn(Project project) {
    // Clearing first drops the target's old tags and reserved ids; the target keeps its own last
    // update date, which is not copied.
    project.clear();
    project.setId(id);
    project.setName(name);
    environment().copyIn(project.environment);

    project.configurations.clear();
    for (Map.Entry<Long, Configuration> configurationEntry : configurations.entrySet()) {
      // Configurations go through copy() under the same keys, but tags below are added as the same
      // LocalTag objects, so removeAllIds on either project also resets the other's tag ids.
      Configuration configuration = configurationEntry.getValue().copy();
      project.configurations.put(configurationEntry.getKey(), configuration);
    }

    // Only the path is shared; no image file is duplicated here, unlike prepareForCreation.
    project.setPhoto(photo);
    project.tags.addAll(this.tags);
  }

  /** @return A copy of this project. */
  public final Project copy() {
    Project project = new Project();
    copyIn(project);
    return project;
  }

  /** Remove the ids of the project, its environment, configurations and tags. */
  public final void removeAllIds() {
    // Only database ids are reset; configuration instance ids and map keys stay unchanged.
    id = -1;
    environment.removeAllIds();
    for (Configuration configuration : basicConfigurations()) {
      configuration.setId(-1);
    }
    for (LocalTag tag : tags) {
      tag.setId(-1);
    }
  }

  /** Prepare the new project for creation. */
  public final void prepareForCreation(boolean createRoomFurnitures, boolean copyPhoto) {
    removeAllIds();
    // With copyPhoto and a photo set, the image is copied to a new timestamp-named file in the
    // screenshot directory and the project points at that copy (absent if copyFile returns null);
    // otherwise the photo is dropped.
    if (copyPhoto && photo.isPresent()) {
      final String photoCreationPath =
          Model.files().fileFor(DirectoryType.PROJECT_SCREENSHOT, timestampFileName());
      final String photoPath = Model.files().copyFile(photo.get(), photoCreationPath);
      photo = Optional.fromNullable(photoPath);
    } else {
      photo = Optional.absent();
    }
    environment.prepareForCreation(createRoomFurnitures);
  }

  public long id() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String name() {
    return name;
  }

  public void setName(String name) {
    // A 60-character name keeps characters 0 to 49; null is stored as "", so name() does not
    // return null.
    if (name != null && name.length() > PROJECT_NAME_MAX_LENGTH) {
      name = name.substring(0, PROJECT_NAME_MAX_LENGTH);
    }
    this.name = name == null ? "" : name;
  }

  public void setLastUpdateDate(Date lastUpdateDate) {
    last_update = lastUpdateDate;
  }

  public Date getLastUpdateDate() {
    return last_update;
  }

  public EnvironmentManager environment() {
    return environment;
  }

  public Optional<String> photo() {
    return photo;
  }

  public void setPhoto(Optional<String> photo) {
    this.photo = photo;
  }

  /** @return main {@link Project} photo. */
  public final Optional<String> mainPhoto() {

    // Fallback order: the project's own photo as a file URI if fileIfExist reports it, then the
    // environment's main photo, then the main photo of a furnished configuration, in map iteration
    // order, stopping at the first present one.
    Optional<String> mainPhoto = Optional.absent();
    if (Model.files().fileIfExist(photo).isPresent()) {
      mainPhoto = Optional.of(toFileUri(photo.get()));
    }

    if (!mainPhoto.isPresent()) {
      mainPhoto = environment.mainPhoto();
    }

    if (!mainPhoto.isPresent()) {
      for (Configuration configuration : configurations.values()) {
        if (configuration.hasFurniture()) {
          mainPhoto = configuration.furniture().mainPhoto();
        }
        // The null check guards against furniture().mainPhoto() returning null; a configuration
        // without furniture leaves the previous value untouched.
        if (mainPhoto != null && mainPhoto.isPresent()) {
          break;
        }
      }
    }
    return mainPhoto;
  }

  @Override
  public Collection<LocalTag> tags() {
    return tags;
  }

  public List<LocalTag> tagsOfCategory(ProjectTagCategory category) {
    // A new list is returned, so removing from it does not change the project's tags.
    List<LocalTag> tagsOfCategory = Lists.newArrayList();
    for (LocalTag tag : tags) {
      if (equal(tag.category(), category.dbValue)) {
        tagsOfCategory.add(tag);
      }
    }
    return tagsOfCategory;
  }

  public Optional<LocalTag> firstTagOfCategory(ProjectTagCategory category) {
    Optional<LocalTag> firstTagOfCategory;
    // tags is a HashSet, so when several tags share the category, which one comes "first" is not
    // defined.
    for (LocalTag tag : tags) {
      if (equal(tag.category(), category.dbValue)) {
        firstTagOfCategory = Optional.of(tag);
        return firstTagOfCategory;
      }
    }
    firstTagOfCategory = Optional.absent();
    return firstTagOfCategory;
  }

  public void replaceUniqueTagOfCategory(
      Optional<LocalTag> tag, ProjectTagCategory category) {

    // An absent tag is allowed and simply removes every tag of the category; a present tag of
    // another category throws before anything is changed.
    if (tag.isPresent() && !tag.get().category().equals(category.dbValue)) {
      throw new IllegalArgumentException(
          "The given tag must be of the given category ! tag category : "
              + tag.get().category()
              + " category : "
              + category.dbValue);
    }

    List<LocalTag> previous = tagsOfCategory(category);
    // After removing all tags of the category and adding the given one, at most one tag of that
    // category remains.
    tags.removeAll(previous);

    if (tag.isPresent()) {
      tags.add(tag.get());
    }
  }

  /**Add the tag to this project if no tag of this category has the same name.*/
  public boolean addTagOfCategory(LocalTag tag, ProjectTagCategory category) {

    // A wrong category throws; an empty name or a name already used in the category returns false
    // without adding. For example, a second "Kitchen" tag in the same category is refused.
    if (!tag.category().equals(category.dbValue)) {
      throw new IllegalArgumentException(
          "The given tag must be of the given category ! tag category : "
              + tag.category()
              + " category : "
              + category.dbValue);
    }

    if (!tag.name().isEmpty()) {
      boolean canAdd = true;
      for (LocalTag localTag : tagsOfCategory(category)) {
        if (localTag.name().equals(tag.name())) {
          canAdd = false;
          break;
        }
      }

      if (canAdd) {
        tags.add(tag);
        return true;
      }
    }

    return false;
  }

  @Override
  public long taggableId() {
    return id;
  }

  @Override
  public TaggableType taggableType() {
    return TaggableType.PROJECT;
  }

  public final Optional<Configuration> roomConfiguration(boolean includeHiddenRoom) {
    // Only a ROOM_3D environment yields its room; an empty room gives absent, and a hidden room is
    // returned only when includeHiddenRoom is true.
    if (environment.type() == EnvironmentType.ROOM_3D) {
      if (environment.room().isEmpty()) {
        return Optional.absent();
      }
      if (includeHiddenRoom || environment.room().isVisible()) {
        return Optional.of(environment.room().configuration());
      }
    }
    return Optional.absent();
  }

  public final boolean hasHiddenRoomConfiguration() {
    // Unlike roomConfiguration, this does not check the environment type.
    return !environment.room().isVisible() && !environment.room().isEmpty();
  }

  public void hideRoomConfiguration() {
    // Hiding is done by setting the room configuration's instance id to -1; the configuration
    // stays in the room.
    environment.room().configuration().setInstanceId(-1);
  }

  public Collection<Configuration> basicConfigurations() {
    // Returns the live values view of the map, so it reflects later changes; the room is not
    // included.
    return configurations.values();
  }

  public Collection<Configuration> allConfigurations() {
    // Builds a new list; the room is added whenever it is visible, without checking the
    // environment type.
    List<Configuration> res = Lists.newArrayList(basicConfigurations());
    if (environment.room().isVisible()) {
      res.add(environment.room().configuration());
    }
    return res;
  }

  public final Optional<Configuration> lastConfiguration() {
    Optional<Configuration> last = Optional.absent();
    for (Configuration configuration : configurations.values()) {
      // after() is strict, so when creation dates are equal the configuration met first in
      // iteration order is kept; an empty map gives absent.
      if (!last.isPresent()
          || configuration.getCreationDate().after(last.get().getCreationDate())) {
        last = Optional.of(configuration);
      }
    }
    return last;
  }

  public Optional<Configuration> getConfiguration(long id, boolean includeRoom) {
    // The map is checked first; the room is consulted only when includeRoom is true and the
    // environment is ROOM_3D.
    Optional<Configuration> configuration =
        Optional.fromNullable(configurations.get(id));
    if (!configuration.isPresent() && includeRoom
        && environment.type() == EnvironmentType.ROOM_3D) {
      configuration = environment.room().configurationIfMatch(id);
    }
    return configuration;
  }

  public Optional<Configuration> getConfigurationByDBId(long dbId) {
    Optional<Configuration> configuration;
    // Matches the database id from getId(), not the instance id, and never looks at the room.
    for (Configuration conf : configurations.values()) {
      if (conf.getId() == dbId) {
        configuration = Optional.of(conf);
        return configuration;
      }
    }
    configuration = Optional.absent();
    return configuration;
  }

  public final boolean hasConfigurationWithVariants() {
    boolean hasConfigurationWithVariants = false;
    // Only non-room configurations are checked.
    for (Configuration configuration : basicConfigurations()) {
      if (configuration.hasFurniture()
          && configuration.furniture().hasMultipleVariants()) {
        hasConfigurationWithVariants = true;
        break;
      }
    }
    return hasConfigurationWithVariants;
  }

  /**
   * Add the given configurations to the project.
   */
  public List<Long> addConfigurations(Collection<Configuration> configurations) {
    // Returned ids follow input order and may differ from the configurations' own instance ids
    // when those are already taken.
    List<Long> addedIds = Lists.newArrayList();
    for (Configuration configuration : configurations) {
      addedIds.add(addConfiguration(configuration));
    }
    return addedIds;
  }

  /**
   * Add the given configuration to the project.
   *
   * @return the instanceId of the added configuration.
   */
  public long addConfiguration(Configuration provided) {
    // The object returned by copy() is what gets renumbered and stored.
    final Configuration toAdd = provided.copy();
    // A negative id always gets a new one. A non-negative id is kept if free, or if taken only by
    // a reservation, which is then released; otherwise a new id is made. Example: with ids 1 and 2
    // in use, adding id 2 unreserved yields 3. Id 0 can be kept because allocation starts at 1.
    boolean createId = toAdd.instanceId() < 0;

    if (!createId && !isIdentifierAvailable(toAdd.instanceId())) {
      if (incomingInstanceIds.contains(toAdd.instanceId())) {
        incomingInstanceIds.remove(toAdd.instanceId());
      } else {
        createId = true;
      }
    }

    if (createId) {
      toAdd.setInstanceId(nextAvailableIdentifier());
    }
    // A room configuration switches the environment to ROOM_3D and replaces any previous room; it
    // is never put in the map.
    if (toAdd.isRoom()) {
      environment.setType(EnvironmentType.ROOM_3D);
      environment.room().setConfiguration(toAdd);
    } else {
      configurations.put(toAdd.instanceId(), toAdd);
    }
    return toAdd.instanceId();
  }

  public void removeConfiguration(long instanceId) {
    // An unknown id changes nothing; the room is cleared only if its id matches.
    configurations.remove(instanceId);
    if (environment.room().matches(instanceId)) {
      environment.room().clear();
    }
  }

  /** @return the configuration, if found, and whether it has moved. */
  public Optional<Pair<Configuration, Boolean>> moveConfiguration(
      long instanceId, Placement newPlacement) {
    // Only configurations in the map can move. An equal placement returns the pair with false, and
    // an unknown id returns absent.
    final Optional<Configuration> configuration =
        Optional.fromNullable(configurations.get(instanceId));
    boolean moved = false;
    if (configuration.isPresent()
        && !configuration.get().transformations().equals(newPlacement)) {
      configuration.get().setTransformations(newPlacement);
      moved = true;
    }

    return configuration.isPresent()
        ? Optional.of(new Pair<>(configuration.get(), moved))
        : Optional.<Pair<Configuration, Boolean>>absent();
  }

  /**
   * Moves the given accessory.
   *
   * @return the configuration and the accessory, if found, and whether the accessory has moved.
   */
  public Optional<Pair<Configuration, Pair<Accessory, Boolean>>> moveAccessory(
      long confinstanceId, long accInstanceId, Placement newPos) {
    final Optional<Configuration> configuration =
        Optional.fromNullable(configurations.get(confinstanceId));
    boolean accMoved = false;
    Optional<Accessory> acc = Optional.absent();
    // acc stays absent when the configuration is missing, so the result is absent unless both the
    // configuration and the accessory are found.
    if (configuration.isPresent()
        && (acc = configuration.get().accessoryForInstanceId(accInstanceId))
            .isPresent()
        && !acc.get().transformations().equals(newPos)) {
      accMoved = true;
      acc.get().setTransformations(newPos);
    }
    return acc.isPresent()
        ? Optional.of(
            new Pair<>(
                configuration.get(),
                new Pair<>(acc.get(), accMoved)))
        : Optional
            .<Pair<Configuration, Pair<Accessory, Boolean>>>absent();
  }

  /**
   * Generate an instance id for each configuration in the given list, then add these instance ids
   * to the incomingInstanceIds list before being added to the project. The incomingInstanceIds are
   * removed once the configurations are effectively added to the project.
   */
  public void prepareConfigurationsToAdd(Collection<Configuration> asToAdd) {

    // Generate instance ids and associate them.
    for (Configuration toAdd : asToAdd) {
      // Each call sees the ids reserved in earlier iterations, so a batch gets distinct ids: with
      // ids 1 and 3 in use, two configurations get 2 and 4. clear() drops any reservations not yet
      // consumed.
      long instanceId = nextAvailableIdentifier();
      incomingInstanceIds.add(instanceId);
      toAdd.setInstanceId(instanceId);
    }
  }

  public boolean displayPrice() {
    return displayPrice(null);
  }

  public boolean displayPrice(List<Long> restrainedToInstanceId) {
    // A null list means no restriction; the scan stops at the first counted configuration whose
    // displayPrice(false) is true, and the room is never counted.
    boolean displayPrice = false;
    for (Configuration configuration : configurations.values()) {

      boolean countPrice = true;
      if (restrainedToInstanceId != null
          && !restrainedToInstanceId.contains(configuration.instanceId())) {
        countPrice = false;
      }

      if (countPrice && configuration.displayPrice(false)) {
        displayPrice = true;
        break;
      }
    }
    return displayPrice;
  }

  public BigDecimal getTotalPrice() {
    return getTotalPrice(null);
  }

  public BigDecimal getTotalPrice(List<Long> restrainedToInstanceId) {
    // Sums prices().total() of the counted non-room configurations; no match gives ZERO.
    // Restricting to [1] with configuration 1 at 10 and configuration 2 at 5 gives 10.
    BigDecimal total = BigDecimal.ZERO;
    for (Configuration configuration : configurations.values()) {

      boolean countPrice = true;
      if (restrainedToInstanceId != null
          && !restrainedToInstanceId.contains(configuration.instanceId())) {
        countPrice = false;
      }

      if (countPrice) {
        total = total.add(configuration.prices().total());
      }
    }

    return total;
  }

  public String getTotalPriceAsStringWithMoneySymbol() {
    return getTotalPriceAsStringWithMoneySymbol(null);
  }

  public String getTotalPriceAsStringWithMoneySymbol(List<Long> restrainedToInstanceId) {

    // The catalog used to format the price is taken from the first furnished configuration in map
    // iteration order, else the controller's main catalog.
    Catalog catalog = null;
    for (Configuration configuration : configurations.values()) {
      if (configuration.hasFurniture()) {
        catalog = configuration.furniture().catalog();
        break;
      }
    }

    if (catalog == null) {
      catalog = Model.controller().mainCatalog();
    }

    final BigDecimal totalPrice = getTotalPrice(restrainedToInstanceId);
    return Model.instance().priceAsStringWithMoneySymbol(catalog, totalPrice);
  }

  /** @return The next unique identifier to be associated to a Configuration. */
  private long nextAvailableIdentifier() {
    // Linear scan from 1 that returns the smallest free id, so freed ids are reused: with ids 1, 2
    // and 4 in use, this returns 3.
    long nextAvailable = 1;
    while (!isIdentifierAvailable(nextAvailable)) {
      nextAvailable++;
    }
    return nextAvailable;
  }

  /**
   * @param identifier Identifier to be checked for.
   * @return true if the given identifier matches no configuration.
   */
  private boolean isIdentifierAvailable(long identifier) {
    return !incomingInstanceIds.contains(identifier)
        && !configurations.containsKey(identifier)
        && !environment.room().matches(identifier);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final Project other = (Project) o;
    // last_update and incomingInstanceIds are left out of equality; hashCode combines the same six
    // fields.
    return id == other.id()
        && environment.equals(other.environment)
        && equal(name, other.name)
        && equal(tags, other.tags)
        && equal(photo, other.photo)
        && configurations.equals(other.configurations);
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = hash(result, id);
    result = hash(result, environment.hashCode());
    result = hash(result, name);
    result = hash(result, tags);
    result = hash(result, photo);
    result = hash(result, configurations);
    return result;
  }

  @Override
  public int compareTo(Project o) {

    // The primary key comes from the shared sort setting. Ties are broken in turn by newest date
    // first, name, environment and id, and the date or name step is skipped when it was already
    // the primary key. PRICE recomputes both totals on every call.
    int result = 0;

    boolean sortByName = false;
    boolean sortByDate = false;

    // Navigate by sorting order.
    switch (ItemSorting.projectSorting()) {

      case NAME:
        sortByName = true;
        result = compareStrings(name, o.name);
        break;
      case NAME_INVERSED:
        sortByName = true;
        result = compareStrings(o.name, name);
        break;
      case DATE:
        sortByDate = true;
        // DATE puts newer projects first, while the default branch puts older ones first.
        result = compare(o.last_update, last_update);
        break;
      case PRICE:
        result = compare(getTotalPrice(), o.getTotalPrice());
        break;
      case PRICE_INVERSED:
        result = compare(o.getTotalPrice(), getTotalPrice());
        break;
      default:
        // Default order is by date.
        sortByDate = true;
        result = compare(last_update, o.last_update);
        break;
    }

    // Fall back to last update date.
    if (result == 0 && !sortByDate) {
      result = compare(o.last_update, last_update);
    }
    // At last, sort by name.
    if (result == 0 && !sortByName) {
      result = compareStrings(name, o.name);
    }
    // Finally, environment and identifier
    if (result == 0) {
      result = compare(environment, o.environment);
    }

    if (result == 0) {
      result = compare(id, o.id);
    }
    return result;
  }
}
