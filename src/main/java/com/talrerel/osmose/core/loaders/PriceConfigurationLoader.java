/*
 * Attaches price configurations to price-configurable objects. loadPriceConfigurations asks the
 * price-links layer for each configurable's configuration ids. It then resolves every id through a
 * bounded cache, which calls fetchPriceConfiguration via PriceConfigurationCallable when the id is
 * missing. load clears the cache after the base DataLayer load, so later requests read the
 * database again.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.prices.Application;
import com.talrerel.osmose.core.model.enums.prices.Variable;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;
import com.talrerel.osmose.core.model.objects.server.PriceConfiguration;

import java.util.Collection;
import java.util.concurrent.ExecutionException;

public final class PriceConfigurationLoader extends DataLayer {
  /**
   * Bounded to 100 entries, keyed by price configuration id.
   */
  private final Cache<Long, PriceConfiguration> cache =
      CacheBuilder.newBuilder().maximumSize(100L).build();

  public PriceConfigurationLoader(final DataLayerFactory factory) {
    super(factory);
  }

  @Override
  public final void load() {
    super.load();
    this.cache.invalidateAll();
  }

  public final void loadPriceConfigurations(final Collection<? extends PriceConfigurable> priceConfigurables, final boolean notifyObservers) {
    final PriceConfigurableLoader.LinkMap links =
        ((PriceConfigurableLoader) this.factory.getDataLayer(DataLayerFactory.DataLayerType.PRICE_CONFIGURATION_LINKS)).loadLinks(priceConfigurables);

    long id;
    for (final PriceConfigurable configurable : priceConfigurables) {
      // Cleared first so that repeated calls replace the configurable's configurations instead of
      // appending to them.
      configurable.priceConfigurations().clear();
      id = configurable.priceConfigurableInfo().id();

      for (final Long priceConfigurationId : links.links.get(id)) {
        configurable.priceConfigurations().add(this.getPriceConfiguration(priceConfigurationId));

        // When notifyObservers is set, observers are notified once per added configuration, not
        // once per configurable; a configurable with three links triggers three notifications.
        if (notifyObservers) {
          configurable.configuration().prices().configurables().notifyItemAdded(configurable);
        }
      }
    }
  }

  private PriceConfiguration getPriceConfiguration(final long id) {
    try {
      // The callable runs only when the id is not cached. A checked failure inside it arrives
      // wrapped in ExecutionException and is rethrown with the id in the message.
      return this.cache.get(id, PriceConfigurationCallable.create(this, id));
    } catch (final ExecutionException e) {
      throw new IllegalArgumentException("Cannot retrieve price configuration for id " + id, e);
    }
  }

  final PriceConfiguration fetchPriceConfiguration(final long id) {
    PriceConfiguration configuration = null;
    final PropertyCache data =
        this.factory.dataSource.database().objectSearches().selectById(id);

    try {
      // Only the first row is read; it supplies the id, the variable value and the application
      // value.
      if (data.refresh()) {
        configuration = new PriceConfiguration(data.getLong(0), Variable.fromValue(data.getString(1)), Application.fromValue(data.getString(2)));
      }
    } finally {
      data.load();
    }

    // A missing row ends in an exception instead of returning null, so the cache never receives an
    // absent value.
    if (configuration == null) {
      throw new NullPointerException("Cannot find price configuration for id " + id);
    }
    return configuration;
  }
}
