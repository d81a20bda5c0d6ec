package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.Theme;

public class ThemeInstance extends BaseThemeInstance<Theme> {

  /**
   * Creates a ThemeInstance for the given configuration
   *
   * @param anOwner Configuration that owns the theme instance.
   */
  public ThemeInstance(Configuration anOwner) {
    super(anOwner);
  }

  @Override
  protected Optional<Theme> copyOf(Optional<Theme> themeToCopy) {
    // Copies go through Theme.copy(), and an absent theme stays absent.
    return themeToCopy.isPresent() ? Optional.of(themeToCopy.get().copy()) : Optional.<Theme>absent();
  }

  @Override
  public final boolean hasThemeWithPrice() {
    // Only a present theme that uses its own price counts.
    return theme().isPresent() && theme().get().useThemePrice();
  }
}
