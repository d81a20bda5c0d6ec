/*
 * Builds the recap, cart and email text for one shade or accessory in a configuration, with each
 * accessor choosing its markup from a Usage value. Each entry keeps a quantity that starts at 1
 * and a set of parent labels. When an equivalent entry turns up, canBeMergedWith decides whether
 * the two may be combined, and addCount then raises the quantity and records the other entry's
 * parent label. Whether the price shows combines the base flag from _ConfigurationViewItem with
 * whether the matching theme instance has a price of its own. All wording and formatting go
 * through Model.instance().
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class ConfigurationViewPart extends _ConfigurationViewItem {
  private final FurniturePart part;
  /**
   * Holds the labels of the targets this part sits on, one per merged entry. Being a HashSet,
   * identical labels collapse and the join order in description() is not the insertion order.
   */
  private final Set<String> parents = new HashSet<>();
  /**
   * Holds the opaque and rotated flags chosen by the user; it is absent when the shorter
   * constructor is used. It takes part in equality, hashing, ordering and merging.
   */
  private final Optional<InstanceState> userChoosenState;
  /**
   * Counts the merged entries: it starts at 1, addCount raises it, and the quantity text is meant
   * for values above 1 (see hasQuantity).
   */
  private int quantity = 1;

  public ConfigurationViewPart(
      FurniturePart part,
      Configuration configuration,
      Optional<InstanceState> userState,
      Optional<? extends FurniturePart> parent
  ) {
    // Shade parts become SHADE items and every other part type becomes ACCESSORY. This choice
    // decides which theme instance displayPrice consults and which rule canBeMergedWith applies.
    super(part.partType().equals(ModelType.shade) ? ProjectRecapView.ProjectRecapDetailType.SHADE : ProjectRecapView.ProjectRecapDetailType.ACCESSORY, configuration);
    this.part = part;
    this.userChoosenState = userState;
    // Records the first parent label now, so an entry that is never merged still lists where it
    // sits.
    addParent(this, parent);
  }

  public ConfigurationViewPart(
      FurniturePart part,
      Configuration configuration,
      Optional<? extends FurniturePart> parent
  ) {
    this(part, configuration, Optional.<InstanceState>absent(), parent);
  }

  /**
   * Shows the price only when the base flag allows it and the theme instance for this kind reports
   * hasThemeWithPrice: the theme instance for SHADE, the assembly theme instance for ACCESSORY.
   * Any other type never shows a price.
   */
  @Override
  public boolean displayPrice() {
    boolean hasGrandTheme = false;
    switch (this.getType()) {
      case SHADE:
        hasGrandTheme = !this.configuration.themeInstance().hasThemeWithPrice();
        break;
      case ACCESSORY:
        hasGrandTheme = !this.configuration.assemblyThemeInstance().hasThemeWithPrice();
        break;
      default:
        hasGrandTheme = true;
        break;
    }

    return super.displayPrice() && !hasGrandTheme;
  }

  /**
   * Builds one label from the given parent's name and the part's parent target. For example, a
   * parent named "Cabinet" with a target named "Door" gives "Cabinet (Door)", and a target alone
   * gives "Door". Parentheses appear only when both names exist, and nothing is added when both
   * are missing or empty.
   */
  private void addParent(ConfigurationViewPart part, Optional<? extends FurniturePart> thisParent) {
    StringBuilder parentBuilder = new StringBuilder(20);
    Optional<? extends BaseTarget> parent;

    if (thisParent.isPresent()) {
      String thisName = thisParent.get().name();
      if (thisName != null && !thisName.isEmpty()) {
        parentBuilder.append(thisName);
      }
    }

    // Reads the target from the argument's part, not necessarily this one; when called from
    // addCount, that is the entry being absorbed.
    parent = part.part.parentTarget();
    if (parent.isPresent() && !parent.get().name().isEmpty()) {
      boolean quoted = parentBuilder.length() > 0;
      if (quoted) {
        parentBuilder.append(" (");
      }
      parentBuilder.append(parent.get().name());
      if (quoted) {
        parentBuilder.append(')');
      }
    }

    if (parentBuilder.length() > 0) {
      parents.add(parentBuilder.toString());
    }
  }

  public String name(Usage usage) {
    switch (usage) {
      case EMAIL:
        // EMAIL appends a non-breaking space entity after the name for the HTML layout.
        return new StringBuilder(part.name()).append("&nbsp;").toString();
      case RECAP:
      case CART:
      default:
        return part.name();
    }
  }

  public String family() {
    // Returns an empty string when the family is absent.
    return part.family().or("");
  }

  public boolean hasQuantity() {
    return quantity > 1;
  }

  /**
   * For example, with a multiplier text M and a quantity of 3, RECAP gives "M3", CART gives a bold
   * " (M3)" and EMAIL gives an email-bold "M3".
   */
  public String quantity(Usage usage) {
    StringBuilder quantityBuilder = new StringBuilder(20);
    switch (usage) {
      case EMAIL:
        return new StringBuilder(20)
        .append(Model.instance().formatText(
            FormatType.BOLD_EMAIL,
            quantityBuilder.append(Model.instance().text(Strings.RECAP_MULTIPLIER)).append(quantity).toString()
            )).toString();
      case CART:
        return Model.instance().formatText(
            FormatType.BOLD,
            quantityBuilder.append(" (").append(Model.instance().text(Strings.RECAP_MULTIPLIER)).append(quantity).append(")").toString()
            );
      case RECAP:
      default:
        return quantityBuilder.append(Model.instance().text(Strings.RECAP_MULTIPLIER)).append(quantity).toString();
    }
  }

  /**
   * Absorbs an equivalent entry: the quantity rises by one per call, and the absorbed entry's
   * parent label joins the set unless an identical label is already there.
   */
  public void addCount(ConfigurationViewPart part, Optional<? extends FurniturePart> thisParent) {
    quantity++;

    addParent(part, thisParent);
  }

  public boolean hasReference() {
    // A null or empty reference counts as no reference.
    return part.reference() != null && !part.reference().isEmpty();
  }

  public String reference(Usage usage) {
    String reference = null;
    switch (usage) {
      case EMAIL:
        // EMAIL puts the reference on a new HTML line in italic, after a bold full reference
        // label. Other usages put the short label in bold, followed by the reference.
        reference = "<br/>" + Model.instance().formatText(
            FormatType.ITALIC_EMAIL,
            "&nbsp;"
            +
            Model.instance().formatText(
                FormatType.BOLD_EMAIL,
                Model.instance().text(Strings.RECAP_REFERENCE)
                )
            + " " + part.reference()
            );
        break;
      case CART:
      case RECAP:
      default:
        reference = new StringBuilder(
            Model.instance().formatText(FormatType.BOLD, Model.instance().text(Strings.RECAP_SHORT_REFERENCE))
            ).append(" ").append(part.reference()).toString();
        break;
    }
    return reference;
  }

  public boolean hasUnitDetails() {
    // The && short-circuit means the Shade cast is reached only for shade parts.
    return part.partType().equals(ModelType.shade) && ((Shade) part).hasUnitDetails(true);
  }

  public String unitDetails(Usage usage) {
    // Takes the unit text from the part pricing, passing whether prices are shown. The Shade cast
    // requires a shade part, so callers gate this method with hasUnitDetails.
    String reference = part.configuration().prices().parts().numberOfUnitsDetails((Shade) part, displayPrice()).orNull();
    switch (usage) {
      case EMAIL:
        // Only EMAIL wraps the text, as italic on a new line; other usages return it unchanged.
        reference = "<br/>" + Model.instance().formatText(FormatType.ITALIC_EMAIL, "&nbsp;" + reference);
        break;
      case CART:
      case RECAP:
      default:
        break;
    }
    return reference;
  }

  public boolean displayPartPrice() {
    // The part must also carry a price of its own, on top of the display rules.
    return displayPrice() && part.hasPrice();
  }

  public String price(Usage usage) {
    BigDecimal price = part.configuration().prices().parts().price(part);
    String priceAsString = null;
    switch (usage) {
      case EMAIL:
        StringBuilder priceBuilder = new StringBuilder(Model.instance().formatText(
            FormatType.ITALIC_EMAIL,
            Model.instance().priceAsStringWithMoneySymbol(catalog(), price)
            ));
        // For email, appends the ecotax text after the price when that text is not empty.
        String ecotax = part.configuration().prices().parts().ecotaxAsString(part);
        if (!ecotax.isEmpty()) {
          priceBuilder.append(" ").append(ecotax);
        }
        priceAsString = priceBuilder.toString();
        break;
      case CART:
        priceAsString = Model.instance().formatText(FormatType.ITALIC, Model.instance().priceAsStringWithMoneySymbol(catalog(), price));
        break;
      case RECAP:
      default:
        priceAsString = Model.instance().priceAsStringWithMoneySymbol(catalog(), price);
        break;
    }
    return priceAsString;
  }

  public boolean hasDescription() {
    // Mirrors the three sources that description() draws from: the user's state flags, the parent
    // labels and the part's own description.
    if (userChoosenState.isPresent()) {
      if (userChoosenState.get().isOpaque()) {
        return true;
      }
      if (userChoosenState.get().isRotated()) {
        return true;
      }
    }
    // The ternary binds loosest, so this is true when parent labels are shown (the controller does
    // not hide them and the set is non-empty) or when the part has a non-empty description.
    return !Model.controller().forceHidePartsTargets() && !parents.isEmpty() ? true : part.description() != null && !part.description().isEmpty();
  }

  /**
   * Builds up to three segments in order: the state flags joined by ", ", then the "on" label with
   * the parent list, then the part description. Each later segment is set on a new line: "<br/>"
   * for EMAIL, the NEWLINE text otherwise.
   */
  public String description(Usage usage) {
    StringBuilder descriptionBuilder = new StringBuilder(50);

    if (userChoosenState.isPresent()) {
      if (userChoosenState.get().isOpaque()) {
        descriptionBuilder.append(Model.instance().text(Strings.RECAP_OPAQUE));
      }
      if (userChoosenState.get().isRotated()) {
        if (descriptionBuilder.length() > 0) {
          descriptionBuilder.append(", ");
        }
        descriptionBuilder.append(Model.instance().text(Strings.RECAP_ROTATED));
      }
    }

    if (!Model.controller().forceHidePartsTargets() && !parents.isEmpty()) {
      if (descriptionBuilder.length() > 0) {
        switch (usage) {
          case EMAIL:
            descriptionBuilder.append("<br/>");
            break;
          case CART:
          case RECAP:
          default:
            descriptionBuilder.append(Model.instance().text(Strings.NEWLINE));

        }
      }
      String strParents;
      switch (usage) {
        case EMAIL:
          // Email lists each parent on its own indented line, led by a dash.
          strParents = "<br/>&nbsp;&nbsp;- " + Joiner.on("<br/>&nbsp;&nbsp;- ").join(parents);
          break;
        case CART:
        case RECAP:
        default:
          CharSequence parentsExpanded = Joiner.on(", ").join(parents);
          String ellipsize = Model.instance().text(Strings.ELLIPSIZE_SYMBOL);
          // A joined list over 80 characters is cut to its first 80 and the ellipsis symbol is
          // appended; for example, 95 characters become 80 plus the symbol.
          if (parentsExpanded.length() > 80) {
            StringBuilder parentsTroncued = new StringBuilder(parentsExpanded);
            // Pointing parentsExpanded at the builder makes the later toString return the
            // shortened text.
            parentsExpanded = parentsTroncued;
            parentsTroncued.delete(80, parentsTroncued.length());
            parentsTroncued.append(ellipsize);
          }
          strParents = parentsExpanded.toString();
          break;
      }
      descriptionBuilder
        .append(Model.instance().text(Strings.RECAP_ON))
        .append(" ")
        .append(strParents);
    }

    if (part.description() != null && !part.description().isEmpty()) {
      if (descriptionBuilder.length() > 0) {
        switch (usage) {
          case EMAIL:
            descriptionBuilder.append("<br/>");
            break;
          case CART:
          case RECAP:
          default:
            descriptionBuilder.append(Model.instance().text(Strings.NEWLINE));
        }
      }
      descriptionBuilder.append(part.description());
    }

    String description = descriptionBuilder.toString();
    switch (usage) {
      case EMAIL:
        // EMAIL wraps the whole description in italic on a new line with a leading non-breaking
        // space, even when the builder is empty.
        description = "<br/>" + Model.instance().formatText(FormatType.ITALIC_EMAIL, new StringBuilder("&nbsp;").append(descriptionBuilder).toString());
        break;
      case CART:
      case RECAP:
      default:
        break;
    }

    return description;
  }

  public boolean hasPhoto() {
    return this.part.photo().isPresent();
  }

  public Optional<Photo> photo() {
    return this.part.photo();
  }

  /**
   * The base equals has already matched the type; here the part, the user state and the quantity
   * must also match.
   */
  @Override
  protected boolean equalsInternal(_ConfigurationViewItem viewObject) {
    ConfigurationViewPart itemPart = (ConfigurationViewPart) viewObject;
    return ObjectUtils.equal(part, itemPart.part) &&
      ObjectUtils.equal(userChoosenState, itemPart.userChoosenState) &&
      ObjectUtils.equal(quantity, itemPart.quantity);
  }

  @Override
  public int hashCode() {
    int hash = 0;
    hash = ObjectUtils.hash(hash, part);
    hash = ObjectUtils.hash(hash, userChoosenState);
    hash = ObjectUtils.hash(hash, quantity);
    return hash;
  }

  /**
   * Orders by part, then by user state; quantity plays no part in the order.
   */
  @Override
  protected int compareToInternal(_ConfigurationViewItem viewObject) {
    int compare = 0;
    ConfigurationViewPart itemPart = (ConfigurationViewPart) viewObject;
    compare = part.compareTo(itemPart.part);
    if (compare == 0) {
      compare = ObjectUtils.compareOptionals(userChoosenState, itemPart.userChoosenState);
    }
    return compare;
  }

  /**
   * A merge needs the same type, the same part id, equal computed prices and the same user state.
   * Accessories then merge; shades must also have equal surfaceToFill values, and any other type
   * never merges.
   */
  public boolean canBeMergedWith(ConfigurationViewPart itemPart) {
    if (itemPart.getType() != getType()) {
      return false;
    }

    if (!ObjectUtils.equal(part.id(), itemPart.part.id())) {
      return false;
    }

    BigDecimal thisPrice = configuration.prices().parts().price(part);
    BigDecimal itemPrice = itemPart.configuration.prices().parts().price(itemPart.part);
    if (!ObjectUtils.equal(thisPrice, itemPrice)) {
      return false;
    }

    if (!ObjectUtils.equal(userChoosenState, itemPart.userChoosenState)) {
      return false;
    }

    if (getType() == ProjectRecapView.ProjectRecapDetailType.ACCESSORY) {
      return true;
    }

    if (getType() == ProjectRecapView.ProjectRecapDetailType.SHADE) {
      return ObjectUtils.equal(((Shade) part).surfaceToFill(), ((Shade) itemPart.part).surfaceToFill());
    }

    return false;
  }
}
