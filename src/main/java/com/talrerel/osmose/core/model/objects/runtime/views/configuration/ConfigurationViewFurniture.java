package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class ConfigurationViewFurniture extends _ConfigurationViewItem {
	/**
	 * Furniture product to display.
	 */
	private final Furniture furniture;

	/**
	 * Build a product representation for the recap view from the given
	 * configuration.
	 * 
	 * @param parent
	 *            Parent configuration for that product.
	 */
	public ConfigurationViewFurniture(final Configuration parent) {
		super(ProjectRecapView.ProjectRecapDetailType.FURNITURE, parent);
		this.furniture = parent.furniture();
	}

	/**
	 * Current furniture product's name.
	 * 
	 * @return Product's name.
	 */
	public String name() {
		final Optional<FurnitureVariant> currentVariant = this.furniture
				.currentVariant();
		final Optional<String> currentVariantName;
		// A null or empty variant name is treated like no variant, so no empty "()" is appended.
		if (!currentVariant.isPresent()) {
			currentVariantName = Optional.absent();
		} else if (currentVariant.get().name() == null
				|| currentVariant.get().name().isEmpty()) {
			currentVariantName = Optional.absent();
		} else {
			currentVariantName = Optional.of(currentVariant.get().name());
		}

		final StringBuilder productName = new StringBuilder(
				this.furniture.name());
		// For example, furniture "Desk" with variant "Oak" gives "Desk (Oak)".
		if (currentVariantName.isPresent()) {
			productName.append(" ").append("(")
					.append(currentVariantName.get()).append(")");
		}
		return productName.toString();
	}

	/**
	 * Does this furniture object have a known price?
	 * 
	 * @return Furniture is for sale or not.
	 */
	public boolean hasPrice() {
		return priceAsNumber().compareTo(BigDecimal.ZERO) != 0;
	}

	/**
	 * Get the furniture's price.
	 * 
	 * @return Prices of the product.
	 */
	public String price() {
		return this.configuration.prices().furniture().priceAsString();
	}

	/**
	 * Get the furniture's price as a number.
	 * 
	 * @return Prices of the furniture as a number.
	 */
	public BigDecimal priceAsNumber() {
		return this.configuration.prices().furniture().price();
	}

	/**
	 * Should the configuration's total price be displayed?
	 * 
	 * @return Prices displayed and total price not zero.
	 */
	public boolean hasConfigurationPrice() {
		return displayPrice()
				&& !this.configuration.prices().total().equals(BigDecimal.ZERO);
	}

	/**
	 * Price of the {@link #configuration} if freestanding.
	 * 
	 * @param usedIn
	 *            Place of use.
	 * @return Total price of the object if freestanding.
	 */
	public String configurationPrice(final Usage usedIn) {
		switch (usedIn) {
		case EMAIL:
			// The email form is the label, the total, then the ecotax text when it is non-empty,
			// ending with a line break. Cart and any other usage get the bare total.
			final StringBuilder priceWithAccessories = new StringBuilder(
					Model.instance().text(
							Strings.CART_EMAIL_PRICE_WITH_ACCESSORIES));
			priceWithAccessories
					.append(" ")
					.append(this.configuration.prices()
							.totalAsString());
			final String ecotaxValue = this.configuration.prices()
					.totalEcotaxAsString();
			if (!ecotaxValue.isEmpty()) {
				priceWithAccessories.append(" ").append(ecotaxValue);
			}
			priceWithAccessories.append("<br/>");
			return priceWithAccessories.toString();
		case CART:
		default:
			return this.configuration.prices().totalAsString();
		}
	}

	/**
	 * Is there any reference available for that furniture?
	 * 
	 * @return Reference available for this furniture object.
	 */
	public boolean hasReference() {
		return !this.configuration.reference().isEmpty();
	}

	/**
	 * Reference of {@link #configuration} if freestanding.
	 * 
	 * @param usedIn
	 *            Place of use.
	 * @return Reference if freestanding.
	 */
	public String reference(final Usage usedIn) {
		switch (usedIn) {
		case EMAIL:
			// The email form is italic with the email bold style and a trailing break. The default
			// case uses the short reference label instead of the full one.
			return "<i>"
					+ Model.instance().formatText(
							FormatType.BOLD_EMAIL,
							Model.instance().text(Strings.RECAP_REFERENCE))
					+ " " + this.configuration.reference() + "</i><br/>";
		case CART:
			return new StringBuilder(Model.instance().formatText(
					FormatType.BOLD,
					Model.instance().text(Strings.RECAP_REFERENCE)))
					.append(" ").append(this.configuration.reference())
					.toString();
		default:
			return new StringBuilder(Model.instance().formatText(
					FormatType.BOLD,
					Model.instance().text(Strings.RECAP_SHORT_REFERENCE)))
					.append(" ").append(this.configuration.reference())
					.toString();
		}
	}

	/**
	 * Should we display a description for this furniture?
	 * 
	 * @return Any description for this furniture object.
	 */
	public boolean hasDescription() {
		return this.configuration.hasParametricInformation();
	}

	/**
	 * Get the description formatting for the current furniture, if around.
	 * 
	 * @param usedIn
	 *            Place of use.
	 * @return HTML text, empty string if none around.
	 */
	public String description(final Usage usedIn) {
		// This early return keeps parametricInformation from being read when the configuration has
		// none.
		if (!hasDescription()) {
			return "";
		}
		final ParametricInformation parameters = this.configuration
				.parametricInformation();
		final StringBuilder descriptionText = new StringBuilder(150);

		switch (usedIn) {
		case EMAIL:
			descriptionText
					.append("<br/>")
					.append(Model.instance()
							.formatText(
									FormatType.BOLD_EMAIL,
									Model.instance().text(
											Strings.CART_EMAIL_PARAMETRIC_TITLE)));
			break;
		case CART:
		default:
			descriptionText.append(Model.instance().formatText(
					FormatType.BOLD,
					Model.instance().text(
							Strings.CART_EMAIL_PARAMETRIC_TITLE)));
		}

		descriptionText.append(" ");
		final String elementSeparator = usedIn.equals(Usage.EMAIL) ? "<br/>"
				: ", ";
		// In email, the elements start on a new line after the title. In the cart, they follow the
		// title on the same line.
		if (usedIn.equals(Usage.EMAIL)) {
			descriptionText.append(elementSeparator);
		}

		final Optional<String> dimensionUnit = Optional.of(Model.instance()
				.text(Strings.CART_EMAIL_PARAMETRIC_UNITS));

		// Width and height are always listed. Depth is listed only when it is strictly positive.
		addDimension(descriptionText, parameters.width,
				Strings.CART_EMAIL_PARAMETRIC_WIDTH, usedIn, dimensionUnit,
				true);
		descriptionText.append(elementSeparator);
		addDimension(descriptionText, parameters.height,
				Strings.CART_EMAIL_PARAMETRIC_HEIGHT, usedIn, dimensionUnit,
				true);

		if (parameters.depth > 0) {
			descriptionText.append(elementSeparator);
			addDimension(descriptionText, parameters.depth,
					Strings.CART_EMAIL_PARAMETRIC_DEPTH, usedIn, dimensionUnit,
					true);
		}

		// No separator is added before the door count: addDimension with false starts it with its
		// own line break and a bold title, and gives it no unit.
		addDimension(descriptionText, parameters.doorPanelCount,
				Strings.CART_EMAIL_PARAMETRIC_DOOR_COUNT, usedIn,
				Optional.<String> absent(), false);

		// Only email ends with a trailing separator after the door count.
		if (usedIn.equals(Usage.EMAIL)) {
			descriptionText.append(elementSeparator);
		}

		return descriptionText.toString();
	}

	/**
	 * Should we display a short description for this furniture?
	 * 
	 * @return Any short description for this furniture object.
	 */
	public boolean hasShortDescription() {
		return this.furniture.shortDescription().isPresent();
	}

	/**
	 * Get the short description formatting for the current furniture, if
	 * around.
	 * 
	 * @param usedIn
	 *            Place of use.
	 * @return HTML text, empty string if none around.
	 */
	public String shortDescription(final Usage usedIn) {
		if (!hasShortDescription()) {
			return "";
		}
		final String description = this.furniture.shortDescription().get();

		final StringBuilder descriptionText = new StringBuilder(
				description.length());
		switch (usedIn) {
		case EMAIL:
			descriptionText.append(description).append("<br/>");
			break;
		case CART:
		default:
			descriptionText.append(description);
		}
		return descriptionText.toString();
	}

	/**
	 * Print a formatted dimension string.
	 * 
	 * @param dimension
	 *            Dimension to format.
	 * @return Formatted dimension.
	 */
	private static String formattedDimension(final float dimension) {
		// The value is rounded to two decimals, half-even, and trailing zeros are stripped. For
		// example, 12.5f gives "12.5", 100f gives "100" rather than "1E+2", and 0.333f gives
		// "0.33".
		return new BigDecimal(dimension).setScale(2, RoundingMode.HALF_EVEN)
				.stripTrailingZeros().toPlainString();
	}

	/**
	 * Add a dimension with a title to a string builder with default formatting
	 * linked to the application.
	 * 
	 * @param destination
	 *            String builder to add a dimension to.
	 * @param dimension
	 *            Dimension to add.
	 * @param title
	 *            Title of the dimension.
	 * @param usedIn
	 *            Usage.
	 * @param dimensionUnit
	 *            Unit suffix to append, if any.
	 * @param addLineBreak
	 *            Plain (bulleted in e-mails) entry if true; otherwise a new
	 *            line with a bold title.
	 */
	private static void addDimension(final StringBuilder destination,
			final float dimension, final Strings title, final Usage usedIn,
			final Optional<String> dimensionUnit, final boolean addLineBreak) {
		final boolean isEmail = usedIn.equals(Usage.EMAIL);

		// A bullet precedes only plain entries in email.
		if (isEmail && addLineBreak) {
			destination
					.append(Model.instance().text(Strings.BULLET_SYMBOL))
					.append("&nbsp;");
		}

		String texte = Model.instance().text(title) + " : ";
		// Plain entries get the title text as is. Other entries start with a line break in every
		// usage and put the title in the usage's bold style.
		if (addLineBreak) {
			destination.append(texte);
		} else {
			destination
					.append("<br/>")
					.append(Model.instance()
							.formatText(
									isEmail ? FormatType.BOLD_EMAIL
											: FormatType.BOLD, texte));
		}

		destination.append(formattedDimension(dimension));
		// The unit is appended directly after the number, with no space.
		if (dimensionUnit.isPresent()) {
			destination.append(dimensionUnit.get());
		}
	}

	/**
	 * Does this furniture item use several variants?
	 * 
	 * @return Does this furniture item use several variants?
	 */
	public boolean hasVariants() {
		return this.furniture.hasMultipleVariants();
	}

	/**
	 * Get available and currently selected furniture variant.
	 * 
	 * @return Pair with currently selected variant first and all available
	 *         variants second.
	 */
	public Pair<FurnitureVariant, List<FurnitureVariant>> availableVariants() {
		final List<FurnitureVariant> availableVariants = this.furniture
				.availableVariants();
		// When no variant is selected, the first available one is reported as selected.
		final FurnitureVariant selectedVariant = this.furniture
				.currentVariant().or(Optional.fromNullable(
						availableVariants.isEmpty() ? null
								: availableVariants.iterator().next())).orNull();
		return new Pair<FurnitureVariant, List<FurnitureVariant>>(
				selectedVariant, availableVariants);
	}

	/**
	 * Select a new variant for this product.
	 * 
	 * @param variant
	 *            Variant to select.
	 */
	public void selectVariant(final FurnitureVariant variant) {
		// This changes the selection on the furniture held by this view, which name and
		// availableVariants read afterwards.
		this.furniture.setCurrentVariant(Optional.of(variant));
	}

	/**
	 * Does this furniture have a datasheet?
	 * 
	 * @return Datasheet available or not.
	 */
	public boolean hasDatasheet() {
		return this.furniture.hasDatasheet();
	}

	/**
	 * Accessor to the current configuration made to display that as recap item.
	 * 
	 * @return Freestanding configuration for datasheet.
	 */
	public Configuration configurationForDatasheet() {
		return this.configuration;
	}

	/**
	 * Can this furniture be displayed?
	 * 
	 * @return Is this furniture displayable?
	 */
	public boolean isDisplayable() {
		return this.furniture.isDisplayable();
	}

	/**
	 * Does this furniture have a photo?
	 * 
	 * @return Does this furniture have a photo?
	 */
	public boolean hasPhoto() {
		return this.furniture.mainPhoto().isPresent();
	}

	/**
	 * Get furniture main photo if any.
	 * 
	 * @return Furniture main photo if any, absent otherwise.
	 */
	public Optional<String> photo() {
		return this.furniture.mainPhoto();
	}

	@Override
	protected boolean equalsInternal(_ConfigurationViewItem o) {
		final ConfigurationViewFurniture other = (ConfigurationViewFurniture) o;
		// Two furniture items are equal only through their furniture, matching hashCode below.
		return ObjectUtils.equal(this.furniture, other.furniture);
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hash(super.hashCode(), this.furniture);
	}

	@Override
	protected int compareToInternal(_ConfigurationViewItem o) {
		final ConfigurationViewFurniture other = (ConfigurationViewFurniture) o;
		// Ordering between furniture items follows Furniture's own natural order.
		return this.furniture.compareTo(other.furniture);
	}
}
