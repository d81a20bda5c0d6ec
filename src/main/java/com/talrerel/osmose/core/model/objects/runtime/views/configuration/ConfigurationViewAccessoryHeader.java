/*
 * Builds the recap entry that heads a group of accessories in a configuration. The entry is either
 * a plain accessory header or one tied to the configuration's assembly theme. The theme is read
 * from the parent configuration once, in the constructor, while prices are looked up on the
 * configuration each time totalPrice runs. totalPrice and title both choose between theme and
 * plain accessory output.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.math.BigDecimal;
import java.util.List;

public class ConfigurationViewAccessoryHeader extends _ConfigurationViewItem {
	/**
	 * Theme to use for the header, if any. Absent means this is a regular
	 * accessory header.
	 */
	private final Optional<AssemblyTheme> theme;

	/**
	 * Accessories being displayed under this.
	 */
	private final List<Accessory> accessories;

	/**
	 * Constructor for a direct header of accessories.
	 * 
	 * @param parent
	 *            Configuration referenced by this header.
	 * @param targetedAccessories
	 *            Accessories section that will be displayed by this.
	 */
	public ConfigurationViewAccessoryHeader(final Configuration parent,
			final List<Accessory> targetedAccessories) {
		super(ProjectRecapView.ProjectRecapDetailType.ACCESSORY_HEADER, parent);
		// The theme is taken from the configuration here and kept; totalPrice and title use this
		// stored value rather than reading it again.
		this.theme = parent.assemblyThemeInstance().theme();
		// The list is kept as given, and equality and hashing depend on its contents.
		this.accessories = targetedAccessories;
	}

	/**
	 * Determine the price of the targeted section.
	 * 
	 * @return Prices for this section.
	 */
	public String totalPrice() {
		BigDecimal totalPrice;

		// Both conditions must hold. Otherwise the accessory prices are summed: for example 10 and
		// 5.50 give 15.50, and an empty list gives zero.
		if (this.theme.isPresent() && this.configuration.assemblyThemeInstance().hasThemeWithPrice()) {
			totalPrice = this.configuration.prices().themes().price(this.theme.get());
		} else {
			totalPrice = BigDecimal.ZERO;
			for (final Accessory accessory : this.accessories) {
				totalPrice = totalPrice.add((this.configuration.prices().parts().price(accessory)));
			}
		}

		// catalog() comes from the parent item and selects how the amount and money symbol are
		// formatted.
		return Model.instance().priceAsStringWithMoneySymbol(catalog(), totalPrice);
	}

	public String title(final Usage usage) {
		final StringBuilder title = new StringBuilder(30);
		// EMAIL wraps the text in h3 tags and appends the theme name after " : ". CART shows the
		// theme name alone. Any other usage gets only the generic label.
		switch (usage) {
		case EMAIL:
			title.append("<h3>");

			if (isUsingTheme()) {
				// A null or empty theme name falls back to the generic theme header.
				if (this.theme.get().name() != null && !this.theme.get().name().isEmpty()) {
					title.append(Model.instance().text(Strings.RECAP_ASSEMBLY_THEME_HEADER))
							.append(" : ").append(this.theme.get().name());
				} else {
					title.append(Model.instance().text(Strings.RECAP_ASSEMBLY_THEME_HEADER));
				}
			} else {
				title.append(Model.instance().text(Strings.RECAP_ACCESSORY_HEADER));
			}

			return title.append("</h3>").toString();
		case CART:
			if (isUsingTheme()) {
				if (this.theme.get().name() != null && !this.theme.get().name().isEmpty()) {
					title.append(this.theme.get().name());
				} else {
					title.append(Model.instance().text(Strings.RECAP_ASSEMBLY_THEME_HEADER));
				}
			} else {
				title.append(Model.instance().text(Strings.RECAP_ACCESSORY_HEADER));
			}
			return title.toString();
		default:
			return isUsingTheme() ? Model.instance().text(Strings.RECAP_ASSEMBLY_THEME_HEADER)
					: Model.instance().text(Strings.RECAP_ACCESSORY_HEADER);
		}
	}

	/**
	 * Is this section ruled by a theme price?
	 * 
	 * @return Using theme price or not.
	 */
	private boolean isUsingTheme() {
		// A present theme is not enough; it must also report useThemePrice, or the plain accessory
		// header is used.
		return this.theme.isPresent() && this.theme.get().useThemePrice();
	}

	@Override
	protected boolean equalsInternal(_ConfigurationViewItem o) {
		// The cast throws ClassCastException if o is not a ConfigurationViewAccessoryHeader.
		final ConfigurationViewAccessoryHeader other = (ConfigurationViewAccessoryHeader) o;
		if (!ObjectUtils.equal(this.accessories, other.accessories)) {
			return false;
		}

		return ObjectUtils.equal(this.theme, other.theme);
	}

	@Override
	public int hashCode() {
		// Hashes the parent hash, the accessories and the theme, matching the fields compared in
		// equalsInternal.
		int result = ObjectUtils.hash(super.hashCode(), this.accessories);
		return ObjectUtils.hash(result, this.theme);
	}

	@Override
	protected int compareToInternal(_ConfigurationViewItem o) {
		// Any two accessory headers tie here, so their order depends only on the parent's
		// comparison.
		return 0;
	}
}
