package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.interfaces.EcolixOptionnable;
import com.talrerel.osmose.core.model.objects.server.EcolixOption;
import com.talrerel.osmose.core.model.objects.server.Theme;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;

/**
 * Keeps track of the current theme and of the selected optionnables, to
 * resolve their ecolix options.
 */
public final class EcolixOptionnableManager implements Serializable {

  private Optional<Long> currentThemeId = Optional.absent();
  /**
   * A set, so an optionnable added twice is counted once, under its own equals and hashCode.
   */
  private Set<EcolixOptionnable> currentOptionnables = Sets.newHashSet();

  /**
   * Resets the current selection of themes/parts and their ecolix options.
   */
  public final void clear() {
    this.currentThemeId = Optional.absent();
    this.currentOptionnables.clear();
  }

  /**
   * Sets the current theme.
   */
  public final void setCurrentTheme(final Optional<Theme> theme) {
    if (theme.isPresent()) {
      // Only the theme id is kept; options are looked up by it later.
      this.currentThemeId = Optional.of(theme.get().id());
    } else {
      this.currentThemeId = Optional.absent();
    }
  }

  /**
   * Notify the manager that the optionnable has been added.
   */
  public final void notifyItemAdded(final EcolixOptionnable optionnable) {
    this.currentOptionnables.add(optionnable);
  }

  /**
   * Notify the manager that the optionnable has been removed.
   */
  public final void notifyItemRemoved(final EcolixOptionnable optionnable) {
    this.currentOptionnables.remove(optionnable);
  }

  /**
   * @return The total price required by the current selection.
   */
  public final Optional<BigDecimal> linkedPrice(final Theme theme) {
    // Sums for the given theme's id, not the current theme's. Options without a price are skipped.
    BigDecimal price = BigDecimal.ZERO;

    final long themeId = theme.id();
    for (final EcolixOptionnable optionnable : this.currentOptionnables) {
      final EcolixOption option = optionnable.ecolixOptions().get(themeId);
      price = option != null && option.price().isPresent() ? price.add(option.price().get()) : price;
    }

    // A sum equal to zero reports absent, the same as no selection at all.
    return price.signum() == 0 ? Optional.<BigDecimal>absent() : Optional.of(price);
  }

  /**
   * @return The total ecotax required by the current selection.
   */
  public final Optional<BigDecimal> linkedEcotax(final Theme theme) {
    BigDecimal ecotax = BigDecimal.ZERO;

    final long themeId = theme.id();
    for (final EcolixOptionnable optionnable : this.currentOptionnables) {
      final EcolixOption option = optionnable.ecolixOptions().get(themeId);
      // Options without an ecotax are skipped.
      ecotax = option != null && option.ecotax().isPresent() ? ecotax.add(option.ecotax().get()) : ecotax;
    }

    return ecotax.signum() == 0 ? Optional.<BigDecimal>absent() : Optional.of(ecotax);
  }

  /**
   * @param ecolixOptionnable A optionnable.
   * @param defaultReference Default reference.
   * @return The reference for the optionnable with the current theme.
   *         Returns the given default reference in the case where there
   *         is no ecolix option for the current theme.
   */
  public final String referenceOf(
    /* NotNull */ final EcolixOptionnable ecolixOptionnable,
    /* NotNull */ final String defaultReference
  ) {
    final EcolixOption option = this.optionOf(ecolixOptionnable);
    // Falls back when there is no current theme, no option for it, or the option has no reference.
    return option == null || !option.reference().isPresent() ? defaultReference: option.reference().get();
  }

  /**
   * @param ecolixOptionnable A optionnable.
   * @param defaultPrice Default price.
   * @return The price for the optionnable with the current theme.
   */
  public final Optional<BigDecimal> priceOf(
    /* NotNull */ final EcolixOptionnable ecolixOptionnable,
    /* NotNull */ final Optional<BigDecimal> defaultPrice
  ) {
    final EcolixOption option = this.optionOf(ecolixOptionnable);
    // When the option has a price, that value wins over the default.
    return option == null || !option.price().isPresent() ? defaultPrice : option.price();
  }

  /**
   * @param ecolixOptionnable A optionnable.
   * @param defaultEcotax Default ecotax.
   * @return The ecotax for the optionnable with the current theme.
   */
  public final Optional<BigDecimal> ecotaxOf(
    /* NotNull */ final EcolixOptionnable ecolixOptionnable,
    /* NotNull */ final Optional<BigDecimal> defaultEcotax
  ) {
    final EcolixOption option = this.optionOf(ecolixOptionnable);
    return option == null || !option.ecotax().isPresent() ? defaultEcotax : option.ecotax();
  }

  private EcolixOption optionOf(final EcolixOptionnable ecolixOptionnable) {
    // Null when no theme is current or the optionnable has no option for its id.
    return this.currentThemeId.isPresent() ? ecolixOptionnable.ecolixOptions().get(this.currentThemeId.get()) : null;
  }
}
