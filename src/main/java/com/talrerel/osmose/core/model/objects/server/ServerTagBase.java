/*
 * Base for tags and tag groups of a catalog, giving each a type, a catalog link and one shared
 * ordering. compareTo first asks the subclass hook simpleCompareTo; only when that reports a
 * difference does it consult the catalog's tag sorting through ItemSorting, falling back to the
 * hook result if the sorting sees no difference. equals and hashCode are final and delegate to the
 * subclass hooks, so equality means the same runtime class and a zero simpleCompareTo.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;

import java.math.BigDecimal;

public abstract class ServerTagBase implements ItemSorting.Sortable, Comparable<ServerTagBase>
{
    public enum ServerTagType
    {
	CATEGORIZED, SIMPLE
    }

    private final Catalog catalog;
    private final ServerTagType type;
    private SortingOrder cachedSorting;

    public ServerTagBase (final Catalog catalog, final ServerTagType type) {
	this.catalog = catalog;
	this.type    = type;
    }

    public final Catalog catalog () {
	return this.catalog;
    }

    public final ServerTagType type () {
	return this.type;
    }

    /**
     * Reads the catalog's tag order on first use and caches it once it is non-null; while it stays
     * null, NAME_ASC is used and the lookup is retried on each call. The catalog must be non-null
     * by then.
     */
    private SortingOrder sortingOrder () {
	if (this.cachedSorting == null) {
	    this.cachedSorting = this.catalog.sorting().tags;
	}
	return (this.cachedSorting != null) ? this.cachedSorting : SortingOrder.NAME_ASC;
    }

    @Override
    public final boolean equals (final Object other) {
	return other != null && other.getClass() == this.getClass() && this.simpleCompareTo((ServerTagBase)other) == 0;
    }

    @Override
    public final int hashCode () {
	return this.hashCodeInternal();
    }

    @Override
    public int compareTo (final ServerTagBase other) {
	int compareResult = simpleCompareTo(other);
	// When simpleCompareTo returns zero, for example two tags with the same short name,
	// ItemSorting is skipped and they compare equal whatever their positions.
	if (compareResult != 0) {
	    int sortingResult = ItemSorting.compare(this, other, this.sortingOrder());
	    if (sortingResult != 0) {
		return sortingResult;
	    }
	}
	return compareResult;
    }

    @Override
    public BigDecimal sortingPrice() {
	// Tags have no price, so they sort with a zero price.
	return BigDecimal.ZERO;
    }

    protected abstract int hashCodeInternal ();
    protected abstract int simpleCompareTo (final ServerTagBase other);
}
