/*
 * A shade part that can be priced by coverage. numberOfUnitsForSurface divides the wanted surface
 * to fill by the per-unit surface and caches the result until setSurfaceToFill clears it. The
 * shade also keeps a list of price configurations, supplies its raw price as the value for the
 * IGNORE_PRICE and PERCENT_FURNITURE_PRICE rules, and hides itself from users when an IGNORE_PRICE
 * rule is activated. copy rebuilds a Shade from fresh temp data, then carries over the runtime
 * state. Tag loading is not supported.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.prices.ConfigurableType;
import com.talrerel.osmose.core.model.enums.prices.Variable;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Shade extends BasePart implements PriceConfigurable, Taggable<ServerTag>
{
	private final Optional<BigDecimal> surface;
	private final Optional<String> unit;
	/**
	 * Runtime state that is not read from the temp data; it takes part in hashCode and
	 * compareRuntimeInfo.
	 */
	private Optional<BigDecimal> surfaceToFill = Optional.absent();
	/** The number of units to use if the real surface has been set. If needed, this value is lazily instantiated */
	private Optional<BigDecimal> unitsToUse = Optional.absent();
	/**
	 * Starts empty and is filled by callers through the list returned by priceConfigurations.
	 */
	private final List<PriceConfiguration> priceConfigurations = Lists.newArrayList();

	public Shade (final ShadeTempData data) {
		super(data);

		this.surface = data.surface;
		this.unit = data.unit;
	}

	public final Shade copy() {
		final ShadeTempData tempData = new ShadeTempData();
		// fillTempData copies the base-part fields. The Optional surface and unit are then
		// assigned directly, so the copy shares those same Optional objects.
		fillTempData(tempData);
		tempData.surface = surface;
		tempData.unit = unit;
		final Shade copy = new Shade(tempData);
		copyExtraInfoIn(copy);
		// Goes through the setter, so the copy starts with no cached unit count and computes its
		// own.
		copy.setSurfaceToFill(surfaceToFill);
		// Copies the entries into a new list, so both shades share the same configuration objects
		// but not the list.
		copy.priceConfigurations.addAll(priceConfigurations);
		return copy;
	}

	public Optional<BigDecimal> surfaceToFill() {
		return surfaceToFill;
	}

	public void setSurfaceToFill(Optional<BigDecimal> surfaceToFill) {
		this.surfaceToFill = surfaceToFill;
		// Clearing the cache is required; otherwise a later numberOfUnitsForSurface call would
		// return the count for the old surface.
		this.unitsToUse = Optional.absent();
	}

	/**
	 * @param isStrict If strict mode is activated, {@code unit} must also be present.
	 * @return {@code true} if surface details are complete and can be used for computation of price.
	 */
	public boolean hasUnitDetails(final boolean isStrict) {
		// Non-strict mode needs only both surfaces, which is all numberOfUnitsForSurface uses;
		// strict mode also needs the unit.
		final boolean hasSurfaceDetails = surfaceToFill.isPresent() && this.surface().isPresent();
		return isStrict ? hasSurfaceDetails && this.unit.isPresent() : hasSurfaceDetails;
	}

	/**
	 * @return The number of units to use to cover the desired surface {@link #surfaceToFill()}.
	 */
	public Optional<BigDecimal> numberOfUnitsForSurface() {
		if (!this.unitsToUse.isPresent() && this.hasUnitDetails(false)) {
			// Uses scale 0 and rounds up. For example, a surface to fill of 10.5 over a surface of
			// 4 gives 2.625, so 3 units. A zero surface makes BigDecimal.divide throw
			// ArithmeticException.
			this.unitsToUse = Optional.of(surfaceToFill.get().divide(this.surface.get(), 0, RoundingMode.CEILING));
		}
		return this.unitsToUse;
	}

	public Optional<BigDecimal> surface () {
		return this.surface;
	}

	public Optional<String> unit () {
		return this.unit;
	}

	@Override
	public ModelType partType () {
		return ModelType.shade;
	}
	
	@Override
	public Pair<FileableType, Long> getFileableInfo() {
		return new Pair<>(FileableType.FILEABLE_TYPE_SHADE, this.id());
	}

	private PriceConfigurableInfo priceConfigurableInfo;
	@Override
	public PriceConfigurableInfo priceConfigurableInfo() {
		// Built once on first call, using the parent id from the relationship at that moment;
		// later relationship changes do not update it.
		if (this.priceConfigurableInfo == null) {
			this.priceConfigurableInfo = new PriceConfigurableInfo(ConfigurableType.SHADE, this.id(), 
					this.relationship().location().parentId);
		}
		return this.priceConfigurableInfo;
	}

	@Override
	public boolean hasPriceConfigurations() {
		return !this.priceConfigurations.isEmpty();
	}

	@Override
	public List<PriceConfiguration> priceConfigurations() {
		return this.priceConfigurations;
	}

	@Override
	public int locationHashcode() {
		return this.relationship().hashCode();
	}

	@Override
	public BigDecimal mainValueFor(final Variable variable) {
		// Both supported variables return the raw price, or null when it is absent; any other
		// variable throws IllegalArgumentException.
		switch (variable) {
		case IGNORE_PRICE:
		case PERCENT_FURNITURE_PRICE:
			return this.rawPrice(true).orNull();
		default:
			throw new IllegalArgumentException("Price configuration variable not supported");
		}
	}

	@Override
	public final boolean isUserVisible() {
		// Returns false as soon as one IGNORE_PRICE configuration has an activated rule; a shade
		// with no configurations, or none activated, is visible.
		if (this.hasPriceConfigurations()) {
			for (final PriceConfiguration configuration: this.priceConfigurations) {
				if (configuration.variable() == Variable.IGNORE_PRICE &&
						this.configuration().prices().configurables().isRuleActivated(this, configuration)) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	@Override
	protected Modifiable.ModifiableType modifiableType () {
		return Modifiable.ModifiableType.SHADES;
	}

	@Override
	public int hashCode () {
		// Adds the surface to fill on top of the base part hash, so two shades that differ only in
		// it hash differently.
		return ObjectUtils.hash(super.hashCode(),
				this.surfaceToFill);
	}

	@Override
	protected int compareRuntimeInfo (final BasePart other) {
		// Casts other to Shade, so it must only be called with another Shade; any other part would
		// throw ClassCastException.
		return ObjectUtils.compareOptionals(this.surfaceToFill,
				((Shade)other).surfaceToFill);
	}

	@Override
	protected SortingOrder sortingOrder (final ItemSorting sorting) {
		return sorting.shades;
	}

	@Override
	public long taggableId() {
		return this.id();
	}

	@Override
	public Collection<ServerTag> tags() {
		// Shades do not support tag loading: any call throws, so callers must not ask a Shade for
		// its tags.
		throw new UnsupportedOperationException("Shade does not needs tags to be loaded for now");
	}

	@Override
	public TaggableType taggableType() {
		return TaggableType.SHADES;
	}

	/**
	 * The constructor copies surface and unit without null checks, so both must be set, for
	 * example by initAsEmpty, before building a Shade.
	 */
	public static class ShadeTempData extends BasePart.PartTempData {

		public Optional<BigDecimal> surface;
		public Optional<String> unit;
		
		@Override
		public final void initAsEmpty() {
			super.initAsEmpty();
			this.surface = Optional.absent();
			this.unit = Optional.absent();
		}
	}

	@Override
	public Collection<Zone> zones() {
		// A shade reports no zones, always an empty list.
		return Collections.emptyList();
	}

}
