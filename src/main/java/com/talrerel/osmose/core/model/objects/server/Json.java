/*
 * Pairs an endpoint with a URL in two public final fields and has no other behaviour.
 */
package com.talrerel.osmose.core.model.objects.server;

import java.io.Serializable;

public class Json implements Serializable {
  public final String endpoint;
  public final String url;

  public Json(final String endpoint, final String url) {
    this.endpoint = endpoint;
    this.url = url;
  }
}
