/*
 * Holds one sorting order for each kind of catalog item, fixed once built from a mutable
 * ItemSortingTempData. It also provides static comparisons over Sortable items. compareInternal
 * uses the alternative order when it is present and not DEFAULT, and the base order otherwise. It
 * then compares positions, names, family then name, or prices. The descending cases swap the
 * arguments. A project sorting read from Model is cached statically until invalidateProjectSorting
 * clears it.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigDecimal;

/** Used to sort item categories with different strategies. */
public final class ItemSorting implements Serializable {

    /** Cached project sorting, loaded from the model on first use. */
    private static ProjectSorting projectSorting;

    /** Furniture accessories item sorting. */
    public final SortingOrder accessories;
    /**
     * Assembly location item sorting.
     */
    public final SortingOrder assemblyLocations;
    /** Assembly theme category item sorting. */
    public final SortingOrder assemblyThemes;
    /** Categories item sorting. */
    public final SortingOrder categories;
    /** Dressing themes item sorting. */
    public final SortingOrder dressingThemes;
    /** Furnitures item sorting. */
    public final SortingOrder furnitures;
    /**
     * Furniture variant item sorting.
     */
    public final SortingOrder furnitureVariants;
    /** Server captures item sorting. */
    public final SortingOrder serverCaptures;
    /** Shades item sorting. */
    public final SortingOrder shades;
    /**
     * Tag item sorting.
     */
    public final SortingOrder tags;
    /** Zones item sorting. */
    public final SortingOrder zones;

    /**
     * The values are copied field by field, so later changes to the temp data do not affect this
     * instance.
     */
    public ItemSorting(ItemSortingTempData sortOrder) {
        this.accessories = sortOrder.accessories;
        this.assemblyLocations = sortOrder.assemblyLocations;
        this.assemblyThemes = sortOrder.assemblyThemes;
        this.categories = sortOrder.categories;
        this.dressingThemes = sortOrder.dressingThemes;
        this.furnitures = sortOrder.furnitures;
        this.furnitureVariants = sortOrder.furnitureVariants;
        this.serverCaptures = sortOrder.serverCaptures;
        this.shades = sortOrder.shades;
        this.tags = sortOrder.tags;
        this.zones = sortOrder.zones;
    }

    // / SORT /
    // /////////////////////////////////////////////////

    public static int compare(Sortable a, Sortable b, SortingOrder sortingType) {
        // With no alternative, sortingType decides alone, so it must not be DEFAULT.
        return compareInternal(a, b, sortingType, Optional.absent());
    }

    public static int compare(
            Sortable a,
            Sortable b,
            SortingOrder sortingType,
            SortingOrder alternative) {
        // A null alternative behaves like the three-argument compare.
        return compareInternal(a, b, sortingType, Optional.fromNullable(alternative));
    }

    private static int compareInternal(
            Sortable a,
            Sortable b,
            SortingOrder sortingType,
            Optional<SortingOrder> alternative) {
        SortingOrder actualSortingType = sortingType;

        // DEFAULT as the alternative means "keep the base order". Example: NAME_ASC with PRICE_DSC
        // sorts by price descending, while NAME_ASC with DEFAULT stays NAME_ASC.
        if (alternative.isPresent() && !alternative.get().equals(SortingOrder.DEFAULT)) {
            actualSortingType = alternative.get();
        }
        switch (actualSortingType) {
            case POSITION:
                return ObjectUtils.compare(a.sortingPosition(), b.sortingPosition());
            case NAME_ASC:
                return ObjectUtils.compareStrings(a.sortingName(), b.sortingName());
            case NAME_DSC:
                // Swapping a and b reverses the order without negating the result.
                return ObjectUtils.compareStrings(b.sortingName(), a.sortingName());
            case FAMILY_ASC:
                {
                    int cmp;

                    cmp =
                            ObjectUtils.compareStrings(
                                    a.sortingFamily(), b.sortingFamily());
                    // Items in the same family are ordered by name, so the result is stable across
                    // equal families.
                    if (cmp == 0) {
                        cmp =
                                ObjectUtils.compareStrings(
                                        a.sortingName(), b.sortingName());
                    }
                    return cmp;
                }
            case FAMILY_DSC:
                {
                    int cmp =
                            ObjectUtils.compareStrings(
                                    b.sortingFamily(), a.sortingFamily());
                    if (cmp == 0) {
                        // The name tie-break is also reversed, so the whole order is descending.
                        cmp =
                                ObjectUtils.compareStrings(
                                        b.sortingName(), a.sortingName());
                    }
                    return cmp;
                }
            case PRICE_ASC:
                return ObjectUtils.compare(a.sortingPrice(), b.sortingPrice());
            case PRICE_DSC:
                return ObjectUtils.compare(b.sortingPrice(), a.sortingPrice());
            // DEFAULT only makes sense as an alternative. Reaching here with it as the effective
            // order is rejected.
            case DEFAULT:
            default:
                throw new IllegalArgumentException(
                        "Unsupported sorting : " + actualSortingType);
        }
    }

    /**
     * The project sorting is loaded from Model on first use and reused until invalidated.
     */
    public static ProjectSorting projectSorting() {
        if (projectSorting == null) {
            projectSorting = Model.instance().projectSorting();
        }
        return projectSorting;
    }

    /**
     * Clearing the cache makes the next projectSorting call read from Model again.
     */
    public static void invalidateProjectSorting() {
        projectSorting = null;
    }

    /**
     * Supplies the keys that compare needs: family and name for the name orders, a position, and a
     * price.
     */
    public interface Sortable {

        String sortingFamily();

        String sortingName();

        long sortingPosition();

        BigDecimal sortingPrice();
    }

    /**
     * Use it to temporarily store sorting preferences, then pass it to the
     * ItemSorting constructor to create an immutable ItemSorting.
     */
    public static final class ItemSortingTempData {

        /**
         * The fields start as null. Call initAsEmpty, or set each one, before passing this object
         * to ItemSorting.
         */
        public SortingOrder accessories;
        public SortingOrder assemblyLocations;
        public SortingOrder assemblyThemes;
        public SortingOrder categories;
        public SortingOrder dressingThemes;
        public SortingOrder furnitures;
        public SortingOrder furnitureVariants;
        public SortingOrder serverCaptures;
        public SortingOrder shades;
        public SortingOrder tags;
        public SortingOrder zones;

        /**
         * Every order is set to NAME_ASC, which gives a usable default for every item kind.
         */
        public final void initAsEmpty() {
            accessories = SortingOrder.NAME_ASC;
            assemblyLocations = SortingOrder.NAME_ASC;
            assemblyThemes = SortingOrder.NAME_ASC;
            categories = SortingOrder.NAME_ASC;
            dressingThemes = SortingOrder.NAME_ASC;
            furnitures = SortingOrder.NAME_ASC;
            furnitureVariants = SortingOrder.NAME_ASC;
            serverCaptures = SortingOrder.NAME_ASC;
            shades = SortingOrder.NAME_ASC;
            tags = SortingOrder.NAME_ASC;
            zones = SortingOrder.NAME_ASC;
        }
    }
}
