/*
 * Base for quote entries that pair a configuration with a quantity. Subclasses must supply
 * Sendable's attribute name and map output, built from these two protected fields.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/**
 * A configuration sent in a quote, with its quantity.
 */
public abstract class ConfigurationQuote implements Sendable {
  protected final Configuration configuration;
  protected final long quantity;

  protected ConfigurationQuote(final Configuration configuration, final long quantity) {
    this.configuration = configuration;
    this.quantity = quantity;
  }
}
