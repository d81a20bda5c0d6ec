/*
 * Base class storing the JsonProjectSource shared by JSON providers.
 */
package com.talrerel.osmose.core.export.json.project;

public class JsonProviderBase {
  protected final JsonProjectSource source;

  public JsonProviderBase(JsonProjectSource source) {
    this.source = source;
  }
}
