/*
 * Builds a theme from a mutable BaseThemeTempData carrier and keeps its core values fixed. The
 * photo, the link list and the configuration reference are attached later. Subclasses copy a theme
 * through fillTempData and copyExtraInfoIn. The price methods delegate to the theme prices of the
 * configuration set by linkTo, so linkTo must come first. family() takes the first link that has
 * an item family and caches it until a link is added. Ordering groups themes by concrete class,
 * then by the catalog's sorting order when linked, with the id as the final tie-breaker.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public abstract class BaseTheme<L extends BaseThemeLinks> implements PhotoableSingle, ItemSorting.Sortable, Serializable, Comparable<BaseTheme> {

    private final String name;
    private final String reference;
    private final long id;
    private final Optional<BigDecimal> price;
    private final boolean isDefault;
    private final long containerId;
    private final long position;
    private Optional<Photo> photo = Optional.absent();
    /**
     * Only addLink and addLinks clear cachedFamily. The list returned by links() is this same
     * object.
     */
    private final List<L> links = Lists.newArrayList();

    /**
     * Stays null until linkTo is called, so price(), priceForList() and priceForPreparation()
     * throw NullPointerException before that.
     */
    protected Configuration linkedConfig;

    /**
     * Null means not yet computed, while absent means computed and no link has a family.
     */
    private Optional<String> cachedFamily;
    /**
     * Filled on the first call to sortingOrderInternal that has a linked configuration, and kept
     * after that.
     */
    private SortingOrder cachedSorting;

    /**
     * Stays null until setDisplayPrice is called, so sortingPrice() can return null.
     */
    protected BigDecimal displayPrice;

    public BaseTheme(final BaseThemeTempData data) {
        this.id = data.id;
        this.name = data.name;
        position = data.position;
        this.reference = data.reference;
        this.price = data.price;
        this.isDefault = data.isDefault;
        this.containerId = data.containerId;
    }

    /**
     * Writes back every value the constructor reads, so building from the filled data gives a
     * theme of the same class and id, which equals this one.
     */
    protected final void fillTempData(final BaseThemeTempData data) {
        data.id = id;
        data.name = name;
        data.reference = reference;
        data.price = price;
        data.isDefault = isDefault;
        data.containerId = containerId;
        data.position = position;
    }

    /**
     * The target gets the same photo reference. The links are appended to any it already has, and
     * addLinks clears its cached family.
     */
    protected void copyExtraInfoIn(final BaseTheme<L> theme) {
        theme.photo = photo;
        theme.addLinks(links);
    }

    public abstract BaseTheme<L> copy();

    public final void linkTo(final Configuration config) {
        linkedConfig = config;
    }

    public long id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String reference() {
        return reference;
    }

    public Optional<BigDecimal> rawPrice() {
        return price;
    }

    public Optional<BigDecimal> rawEcotax() {
        return Optional.absent();
    }

    public BigDecimal price() {
        return linkedConfig.prices().themes().price(this);
    }

    public BigDecimal priceForList() {
        return linkedConfig.prices().themes().priceForList(this);
    }

    public BigDecimal priceForPreparation() {
        return linkedConfig.prices().themes().priceForPreparation(this);
    }

    public abstract boolean useThemePrice();

    public void setDisplayPrice(final BigDecimal price) {
        displayPrice = price;
    }

    public abstract Optional<BigDecimal> displayPrice();

    /**
     * Example: for links with families [absent, "oak", "pine"], the loop stops at the second link
     * and caches "oak".
     */
    public final Optional<String> family() {
        if (cachedFamily == null) {
            cachedFamily = Optional.absent();
            for (final L link: links) {
                if (link.itemFamily().isPresent()) {
                    cachedFamily = link.itemFamily();
                    break;
                }
            }
        }
        return cachedFamily;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public long dressingId() {
        return containerId;
    }

    public final List<L> links() {
        return links;
    }

    public final void addLink(final L link) {
        cachedFamily = null;
        links.add(link);
    }

    public final void addLinks(final List<L> links) {
        cachedFamily = null;
        this.links.addAll(links);
    }

    @Override
    public long sortingPosition() {
        return position;
    }

    @Override
    public String sortingFamily() {
        // A theme without a family sorts under the empty string.
        return family().or("");
    }

    @Override
    public String sortingName() {
        return name;
    }

    @Override
    public BigDecimal sortingPrice() {
        return displayPrice;
    }

    private SortingOrder sortingOrderInternal() {
        if (cachedSorting == null && linkedConfig != null) {
            cachedSorting = sortingOrder(linkedConfig.furniture().catalog().sorting());
        }
        // Falls back to NAME_ASC when no configuration is linked or when the subclass returns
        // null.
        return cachedSorting == null ? SortingOrder.NAME_ASC : cachedSorting;
    }

    protected abstract SortingOrder sortingOrder(final ItemSorting sorting);

    @Override
    public boolean equals(final Object object) {
        // The exact class must match, so two different subclasses with the same id are never
        // equal.
        return object != null && object.getClass() == getClass() && ((BaseTheme) object).id() == id();
    }

    @Override
    public int hashCode() { return (int) id(); }

    @Override
    public int compareTo(final BaseTheme theme) {
        // Themes of different classes are ordered by fully qualified class name before any id is
        // compared.
        if (theme.getClass() != getClass()) {
            return getClass().getName().compareTo(theme.getClass().getName());
        }
        // Compare ids
        final int defaultCmp = ObjectUtils.compare(id, theme.id);
        // Equal ids give 0 whatever the catalog sorting, which keeps compareTo consistent with
        // equals. An unlinked theme orders by id alone.
        if (defaultCmp == 0 || linkedConfig == null) {
            return defaultCmp;
        }
        // Use the catalog sorting criteria
        final int choiceCmp = ItemSorting.compare(this, theme, sortingOrderInternal());
        // A tie on the catalog criterion is broken by id, so themes with distinct ids never
        // compare as 0.
        return choiceCmp != 0 ? choiceCmp : defaultCmp;
    }

    @Override
    public Optional<Photo> photo() {
        return photo;
    }

    @Override
    public void setPhoto(final Optional<Photo> photo) {
        this.photo = photo;
    }

    public static abstract class BaseThemeTempData {
        public long id;
        public String name;
        public String reference;
        public Optional<BigDecimal> price;
        public boolean isDefault;
        public long containerId;
        public long position;

        public void initAsEmpty() {
            id = -1;
            name = "";
            reference = "";
            price = Optional.absent();
            isDefault = false;
            containerId = 0;
            position = 0;
        }
    }
}
