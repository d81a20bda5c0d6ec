/*
 * Loads option candidates for many optionables with a single database search and hands them to
 * each optionable's option manager. loadOptions refreshes managers that are already initialized
 * and groups the uninitialized ones by option item id. It then runs one selectByOptionItemIds
 * query over those ids and adds each row, as a Candidate, to its group. Once every row is read,
 * all managers in a group are initialized with that group's shared candidate list.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Option;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A class that loads option in batch, once optionables have been retrieved. The aim is to get all an option for several optionables in one
 * database request.
 */
public final class OptionLoader extends DataLayer {

  public OptionLoader(final DataLayerFactory factory) {
    super(factory);
  }

  /**
   * Loads options for all optionables contained in the given configuration.
   *
   * @param configuration All optionables contained in this configuration will have their option loaded.
   */
  public final void loadForConfiguration(final Configuration configuration) {
    final List<Optionable> optionables = Lists.newArrayList();
    // The furniture goes in first, then accessories and then shades. Order only decides which
    // optionable supplies the catalog checked in loadOptions.
    optionables.add(configuration.furniture());
    optionables.addAll(configuration.accessories().values());
    optionables.addAll(configuration.shades().values());

    this.loadOptions(optionables);
  }

  /**
   * Loads options for all given optionables.
   *
   * @param optionables All optionables that need an option to be loaded.
   */
  public final void loadOptions(final Collection<? extends Optionable> optionables) {
    // Keyed by option item id. Optionables with the same id share one group and so one candidate
    // list.
    final Map<Long, OptionGroup> groups = Maps.newHashMapWithExpectedSize(optionables.size());

    Catalog catalog = null;
    for (final Optionable optionable : optionables) {
      // Optionables without an option item id are skipped entirely and contribute no catalog.
      if (!optionable.optionItemId().isPresent()) {
        continue;
      }

      // Already initialized managers only refresh their selection and are left out of the query.
      if (optionable.optionManager().isInitialized()) {
        optionable.optionManager().refreshSelection();
      } else {
        OptionGroup group = groups.get(optionable.optionItemId().get());
        // The first manager for an id creates the group, and later ones join its manager list. For
        // example, three optionables with item id 7 give one group holding three managers.
        if (group == null) {
          groups.put(optionable.optionItemId().get(), new OptionGroup(optionable.optionManager()));
        } else {
          group.managers.add(optionable.optionManager());
        }
      }

      // The catalog is taken from the first optionable that has an item id and serves only as a
      // guard before the query.
      if (catalog == null) {
        catalog = optionable.catalog();
      }
    }

    // No query runs when no optionable has an item id, or when all of them were already
    // initialized.
    if (catalog == null || groups.isEmpty()) {
      return;
    }

    final PropertyCache options = this.factory.dataSource.database().userSearches().selectByOptionItemIds(groups.keySet());

    try {
      OptionManager.OptionParams params;
      long optionId;
      Option option;
      OptionManager.Candidate candidate;
      OptionGroup group;
      while (options.refresh()) {
        // Column 0 is the option id and column 1 the item id the row belongs to. Columns 2 to 13
        // fill the params, and columns 14 to 16 build the Option.
        optionId = options.getLong(0);

        params = new OptionManager.OptionParams(options.getLong(1));
        params.variant = options.getNullableString(2);
        params.shadeReferences = options.getNullableString(3);
        params.string1 = options.getNullableString(4);
        params.string2 = options.getNullableString(5);
        params.string3 = options.getNullableString(6);
        params.string4 = options.getNullableString(7);
        params.string5 = options.getNullableString(8);
        params.number1 = options.getDouble(9);
        params.number2 = options.getDouble(10);
        params.number3 = options.getDouble(11);
        params.number4 = options.getDouble(12);
        params.number5 = options.getDouble(13);

        option = new Option(optionId, options.findBigDecimal(14), options.findBigDecimal(15), options.findString(16));

        candidate = new OptionManager.Candidate(option, params);
        // Rows whose item id matches no group are dropped.
        group = groups.get(candidate.params.itemId);
        if (group != null) {
          group.candidates.add(candidate);
        }
      }

      // Initialization waits until all rows are read, so each manager gets the full candidate
      // list; managers in one group receive the same list instance.
      for (final OptionGroup myGroup : groups.values()) {
        for (final OptionManager manager : myGroup.managers) {
          manager.initialize(myGroup.candidates);
        }
      }
    } finally {
      // Runs in finally, so load is called on the search result whether or not reading or
      // initialization throws.
      options.load();
    }
  }

  /**
   * Collects the managers sharing one option item id and the candidates read for that id. The
   * constructor seeds it with the first manager seen.
   */
  private static final class OptionGroup {
    private final List<OptionManager.Candidate> candidates;
    private final List<OptionManager> managers;

    private OptionGroup(final OptionManager manager) {
      this.candidates = Lists.newArrayList();
      this.managers = Lists.newArrayList(manager);
    }
  }
}
