package com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.furniture.SearchField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Field;
import com.talrerel.osmose.core.model.objects.server.ProductSheetField;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.math.BigDecimal;

/**
 * A field representation for furniture search.
 */
public final class FurnitureField extends Field<SearchField> {
	/**
	 * The underlying product sheet field.
	 */
	public final ProductSheetField productSheetField;

	/**
	 * Create a field from its properties.
	 * 
	 * @param productSheetField
	 *            Associated product sheet field.
	 * @param numericMinValue
	 *            Minimum expected value if numeric.
	 * @param numericMaxValue
	 *            Maximum expected value if numeric.
	 * @return Instance.
	 */
	public static FurnitureField from(final ProductSheetField productSheetField,
			final BigDecimal numericMinValue, final BigDecimal numericMaxValue) {
		// Both bounds are wrapped as given; pass them only when the product sheet field is
		// numeric.
		return new FurnitureField(productSheetField, Optional.of(numericMinValue),
				Optional.of(numericMaxValue));
	}

	/**
	 * Create a field from a product sheet one.
	 * 
	 * @param productSheetField
	 *            Associated product sheet field.
	 * @return Instance.
	 */
	public static FurnitureField from(final ProductSheetField productSheetField) {
		// Non-numeric fields carry no bounds, so both limits stay absent.
		return new FurnitureField(productSheetField, Optional.<BigDecimal> absent(),
				Optional.<BigDecimal> absent());
	}

	/**
	 * Constructor from each needed component.
	 * 
	 * @param productSheetField
	 *            Associated product sheet field.
	 * @param numericMinValue
	 *            Minimum expected value if numeric.
	 * @param numericMaxValue
	 *            Maximum expected value if numeric.
	 */
	private FurnitureField(final ProductSheetField productSheetField,
			Optional<BigDecimal> numericMinValue, Optional<BigDecimal> numericMaxValue) {
		// Type, search type and predefined field all come from the product sheet field, so a null
		// one throws NullPointerException here before anything is stored.
		super(productSheetField.type(), productSheetField.searchType(),
				productSheetField.predefinedSearchField(), numericMinValue, numericMaxValue);
		this.productSheetField = productSheetField;
	}

	@Override
	public final int hashCode() {
		// Folds in the same extra member that equals compares, so equal fields hash alike.
		return ObjectUtils.hash(super.hashCode(), this.productSheetField);
	}

	@Override
	public final boolean equals(final Object o) {
		if (super.equals(o)) {
			// This cast assumes super.equals only returns true for another FurnitureField.
			final FurnitureField other = (FurnitureField) o;
			return this.productSheetField.equals(other.productSheetField);
		}
		return false;
	}

	@Override
	public final int compareTo(final Field<SearchField> o) {
		// Ordering is by product sheet field first. The cast throws ClassCastException if given
		// another Field subtype.
		final int fromProductSheet = ObjectUtils.compare(this.productSheetField,
				((FurnitureField) o).productSheetField);

		if (fromProductSheet == 0) {
			// Predefined data only breaks ties between fields from the same product sheet field.
			return comparePredefinedData(o);
		} else {
			return fromProductSheet;
		}
	}
}
