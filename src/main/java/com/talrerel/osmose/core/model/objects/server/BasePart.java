package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.ThemeInstance;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Base class for {@link Accessory} and {@link Furniture}.
 * It stores the {@link FurniturePart}'s characteristics.
 */
public abstract class BasePart
        implements Optionable,
        FurniturePart,
        ItemSorting.Sortable,
        Serializable {

    /**
     * Varaible cache for the order of the object.
     */
    private SortingOrder cachedSorting;
    /**
     * {@link Configuration} object linked to the current {@link BasePart}.
     */
    private Configuration linkedConfig;

    /**
     * Models and materials of the {@link BasePart}.
     */
    private List<TypedData> models = Lists.newArrayList();

    /**
     * The optional {@link Photo} object, containing a representation of the {@link BasePart}.
     */
    private Optional<Photo> photo = Optional.absent();

    /**
     * The optional item id.
     */
    public Optional<Long> optionItemId = Optional.absent();

    /**
     * The {@link OptionManager} associated with the {@link BasePart}.
     */
    private final OptionManager option = new OptionManager(this);

    /**
     * The unique ID of the {@link BasePart}.
     */
    private final long id;

    /**
     * The name of the {@link BasePart}.
     */
    private final String name;

    /**
     * The position of the {@link BasePart} on the UI.
     */
    private final long position;

    /**
     * The description of the {@link BasePart}.
     */
    private final String description;

    /**
     * The {@link BasePart} categories, as a string representation.
     */
    private final Optional<String> categoriesAsString;

    /**
     * The {@link List} of the {@link BasePart} categories.
     */
    private final List<String> categories;

    /**
     * The price of the {@link BasePart}.
     */
    private final Optional<BigDecimal> price;

    /**
     * The eco tax of the {@link BasePart}.
     */
    private final Optional<BigDecimal> ecotax;

    /**
     * The id of the catalog to which the {@link BasePart} belongs.
     */
    private final long catalogId;

    /**
     * The raw reference of the {@link BasePart}.
     */
    private final String reference;

    /**
     * The family of the {@link BasePart}.
     */
    private final Optional<String> family;

    /**
     * The {@link PartInstance} for the {@link BasePart}.
     */
    private final PartInstance relationship;

    /**
     * Creates a part with the specified identifier and data.
     * <p/>
     *
     * @param data Temporary data to create the {@link BasePart} with.
     */
    public BasePart(final PartTempData data) {
        id = data.id;
        name = data.name;
        position = data.position;
        description = data.description;
        categoriesAsString = data.categoriesAsString;
        // The category list is built once, here, from the raw string and is never rebuilt. Both
        // fields are final, so they cannot drift apart.
        categories = categoriesAsList(categoriesAsString.orNull());
        price = data.price;
        ecotax = data.ecotax;
        catalogId = data.catalogId;
        reference = data.reference;
        family = data.family;
        // id and relationship, together with compareRuntimeInfo, define equality, hashing and
        // ordering.
        relationship = data.relationship;
    }

    /**
     * Stores the various elements of an object into another using a copy.
     * Covers:
     * - 3D models
     * - displayed photo
     * - option and price option
     *
     * @param copiedTo The object to receive the copied elements.
     */
    protected void copyExtraInfoIn(final BasePart copiedTo) {
        // The models list and the photo are shared with the source, not duplicated, so a change to
        // the list through one part shows in the other.
        copiedTo.models = models;
        copiedTo.photo = photo;
        copiedTo.optionItemId = optionItemId;
        option.copyIn(copiedTo.option);
    }

    /**
     * Initializes the information on the linked {@link Configuration}.
     *
     * @param config The configuration to link.
     */
    @Override
    public void linkTo(final Configuration config) {
        // The old configuration is notified before the field changes, so the callback still sees
        // the previous link. Passing null only unlinks, and relinking the same configuration runs
        // both callbacks.
        if (linkedConfig != null) {
            onConfigurationUnlinked(linkedConfig);
        }
        linkedConfig = config;
        // The sort order comes from the linked configuration's catalog, so it is dropped whenever
        // the link changes.
        cachedSorting = null;
        if (linkedConfig != null) {
            onConfigurationLinked(linkedConfig);
        }
    }

    /**
     * Method call when linking a {@link BasePart} to a {@link Configuration}.
     * Upon {@link Configuration}'s linking, children classes can {@code override} this method to initialize the
     * objects stored inside them from the new {@link Configuration}.
     *
     * @param linkingConfig The new {@link Configuration} linked to the {@link BasePart}.
     */
    protected void onConfigurationLinked(@SuppressWarnings("UnusedParameters") final Configuration linkingConfig) {
        // Intended to be overridden.
    }

    /**
     * Method call when unlinking a {@link BasePart} from its {@link Configuration}.
     * Upon {@link Configuration}'s unlinking, children classes can {@code override} this method to react to it.
     *
     * @param linkedConfig The linked {@link Configuration}.
     */
    protected void onConfigurationUnlinked(@SuppressWarnings("UnusedParameters") final Configuration linkedConfig) {
        // Intended to be overriden.
    }

    /**
     * @return The {@link Configuration} object linked to the current {@link BasePart}.
     */
    @Override
    public Configuration configuration() {
        return linkedConfig;
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public long catalogId() {
        return catalogId;
    }

    @Override
    public String rawReference() {
        return reference;
    }

    @Override
    public String reference() {
        return option.selected().reference(reference);
    }

    @Override
    public final Optional<String> family() {
        return family;
    }

    @Override
    public Optional<String> categoriesAsString() {
        return categoriesAsString;
    }

    @Override
    public final void setOptionItemId(final Optional<Long> itemId) {
        optionItemId = itemId;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public final List<String> categories() {
        return categories;
    }

    @Override
    public boolean hasPrice() {
        // Returns true when the part has its own price. Otherwise there must be option candidates
        // and a linked configuration that prices this part at non-zero. Example: no own price,
        // options present and a configuration price of 0 give false.
        return (price.isPresent() || option.hasCandidates()) &&
                (price.isPresent() || linkedConfig != null && linkedConfig.prices().parts().price(this).compareTo(BigDecimal.ZERO) != 0);
    }

    /**
     * Gets the current price of the {@link BasePart}.
     *
     * @param includeOption When enabled, set the current price as the selected price.
     * @return When the price exists, returns it as an {@link BigDecimal}.
     * Returns {$code Optional.Absent} otherwise.
     */
    @Override
    public Optional<BigDecimal> rawPrice(final boolean includeOption) {
        // With includeOption, the selected option derives the price from the base price. Without
        // it, the base price is returned unchanged.
        return includeOption ? option.selected().price(price) : price;
    }

    @Override
    public Optional<BigDecimal> rawEcotax() {
        return optionManager().selected().ecotax(ecotax);
    }

    @Override
    public BigDecimal price() {
        // An unlinked part costs zero.
        return linkedConfig == null ? BigDecimal.ZERO : linkedConfig.prices().parts().price(this);
    }

    @Override
    public PartInstance relationship() {
        return relationship;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends BaseTarget> Optional<T> parentTarget() {
        // A linked configuration is required, because configuration() is dereferenced without a
        // null check.
        final long targetId = relationship.compatibility().targetId;
        final long parentInstanceId = relationship.location().parentId;
        final Optional parent;
        // A parent id of -1 means the part sits on a target of the main structure rather than on
        // another accessory.
        if (parentInstanceId == -1L) {
            //Parent target is a location directly on the main structure
            parent = Optional.of(configuration().structure());
        } else {
            parent = configuration().accessoryForInstanceId(parentInstanceId);
        }
        return !parent.isPresent() ?
                Optional.<T>absent() :
                Optional.fromNullable((T) ((Modifiable) parent.get()).targets(modifiableType()).get(targetId));
    }

    @Override
    public Optional<Photo> photo() {
        return photo;
    }

    @Override
    public void setPhoto(final Optional<Photo> photo) {
        this.photo = photo;
    }

    @Override
    public List<TypedData> getTypedDatas() {
        return models;
    }

    /**
     * Extracts the documents of a specific {@link FileType} in relation to the current {@link BasePart}.
     *
     * @param fileType File type of the documents to extract.
     * @return When found, the {@link List} of {@link Document} corresponding to the input {@link FileType}.
     * When not found, returns an empty {@link List}.
     */
    @Override
    public List<Document> getDocuments(final FileType fileType) {
        return TypedData.documentsFor(models, fileType);
    }

    @Override
    public Optional<Long> optionItemId() {
        return optionItemId;
    }

    @Override
    public OptionManager optionManager() {
        return option;
    }

    /**
     * @return The {@link Catalog} of the current {@link BasePart}.
     */
    @Override
    public Catalog catalog() {
        return linkedConfig == null ? null : linkedConfig.furniture().catalog();
    }

    @Override
    public Optional<FurnitureVariant> furnitureVariant() {
        return linkedConfig == null ? Optional.absent() : linkedConfig.furniture().currentVariant();
    }

    @Override
    public boolean isInConfiguration() {
        return linkedConfig != null && linkedConfig.contains(this);
    }

    @Override
    public List<Shade> shadesOnItem() {
        // Accessories look up shades by their relationship id. Any other part type is returned as
        // itself and must be a Shade, or the cast fails.
        List<Shade> shadesOnItems = linkedConfig == null ?
                Collections.emptyList() :
                partType().equals(ModelType.accessory) ?
                        linkedConfig.shadesByParentId().get(relationship.id()) :
                        Lists.newArrayList((Shade) this);
        // A relationship id with no entry in the map gives null, which is turned into an empty
        // list.
        if (shadesOnItems == null) {
            shadesOnItems = Collections.emptyList();
        }
        return shadesOnItems;
    }

    @Override
    public Furniture linkedFurniture() {
        return linkedConfig == null ? null : linkedConfig.furniture();
    }

    @Override
    public ModelType optionableType() {
        return partType();
    }

    @Override
    public Set<Optionable> optionablesInConfig() {
        return linkedConfig != null ?
                linkedConfig.currentOptionables() :
                Collections.<Optionable>emptySet();
    }

    @Override
    public Optional<ThemeInstance> themeInstance() {
        return linkedConfig == null ? Optional.<ThemeInstance>absent() : Optional.of(linkedConfig.themeInstance());
    }

    @Override
    public Optional<ParametricInformation> parametricInformation() {
        return linkedConfig != null && linkedConfig.hasParametricInformation() ?
                Optional.of(linkedConfig.parametricInformation()) :
                Optional.<ParametricInformation>absent();
    }

    @Override
    public String sortingFamily() {
        // An absent family sorts as "".
        return family.or("");
    }

    @Override
    public String sortingName() {
        return name;
    }

    @Override
    public BigDecimal sortingPrice() {
        // Unlike price(), this requires a linked configuration.
        return configuration().prices().parts().price(this);
    }

    @Override
    public long sortingPosition() {
        return position;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj instanceof BasePart) {
                final BasePart part = (BasePart) obj;
                // instanceof accepts subclass instances. Among parts with the same id and
                // relationship, compareRuntimeInfo decides.
                result = part.id == id && ObjectUtils.equal(part.relationship, relationship);
                if (result) {
                    result = compareRuntimeInfo(part) == 0;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // hashCodeInternal must depend only on what compareRuntimeInfo compares, or equal parts
        // would hash differently.
        return ObjectUtils.hash(ObjectUtils.hash(ObjectUtils.hash(0, id), relationship), hashCodeInternal());
    }

    @Override
    public int compareTo(final FurniturePart anotherOne) {
        int result;
        // Parts of different classes are ordered by class name.
        if (anotherOne.getClass() != getClass()) {
            result = getClass().getName().compareTo(anotherOne.getClass().getName());
        } else {
            final BasePart part = (BasePart) anotherOne;
            result = ObjectUtils.compare(id, part.id);
            if (result == 0) {
                if (ObjectUtils.compare(relationship, part.relationship) == 0) {
                    result = compareRuntimeInfo(part);
                } else {
                    result = ObjectUtils.compare(relationship, part.relationship);
                }
            } else {
                // Unlinked parts with different ids keep plain id order. Linked parts follow the
                // catalog order, with ties falling back to ids so that distinct ids never compare
                // as 0.
                if (configuration() != null) {
                    result = ItemSorting.compare(this, part, sortingOrderInternal());
                    if (result == 0) {
                        // Same sorting rank: fall back on the ids
                        result = ObjectUtils.compare(id, part.id);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Method used to allow children classes to add some hash code computation to the default one.
     */
    @SuppressWarnings("SameReturnValue")
    protected int hashCodeInternal() {
        return 0;
    }

    /**
     * Find a function of ordering according to the criteria used.
     *
     * @return A function of ordering according to the criteria used.
     */
    private SortingOrder sortingOrderInternal() {
        // The order is cached only while linked, and linkTo clears it. It needs the linked
        // furniture to have a catalog. NAME_ASC is used when the part is unlinked or the subclass
        // returns null.
        if (cachedSorting == null && linkedConfig != null) {
            cachedSorting = sortingOrder(linkedConfig.furniture().catalog().sorting());
        }
        return cachedSorting == null ? SortingOrder.NAME_ASC : cachedSorting;
    }

    /**
     * Chooses which of the catalog's per-kind orders applies to this part type.
     */
    protected abstract SortingOrder sortingOrder(final ItemSorting sorting);

    /**
     * Compares two {@link BasePart}.
     *
     * @param anotherOne The other {@link BasePart}
     * @return Two objects are the same when:
     * - They are a subclass of {@link FurniturePart},
     * - Their id is the same,
     * - Their relationship are the same
     * - Their runtime information are the same.
     */
    protected abstract int compareRuntimeInfo(BasePart anotherOne);

    /**
     * Used when copying a part. The new part rebuilds its categories from categoriesAsString,
     * while models, photo and options go through copyExtraInfoIn.
     */
    protected final void fillTempData(final PartTempData out) {
        out.id = id;
        out.name = name;
        out.position = position;
        out.description = description;
        out.categoriesAsString = categoriesAsString;
        out.price = price;
        out.ecotax = ecotax;
        out.catalogId = catalogId;
        out.reference = reference;
        out.family = family;
        out.relationship = relationship;
    }

    /**
     * Extracts a list of categories from a {@code String}.
     *
     * @param rawCategoriesAsString One or more categories inside one string.
     *                              If multiple categories separated by ";"
     * @return A {@code List} containing all categories from {@code rawCategoriesAsString},
     * sorted alphabetically.
     */
    public static List<String> categoriesAsList(final String rawCategoriesAsString) {
        final ArrayList<String> categoriesAsList = Lists.newArrayList();
        // Null gives an empty list. An empty string gives one empty category, since splitting ""
        // yields [""]. Trailing separators are dropped.
        if (rawCategoriesAsString != null) {
            Collections.addAll(
                    categoriesAsList,
                    rawCategoriesAsString.split(";")
            );
        }
        // Natural String order is case-sensitive, so "b;A;a" gives [A, a, b].
        Collections.sort(categoriesAsList);
        return categoriesAsList;
    }

    protected abstract Modifiable.ModifiableType modifiableType();

    /**
     * Set of variables to create the object copies.
     */
    public static class PartTempData {
        /**
         * Every {@link BasePart} has a unique ID.
         */
        public long id;

        /**
         * The name of the {@link BasePart}.
         */
        public String name;

        /**
         * The description of the {@link BasePart}.
         */
        public String description;

        /**
         * The {@link BasePart} categories, as a string representation.
         */
        public Optional<String> categoriesAsString;

        /**
         * The price of the {@link BasePart}.
         */
        public Optional<BigDecimal> price;

        /**
         * The ecotax of the {@link BasePart}.
         */
        public Optional<BigDecimal> ecotax;

        /**
         * The id of the catalog to which the {@link BasePart} belongs
         */
        public long catalogId;

        /**
         * The of the {@link BasePart}, as a {@link String}.
         */
        public String reference;

        /**
         * The family of the {@link BasePart}, as a {@link String}.
         */
        public Optional<String> family;

        /**
         * The {@link PartInstance} instance.
         */
        public PartInstance relationship;

        /**
         * The position of the {@link BasePart} on the UI.
         */
        public long position;

        /**
         * Assigns the default values to the attributes.
         */
        public void initAsEmpty() {
            // Ids of -1 and absent Optionals mark an empty part while leaving no field null.
            id = -1;
            name = "";
            description = "";
            position = 0;
            categoriesAsString = Optional.absent();
            price = Optional.absent();
            ecotax = Optional.absent();
            catalogId = -1;
            reference = "";
            family = Optional.absent();
            // Built so that relationship() is never null for an empty part.
            relationship = PartInstance.from(
                    Optional.absent(),
                    new PartInstance.PartLocation(0, -1, Collections.emptyList()),
                    new PartInstance.PartCompatibility(-1, -1)
            );
        }
    }
}
