/*
 * Wraps a parsed project export and checks its format version before any store reads it, then
 * hands out a JSON-backed service hub and the JSON query provider. The json and version fields are
 * package-private so providers in this package read the document directly.
 */
package com.talrerel.osmose.core.export.json.project;

import com.talrerel.osmose.core.c.d.DataSource;
import com.talrerel.osmose.core.c.d.QueryProvider;
import com.talrerel.osmose.core.c.d.ServiceHub;
import com.talrerel.osmose.core.exception.ArgumentException;
import com.talrerel.osmose.core.exception.StateException;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.util.json.JsonNode;

public final class JsonProjectSource implements DataSource {
  final JsonNode json;

  final int version;

  public JsonProjectSource(JsonNode json) {
    // Only version 1 is accepted: 2 or more throws StateException and 0 or less throws
    // ArgumentException, so no source with another version finishes construction.
    this.version = json.getInteger("project_export_version");
    this.json = json;
    if (version > 1)
      throw new StateException(
          "Trying to read a project with version " + version + ", highest supported version is 1");
    else if (version <= 0)
      throw new ArgumentException(
          "Trying to read a project with version " + version + ", lowest supported version is 1");
  }

  @Override
  public final ServiceHub cartStore() {
    // A new JsonDataSource is created on each call, each over this same source.
    return new JsonDataSource(this);
  }

  @Override
  public final QueryProvider database() {
    return StorageProvider.Queries.JSON;
  }
}
