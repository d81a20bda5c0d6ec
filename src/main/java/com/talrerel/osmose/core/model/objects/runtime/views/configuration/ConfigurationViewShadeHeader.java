/*
 * Produces the heading and base price shown above a configuration's shades. The constructor
 * records the configuration's theme and the shade list it is given. The title names the theme when
 * that theme uses its own price, and otherwise shows a generic shade heading. The total takes the
 * theme price when the theme instance has a priced theme, and otherwise sums the part price of
 * each shade.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.math.BigDecimal;
import java.util.List;

public class ConfigurationViewShadeHeader extends _ConfigurationViewItem {
  /**
   * Read once in the constructor, not on each call.
   */
  private final Optional<Theme> theme;
  /**
   * Stored as given and used for the price sum, for equality and for the hash.
   */
  private final List<Shade> shades;

  public ConfigurationViewShadeHeader(Configuration configuration, List<Shade> shades) {
    super(ProjectRecapView.ProjectRecapDetailType.SHADE_HEADER, configuration);
    this.theme = configuration.themeInstance().theme();
    this.shades = shades;
  }

  /**
   * In EMAIL, the price shows only when a price-using theme is active and the total is non-zero.
   * compareTo ignores scale, so 0.00 counts as zero.
   */
  public boolean displayPrice(Usage usage) {
    switch (usage) {
      case EMAIL:
        return super.displayPrice() && isUsingTheme() && totalPrice().compareTo(BigDecimal.ZERO) != 0;
      default:
        return super.displayPrice();
    }
  }

  /**
   * For example, with a theme named N, the email title is an h3 holding the theme header text, " :
   * " and N, while other usages show only N. An unnamed theme falls back to the theme header text,
   * and without a price-using theme the shade header text is used.
   */
  public String title(Usage usage) {
    StringBuilder titleBuilder = new StringBuilder(30);
    switch (usage) {
      case EMAIL:
        titleBuilder.append("<h3>");
        if (isUsingTheme()) {
          if (theme.get().name() != null && !theme.get().name().isEmpty()) {
            titleBuilder.append(Model.instance().text(Strings.RECAP_THEME_HEADER))
              .append(" : ")
              .append(theme.get().name());
          } else {
            titleBuilder.append(Model.instance().text(Strings.RECAP_THEME_HEADER));
          }
        } else {
          titleBuilder.append(Model.instance().text(Strings.RECAP_SHADE_HEADER));
        }
        titleBuilder.append("</h3>");
        break;
      default:
        if (isUsingTheme()) {
          if (theme.get().name() != null && !theme.get().name().isEmpty()) {
            titleBuilder.append(theme.get().name());
          } else {
            titleBuilder.append(Model.instance().text(Strings.RECAP_THEME_HEADER));
          }
        } else {
          titleBuilder.append(Model.instance().text(Strings.RECAP_SHADE_HEADER));
        }
        break;
    }
    return titleBuilder.toString();
  }

  private BigDecimal totalPrice() {
    BigDecimal price;
    // For example, with no priced theme and shades priced 10 and 15, the total is 25; an empty
    // list gives zero.
    if (theme.isPresent() && configuration.themeInstance().hasThemeWithPrice()) {
      price = configuration.prices().themes().price(theme.get());
    } else {
      price = BigDecimal.ZERO;
      for (Shade shade : shades) {
        price = price.add(configuration.prices().parts().price(shade));
      }
    }
    return price;
  }

  public String totalPrice(Usage usage) {
    BigDecimal totalPrice = totalPrice();

    String totalPriceString = Model.instance().priceAsStringWithMoneySymbol(catalog(), totalPrice);
    switch (usage) {
      case EMAIL:
        // Email puts a bold base-price label before the amount and two line breaks after it.
        totalPriceString = new StringBuilder(Model.instance().formatText(FormatType.BOLD_EMAIL, Model.instance().text(Strings.RECAP_BASE_PRICE)))
          .append(" ")
          .append(totalPriceString)
          .append("<br/><br/>")
          .toString();
        break;
      default:
        break;
    }

    return totalPriceString;
  }

  /**
   * Returns true only when a theme is present and flags useThemePrice.
   */
  private boolean isUsingTheme() {
    return theme.isPresent() && theme.get().useThemePrice();
  }

  @Override
  protected boolean equalsInternal(_ConfigurationViewItem viewObject) {
    ConfigurationViewShadeHeader shadeHeader = (ConfigurationViewShadeHeader) viewObject;
    if (!ObjectUtils.equal(shades, shadeHeader.shades)) {
      return false;
    }
    if (!ObjectUtils.equal(theme, shadeHeader.theme)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = super.hashCode();
    hash = ObjectUtils.hash(hash, shades);
    hash = ObjectUtils.hash(hash, theme);
    return hash;
  }

  /**
   * All headers compare equal here, so among headers the order rests only on the type check in the
   * base compareTo.
   */
  @Override
  protected int compareToInternal(_ConfigurationViewItem viewObject) {
    return 0;
  }
}
