package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.server.PriceConfiguration;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages price configurations.
 */
public final class ConfigurableManager implements Serializable {

  /**
   * Used in percentage calculation.
   */
  private static final BigDecimal PERCENT_DIVIDER = new BigDecimal(100);

  /**
   * Map of activated rules for this configuration.
   */
  private final Map<Long, List<PriceConfigurable>> activatedRules = Maps.newHashMap();

  /**
   * Map of applicable rules for this configuration.
   */
  private final Map<Long, List<PriceConfigurable>> applicableRules = Maps.newHashMap();

  /**
   * Reference configuration price.
   */
  private final ConfigurationPrices configPrice;

  /**
   * @param prices Reference configuration prices.
   */
  public ConfigurableManager(final ConfigurationPrices prices) {
    this.configPrice = prices;
  }

  /**
   * @param rule The configurable item.
   * @param pc The price configuration.
   * @return TRUE if the application of the price configuration is activated.
   */
  public final boolean isRuleActivated(
    final PriceConfigurable rule, final PriceConfiguration pc) {
    // Lists are keyed by price configuration id; an id with no list means no rule was ever
    // activated for it, so the answer is false.
    final List<PriceConfigurable> activated = this.activatedRules.get(pc.id());
    return activated != null && activated.contains(rule);
  }

  /**
   * Notify the manager that the item has been added.
   */
  public final void notifyItemAdded(final PriceConfigurable item) {
    // Each price configuration of the item is handled on its own: the item is registered as
    // applicable once, then activation for that configuration is recomputed.
    for (final PriceConfiguration pc : item.priceConfigurations()) {
      if (this.applicableRules.containsKey(pc.id())) {
        final List<PriceConfigurable> rules = this.applicableRules.get(pc.id());
        // Skipping duplicates keeps a repeated add from listing the item twice, which would skew
        // the per-target counts in updateRule.
        if (!rules.contains(item)) {
          rules.add(item);
        }
      } else {
        this.applicableRules.put(pc.id(), Lists.newArrayList(item));
      }

      // Must run after registration so the new item is among the rules considered.
      this.updateRule(pc);
    }
  }

  /**
   * Notify the manager that the item has been removed.
   */
  public final void notifyItemRemoved(final PriceConfigurable item) {
    // The item leaves both lists before recomputing, so it can never stay activated without being
    // applicable.
    for (final PriceConfiguration pc : item.priceConfigurations()) {
      if (this.activatedRules.containsKey(pc.id())) {
        this.activatedRules.get(pc.id()).remove(item);
      }
      if (this.applicableRules.containsKey(pc.id())) {
        this.applicableRules.get(pc.id()).remove(item);
      }

      // updateRule deactivates one rule of a target when every applicable rule of that target is
      // activated, so one item per target stays unactivated after this removal.
      this.updateRule(pc);
    }
  }

  /**
   * Recomputes the activated list of one price configuration from its applicable rules. Does
   * nothing when there are none, and creates the activated list on first use.
   */
  private void updateRule(final PriceConfiguration pc) {
    List<PriceConfigurable> rules = this.applicableRules.get(pc.id());
    if (rules != null && !rules.isEmpty()) {
      List<PriceConfigurable> activated = this.activatedRules.get(pc.id());
      if (activated == null) {
        activated = Lists.newArrayList();
        this.activatedRules.put(pc.id(), activated);
      }

      switch (pc.application()) {
        case ACCESSORIES:
          for (final PriceConfigurable rule : rules) {
            // Rules whose target id is -1 are never activated.
            if (rule.priceConfigurableInfo().targetId() != -1 &&
              !activated.contains(rule)) {
              activated.add(rule);
            }
          }
          break;

        case ALL_BUT_ONE_BY_TARGET:
          // The grouped lists are new lists, so removeAll below leaves applicableRules untouched.
          // Keys from both maps are visited, but targets with no applicable rule are skipped.
          Map<Long, List<PriceConfigurable>> applicableRulesByTarget =
            ConfigurableManager.priceConfigurablesByTarget(rules);
          final Map<Long, List<PriceConfigurable>> activatedRulesByTarget =
            ConfigurableManager.priceConfigurablesByTarget(activated);

          /* Copy map keys for iteration */
          final Set<Long> keys = Sets.newHashSet(applicableRulesByTarget.keySet());
          keys.addAll(activatedRulesByTarget.keySet());

          for (final Long key : keys) {
            final List<PriceConfigurable> targetRules = applicableRulesByTarget.get(key);
            List<PriceConfigurable> targetActivated = activatedRulesByTarget.get(key);
            if (targetRules != null && !targetRules.isEmpty()) {
              if (targetActivated == null) {
                targetActivated = Lists.newArrayList();
              }
              // Activates all but one rule per target. Example: 3 applicable and none activated
              // gives 3 != -1, so rules 1 and 2 are added. A later call removes those 2 from the
              // grouped copy, leaving 1, so nothing more is added.
              if (targetRules.size() != targetActivated.size() - 1) {
                targetRules.removeAll(targetActivated);
                if (targetRules.isEmpty()) {
                  activated.remove(targetActivated.get(0));
                }

                for (int i = 1; i < targetRules.size(); i++) {
                  activated.add(targetRules.get(i));
                }
              }
            }
          }
          break;

        case ONCE_BY_CONFIGURATION:
          // Only the first applicable rule is activated, and only while none is.
          if (activated.isEmpty()) {
            activated.add(rules.get(0));
          }
          break;

        default:
          // Every application value needs a case here and in shouldActivateRule, or pricing
          // throws.
          throw new IllegalArgumentException("Price configuration application not supported");
      }
    }
  }

  /**
   * Only furniture parts can belong to the configuration; any other configurable counts as not in
   * it.
   */
  private boolean isInConfiguration(final PriceConfigurable configurable) {
    return configurable instanceof FurniturePart &&
      this.configPrice.configuration.contains((FurniturePart) configurable);
  }

  /**
   * @param configurable A configurable item.
   * @param original Original value.
   * @return Adjusts the given price using our price configuration for the
   *         given configurable item.
   */
  public final BigDecimal adjustPriceOf(
    final PriceConfigurable configurable, final BigDecimal original) {
    // Price configurations apply in order, each taking the previous result. An enabled
    // IGNORE_PRICE gives zero, and PERCENT_FURNITURE_PRICE discards its input, so a later
    // configuration overrides an earlier one.
    BigDecimal item = original;
    if (configurable.hasPriceConfigurations()) {
      final boolean inConfiguration = this.isInConfiguration(configurable);
      for (final PriceConfiguration pc : configurable.priceConfigurations()) {
        final boolean availability = this.shouldActivateRule(configurable, pc, inConfiguration);

        item = this.applyRuleFor(pc, configurable, item, availability);
      }
    }

    return item;
  }

  private boolean shouldActivateRule(
    final PriceConfigurable item, final PriceConfiguration pc, final boolean inConfiguration) {
    // Items already in the configuration use the recorded activation. Other items get a prediction
    // of whether the rule would apply if they were added.
    if (inConfiguration) {
      return this.activatedRules.containsKey(pc.id()) &&
        this.activatedRules.get(pc.id()).contains(item);
    }
    final List<PriceConfigurable> activated = this.activatedRules.get(pc.id());
    switch (pc.application()) {
      case ALL_BUT_ONE_BY_TARGET:
        final long configuration = pc.id();
        final long target = item.priceConfigurableInfo().targetId();
        final List<PriceConfigurable> rules =
          ConfigurableManager.priceConfigurablesOfTarget(
            this.applicableRules.get(configuration), target);

        // The early return keeps removeAll away from the immutable empty list
        // priceConfigurablesOfTarget returns.
        if (rules.isEmpty()) {
          return false;
        }

        rules.removeAll(
          ConfigurableManager.priceConfigurablesOfTarget(
            this.activatedRules.get(configuration), target));

        // An item at the same location as a still non-activated rule of its target would replace
        // it, so it stays unactivated.
        return !ConfigurableManager.willReplaceIn(item, rules);
      case ACCESSORIES:
        return item.priceConfigurableInfo().targetId() != -1;
      case ONCE_BY_CONFIGURATION:
        final boolean isEmpty = activated == null || activated.isEmpty();
        // Enabled when nothing is activated yet, or when the item would take the place of an
        // activated one at the same location.
        return isEmpty ? true : ConfigurableManager.willReplaceIn(item, activated);
      default:
        throw new IllegalArgumentException("Price configuration application not supported");
    }
  }

  /**
   * @param pc Configuration price variation.
   * @param item Configurable item.
   * @param base Base price to change.
   * @param isEnabled Condition to apply the price configuration.
   * @return The full price of the item.
   */
  private BigDecimal applyRuleFor(
    final PriceConfiguration pc,
    final PriceConfigurable item,
    final BigDecimal base,
    final boolean isEnabled) {
    BigDecimal shaded = base;
    switch (pc.variable()) {
      case IGNORE_PRICE:
        if (isEnabled) {
          shaded = BigDecimal.ZERO;
        }
        break;

      case PERCENT_FURNITURE_PRICE:
        if (isEnabled) {
          final BigDecimal percent = item.mainValueFor(pc.variable());
          // The int argument of divide is the legacy rounding mode (ROUND_HALF_UP), not a scale,
          // so the result keeps the product's scale. Example: 250.00 x 12.5 = 3125.000, then / 100
          // = 31.250.
          shaded =
            this.configPrice
              .furniture()
              .price()
              .multiply(percent)
              .divide(ConfigurableManager.PERCENT_DIVIDER, 4);
        } else {
          // Unlike IGNORE_PRICE, a disabled percent rule yields zero rather than the incoming
          // price.
          shaded = BigDecimal.ZERO;
        }
        break;

      default:
        throw new IllegalArgumentException("Price configuration variable not supported");
    }

    return shaded;
  }

  /**
   * Groups the given configurables by their target id.
   */
  private static Map<Long, List<PriceConfigurable>> priceConfigurablesByTarget(
    final Collection<PriceConfigurable> configurables) {
    // A null collection yields an empty map. Each list is new, so callers may change it.
    final Map<Long, List<PriceConfigurable>> result = Maps.newHashMap();

    if (configurables != null) {
      for (final PriceConfigurable pc : configurables) {
        final long target = pc.priceConfigurableInfo().targetId();
        List<PriceConfigurable> existing = result.get(target);
        if (existing == null) {
          existing = Lists.newArrayList();
          result.put(target, existing);
        }
        existing.add(pc);
      }
    }

    return result;
  }

  /**
   * Returns the configurables of the given collection that have the given
   * target, or an empty list if there are none.
   */
  private static List<PriceConfigurable> priceConfigurablesOfTarget(
    final Collection<PriceConfigurable> rules, final long target) {
    final List<PriceConfigurable> existing =
      ConfigurableManager.priceConfigurablesByTarget(rules).get(target);
    return existing == null ? Collections.<PriceConfigurable>emptyList() : existing;
  }

  /**
   * @param item An item.
   * @param list A list of items.
   * @return <code>true</code> if the given list holds an item with the same
   *         location hashcode as the given item.
   */
  private static boolean willReplaceIn(
    final PriceConfigurable item, final Collection<PriceConfigurable> list) {
    if (list != null) {
      // Items match on location hashcode only, not on equality; a null list never matches.
      final int itemHashcode = item.locationHashcode();
      for (final PriceConfigurable listItem : list) {
        if (listItem.locationHashcode() == itemHashcode) {
          return true;
        }
      }
    }

    return false;
  }
}
