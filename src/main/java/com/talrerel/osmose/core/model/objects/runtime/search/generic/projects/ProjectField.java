package com.talrerel.osmose.core.model.objects.runtime.search.generic.projects;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.enums.project.SearchField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Field;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.math.BigDecimal;

/**
 * A field representation for project search.
 */
public final class ProjectField extends Field<SearchField> {
	/**
	 * Field position, used first when ordering fields.
	 */
	private final long position;

	/**
	 * Create a field from its properties.
	 * 
	 * @param type
	 *            Type of data in this field.
	 * @param searchType
	 *            Type of search in this field.
	 * @param position
	 *            Position of this field.
	 * @param predefinedSearchField
	 *            Important field: directly mapped to a field important to
	 *            project.
	 * @return Instance.
	 */
	public static ProjectField from(final FieldType type, final FieldSearchType searchType,
			final long position, final Optional<SearchField> predefinedSearchField) {
		// Project fields built here never carry numeric bounds, so the minimum check in isValid
		// never rejects them.
		return new ProjectField(type, searchType, position, predefinedSearchField,
				Optional.<BigDecimal> absent(), Optional.<BigDecimal> absent());
	}

	/**
	 * Constructor from each component.
	 * 
	 * @param type
	 *            Type of data in this field.
	 * @param searchType
	 *            Type of search in this field.
	 * @param fieldPosition
	 *            Position of this field.
	 * @param predefinedSearchField
	 *            Important field: directly mapped to a field important to
	 *            project.
	 * @param numericMinValue
	 *            Minimum expected value if any.
	 * @param numericMaxValue
	 *            Maximum expected value if any.
	 */
	private ProjectField(final FieldType type, final FieldSearchType searchType,
			final long fieldPosition, final Optional<SearchField> predefinedSearchField,
			final Optional<BigDecimal> numericMinValue,
			final Optional<BigDecimal> numericMaxValue) {
		super(type, searchType, predefinedSearchField, numericMinValue, numericMaxValue);
		// Position is the primary sort key and also part of equality: identical fields at
		// different positions are neither equal nor tied.
		this.position = fieldPosition;
	}

	/**
	 * Is the given value valid?
	 * 
	 * @param value
	 *            Value to analyze.
	 * @return Value within the expected bounds or not.
	 */
	public final boolean isValid(final BigDecimal value) {
		// The minimum is inclusive: a value equal to it passes, and only a minimum strictly
		// greater than the value rejects it. For example, minimum 5 rejects 4.99 and accepts 5.
		if (this.numericMinValue.isPresent() && this.numericMinValue.get().compareTo(value) == 1) {
			return false;
		} else if (this.numericMaxValue.isPresent() && this.numericMaxValue.get().compareTo(value) == -1) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		// Hashes the position alongside the inherited data, matching what equals compares.
		return ObjectUtils.hash(super.hashCode(),position);
	}

	@Override
	public final boolean equals(final Object o) {
		if (super.equals(o)) {
			// This cast assumes super.equals only returns true for another ProjectField.
			final ProjectField other = (ProjectField) o;
			return ObjectUtils.equal(this.position, other.position);
		}
		return false;
	}

	@Override
	public final int compareTo(final Field<SearchField> o) {
		// Ordering is by position first. The cast throws ClassCastException if given another Field
		// subtype.
		final int fromPosition = ObjectUtils.compare(this.position,
				((ProjectField) o).position);

		if (fromPosition == 0) {
			// Predefined data only breaks ties between fields at the same position.
			return comparePredefinedData(o);
		}
		
		return fromPosition;
	}
}
