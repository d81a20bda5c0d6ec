package com.talrerel.osmose.core.c.d.store;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/**
 * insert returns the new local identifier and update returns nothing, so in this store new
 * identifiers come only from insert.
 */
public interface ConfigurationStore {
  /**
   * Saves a configuration in data storage.
   *
   * @param toSave configuration whose properties are to be stored.
   * @return the identifier of the new <code>toSave</code> instance inside the local data storage.
   */
  long insert(Configuration toSave);

  /**
   * Loads configurations by identifier.
   *
   * @param configurationId identifier of the configurations to load.
   */
  PropertyCache byId(long configurationId);

  /**
   * Duplicates configurations by identifier.
   *
   * @param configurationId id of the configurations to duplicate.
   */
  PropertyCache duplicate(long configurationId);

  /**
   * Updates an existing configuration.
   *
   * @param toUpdate configuration whose properties must be updated.
   */
  void update(Configuration toUpdate);

  /**
   * Loads configurations belonging to the projects given by identifier.
   *
   * @param projectId identifier of the project requested configurations belong to.
   */
  PropertyCache forProject(long projectId);

  /**
   * Tells whether a configuration with the given id exists.
   *
   * @param id the ID of the configuration to check
   * @return whether the configuration exists.
   */
  boolean exists(long id);
}
