/*
 * Holds one furniture item of a catalog and the runtime state that hangs off it. The constructor
 * copies fixed attributes out of a FurnitureTempData, and copy() rebuilds a new instance through a
 * fresh FurnitureTempData before carrying over the mutable state. That mutable state is the
 * collection, option id, variants, photos, dynamic fields, ecolix options and lazily fetched shade
 * and accessory configs. linkTo attaches a Configuration, and reference(), shadesOnItem(),
 * zones(), themeInstance() and parametricInformation() read through it, falling back to empty or
 * absent results when no configuration is linked. Variants must be added through addVariant before
 * setCurrentVariant will accept them.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.interfaces.EcolixOptionnable;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableMultiple;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.ThemeInstance;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PriceFormat;
import com.talrerel.osmose.core.util.UrlUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Combines the CategoryChild base with the option, ecolix option and multi-photo contracts. Every
 * Optional field set in the constructor is final, while the fields below the flags change at
 * runtime through setters, addVariant, linkTo or lazy loading.
 */
public class Furniture extends CategoryChild
                    implements EcolixOptionnable,
                               Optionable,
                               PhotoableMultiple {
    /**
     * Raw reference, before options and overriders are applied.
     */
    private final String reference;
    /**
     * Short description.
     */
    private final Optional<String> shortDescription;
    /**
     * Description.
     */
    private final Optional<String> description;
    /**
     * Url.
     */
    private final Optional<String> url;
    /**
     * Number of comments.
     */
    private final int       commentsNumber;
    /**
     * Popularity.
     */
    private final float     popularity;
    /**
     * Structure used by the item.
     */
    private final long                              structureId;
    /**
     * Dressing identifier.
     */
    private final Optional<Long>                    dressingId;
    /**
     * Default theme identifier.
     */
    private final Optional<Long>                    defaultThemeId;
    /**
     * Assembly identifier.
     */
    private final Optional<Long>                    assemblyId;
    /**
     * Collection where this furniture is included.
     */
    private       Optional<FCollection>             collection               = Optional.absent();
    /**
     * Base price.
     */
    private final Optional<BigDecimal>              price;
    /**
     * Ecotax.
     */
    private final Optional<BigDecimal>              ecotax;
    /**
     * Optional symbols codes, one character per symbol.
     */
    private final Optional<String>                  symbols;
    /**
     * X size.
     */
    private final Optional<BigDecimal>              x;
    /**
     * Y size.
     */
    private final Optional<BigDecimal>              y;
    /**
     * Z size.
     */
    private final Optional<BigDecimal>              z;
    /**
     * Global x.
     */
    private final Optional<BigDecimal>              xOverall;
    /**
     * Global y.
     */
    private final Optional<BigDecimal>              yOverall;
    /**
     * Global z.
     */
    private final Optional<BigDecimal>              zOverall;
    /**
     * Left, front and upper excess values are stored as given and only read back through their
     * getters; detailsCount does not count them.
     */
    private final Optional<BigDecimal>              leftExcess;
    private final Optional<BigDecimal>              frontExcess;
    private final Optional<BigDecimal>              upExcess;
    /**
     * Optional Diameter.
     */
    private final Optional<BigDecimal>              diameter;
    /**
     * Optional volume.
     */
    private final Optional<BigDecimal>              volume;
    /**
     * Optional global weight.
     */
    private final Optional<BigDecimal>              weight;
    /**
     * Maximal loadable weight.
     */
    private final Optional<BigDecimal>              maxLoad;
    /**
     * Optional size string.
     */
    private final Optional<String>                  size;
    /**
     * Optional materials.
     */
    private final Optional<String>                  materials;
    /**
     * Optional Colors.
     */
    private final Optional<String>                  color;
    /**
     * Provider name.
     */
    private final Optional<String>                  providerName;
    /**
     * Family and subfamily labels, each exposed as a getter plus a has-check, and also left out of
     * detailsCount.
     */
    private final Optional<String>                  family;
    private final Optional<String>                  subfamily;
    /**
     * parcelCount() calls get() on this directly, so callers must test hasParcelCount() first;
     * Guava throws IllegalStateException on an absent value.
     */
    private final Optional<Integer>                 parcelCount;
    /**
     * Built in the constructor from the temp data together with the catalog, and written back into
     * temp data by copy() through mergeWith.
     */
    private final ParametricConfiguration           parametricConfiguration;
    /**
     * Built from its own temp data in the constructor and carried into copies through mergeWith,
     * like the parametric configuration.
     */
    private final VolumeCheckerWorkspace            volumeCheckerWorkspace;
    /**
     * The flag exactly as loaded; displayPrice() layers room, model and price checks on top of it,
     * while displayPriceOriginalValue() returns it unchanged.
     */
    private final boolean                           originalDisplayPrice;
    /**
     * Rooms never display a price and never report a datasheet, whatever the other flags say.
     */
    private final boolean                           isRoom;
    /**
     * Only stored and returned; nothing in this class branches on it.
     */
    private final boolean                           isDisplayable;

    /** Option item id. */
    private       Optional<Long>                    optionItemId             = Optional.absent();

    /** Current configuration if any. */
    private       Configuration                     linkedConfig;

    /** Required for Optionable, and components managing options. */
    private final OptionManager                     option                   = new OptionManager(this);

    /** Dynamic fields. */
    private final List<FurnitureDynamicField>       dynamicFields            = Lists.newArrayList();

    /** Ecolix options, by id. */
    private final Map<Long, EcolixOption>           ecolixOptions            = Maps.newHashMap();

    /**
     * An differed id used after initializing client side, when the variant is
     * not loaded yet.
     */
    private Optional<Long>                          pendingVariantId         = Optional.absent();

    /**
     * The current selected variant for this furniture.
     */
    private       Optional<FurnitureVariant>        currentVariant           = Optional.absent();

    /**
     * The default variant.
     */
    private       Optional<FurnitureVariant>        defaultVariant           = Optional.absent();

    /**
     * All available variants for this furniture.
     */
    private final List<FurnitureVariant>            availableVariants        = Lists.newArrayList();

    /**
     * Photos of this furniture.
     */
    private final List<Photo>                       photos                   = Lists.newArrayList();

    /**
     * Lazily loaded shade config.
     */
    private       ShadeConfig                       shadeConfig;

    /**
     * Lazily loaded accessory config.
     */
    private       AccessoryConfig                   accessoryConfig;

    /** Builds a furniture from its temporary data. */
    public Furniture(final FurnitureTempData data) {
        // The base class receives the same temp data with the FURNITURE child type, so its shared
        // fields come from the same object as the ones below.
        super(ChildType.FURNITURE, data);
        reference         = data.reference;
        shortDescription  = data.shortDescription;
        description       = data.description;
        url               = data.url;
        commentsNumber    = data.commentsNumber;
        popularity        = data.popularity;
        structureId       = data.structureId;
        dressingId        = data.dressingId;
        defaultThemeId    = data.defaultThemeId;
        assemblyId        = data.assemblyId;
        // Only the collection id is known here, so a new FCollection is built from a temp data
        // whose id alone is filled in.
        if (data.collectionId.isPresent()) {
            FCollection.CollectionTempData collectionData = new FCollection.CollectionTempData();
            collectionData.id = data.collectionId.get();
            collection = Optional.of(new FCollection(collectionData));
        } else {
            collection = Optional.absent();
        }
        price                   = data.price;
        ecotax                  = data.ecotax;
        symbols                 = data.symbols;
        x                       = data.x;
        y                       = data.y;
        z                       = data.z;
        xOverall                = data.xOverall;
        yOverall                = data.yOverall;
        zOverall                = data.zOverall;
        leftExcess              = data.leftExcess;
        frontExcess             = data.frontExcess;
        upExcess                = data.upExcess;
        diameter                = data.diameter;
        volume                  = data.volume;
        weight                  = data.weight;
        maxLoad                 = data.maxLoad;
        size                    = data.size;
        materials               = data.materials;
        color                   = data.color;
        providerName            = data.providerName;
        family                  = data.family;
        subfamily               = data.subfamily;
        parcelCount             = data.parcelCount;
        // The catalog from the temp data is passed along, so the parametric configuration is tied
        // to the same catalog as the item.
        parametricConfiguration = new ParametricConfiguration(data.parametricTempData, data.catalog);
        volumeCheckerWorkspace  = new VolumeCheckerWorkspace(data.volumeCheckerTempData);
        // Stored under a different name because displayPrice() is a computed check, not this raw
        // value.
        originalDisplayPrice    = data.displayPrice;
        isRoom                  = data.isRoom;
        isDisplayable           = data.isDisplayable;

    }

    /** Copy of this furniture. */
    public final Furniture copy() {
        // Copying goes through the constructor so that final fields and derived objects are
        // rebuilt exactly as for a freshly loaded item.
        FurnitureTempData data = new FurnitureTempData();

        // prepareForCopy runs first on the same data object, and the Furniture fields are assigned
        // after it.
        prepareForCopy(data);

        data.reference                      = this.reference;
        data.shortDescription               = this.shortDescription;
        data.description                    = this.description;
        data.url                            = this.url;
        data.commentsNumber                 = this.commentsNumber;
        data.popularity                     = this.popularity;
        data.structureId                    = this.structureId;
        data.dressingId                     = this.dressingId;
        data.defaultThemeId                 = this.defaultThemeId;
        data.assemblyId                     = this.assemblyId;
        // Left absent so the constructor does not build a bare id-only FCollection; the existing
        // collection object is reattached after construction instead, keeping whatever it already
        // holds.
        data.collectionId                   = Optional.absent();
        data.price                          = this.price;
        data.ecotax                         = this.ecotax;
        data.symbols                        = this.symbols;
        data.x                              = this.x;
        data.y                              = this.y;
        data.z                              = this.z;
        data.xOverall                       = this.xOverall;
        data.yOverall                       = this.yOverall;
        data.zOverall                       = this.zOverall;
        data.leftExcess                     = this.leftExcess;
        data.frontExcess                    = this.frontExcess;
        data.upExcess                       = this.upExcess;
        data.diameter                       = this.diameter;
        data.volume                         = this.volume;
        data.weight                         = this.weight;
        data.maxLoad                        = this.maxLoad;
        data.size                           = this.size;
        data.materials                      = this.materials;
        data.color                          = this.color;
        data.providerName                   = this.providerName;
        data.family                         = this.family;
        data.subfamily                      = this.subfamily;
        data.parcelCount                    = this.parcelCount;
        // The temp data's parametric and volume checker holders are created with it, so they are
        // filled by merging rather than replaced.
        data.parametricTempData.mergeWith(this.parametricConfiguration);
        data.volumeCheckerTempData.mergeWith(this.volumeCheckerWorkspace);
        data.displayPrice                   = this.originalDisplayPrice;
        data.isDisplayable                  = this.isDisplayable;
        data.isRoom                         = this.isRoom;

        // The constructor only takes fixed attributes; everything after this line copies runtime
        // state the constructor leaves at its defaults.
        Furniture furniture = new Furniture(data);

        // The copy gets the same FCollection instance, not a new one.
        if (this.hasCollection())
            furniture.setCollection(this.collection);
        // Dynamic fields, variants, photos and ecolix options are copied as references into the
        // copy's own lists and map, so the element objects are shared between both items.
        furniture.dynamicFields.addAll(this.dynamicFields);
        furniture.setOptionItemId(this.optionItemId);
        furniture.availableVariants.clear();
        furniture.availableVariants.addAll(this.availableVariants);
        // Must follow filling availableVariants, because setCurrentVariant throws
        // IllegalArgumentException for a variant the list does not contain; the copied variant is
        // the same object, so the equals check passes.
        furniture.setCurrentVariant(this.currentVariant);
        // Assigned directly rather than through addVariant, which would re-sort the list and could
        // change the current variant.
        furniture.defaultVariant = this.defaultVariant;
        furniture.setPendingVariantId(this.pendingVariantId);
        furniture.photos().clear();
        furniture.photos().addAll(this.photos);
        // Carrying the lazily loaded configs over spares the copy a controller lookup; if they
        // were still null here, the copy loads them on first access.
        furniture.shadeConfig = this.shadeConfig;
        furniture.accessoryConfig = this.accessoryConfig;
        // The copy's OptionManager was created bound to the copy, so option state is transferred
        // into it rather than sharing this manager.
        this.option.copyIn(furniture.option);
        furniture.ecolixOptions.putAll(this.ecolixOptions);
        // linkedConfig is not copied, so the new item starts unlinked and its reference() ignores
        // configuration overriders until linkTo is called.
        return furniture;
    }

    /** Associate this furniture to the provided configuration. */
    public void linkTo(Configuration linkedConfig) {
        // The old configuration's overriders are told of the removal before the field is replaced;
        // passing null only unlinks, and relinking the same configuration sends a removal and then
        // an addition.
        if (this.linkedConfig != null)
            this.linkedConfig.overriders().notifyItemRemoved(this);
        this.linkedConfig = linkedConfig;
        if (this.linkedConfig != null)
            this.linkedConfig.overriders().notifyItemAdded(this);
    }

    /** Current configuration, if linked. */
    public final Configuration configuration() {
        // Returns null when the item is not linked; several methods below test for that.
        return linkedConfig;
    }

    /** Does this furniture have an album ? */
    public final boolean hasAlbum() {
        // A negative start from albumStart() means there are not enough photos to form an album.
        return albumStart() >= 0;
    }

    /** Album photos. */
    public List<Photo> albumPhotos() {
        // subList returns a view backed by photos, so later structural changes to photos
        // invalidate the returned list.
        return !hasAlbum() ?
               Collections.<Photo>emptyList() :
               photos.subList(albumStart(), photos.size());
    }

    /**
     * Skips the first photo when the catalog's description tabs include PRESENTATION. For example,
     * three photos with that tab give a start of 1 and an album of photos 1 and 2, one photo with
     * that tab gives 1 >= 1 and so -1, and no photos without the tab gives 0 >= 0 and so -1.
     */
    private int albumStart() {
        int start;
        if (catalog().getFurnitureDescriptionTabs().contains(FurnitureDescTabs.ServerTabs.PRESENTATION)) {
            start = 1;
        } else {
            start = 0;
        }
        return start >= photos.size() ? -1 : start;
    }

    /** {@inheritDoc} */
    @Override
    public List<Photo> photos() {
        // Returns the live list, which copy() clears and refills on the new item.
        return photos;
    }

    /** {@inheritDoc} */
    @Override
    public Optional<String> mainPhoto() {
        // Only the first photo is used, and its url is resolved through Model.files() into a path
        // or url; an empty photo list gives absent.
        return !photos.isEmpty() ?
               Optional.of(
               Model.files().filePathOrUrl(photos.get(0).url())
               ) :
               Optional.<String>absent();
    }

    /** Modify pending variant. */
    public void setPendingVariantId(Optional<Long> pendingVariantId) {
        this.pendingVariantId = pendingVariantId;
    }

    /** Add an available variant, selecting it if it is pending or default. */
    public void addVariant(FurnitureVariant variant) {
        // The list is re-sorted on every addition, so FurnitureVariant's natural order decides its
        // order; the same variant added twice is kept twice.
        availableVariants.add(variant);
        Collections.sort(availableVariants);

        // A pending id waits for its variant to arrive, and is cleared once matched so no later
        // variant can match it again.
        if (pendingVariantId.isPresent()
            && variant.id() == pendingVariantId.get()) {
            currentVariant = Optional.of(variant);
            pendingVariantId = Optional.absent();
        }

        // The default only becomes current when nothing is selected yet. For example, with pending
        // id 7, adding default variant 3 makes 3 current, and then adding variant 7 replaces it
        // with 7; if 7 arrives first, the default never displaces it.
        if (variant.isDefault()) {
            this.defaultVariant = Optional.of(variant);
            if (!currentVariant.isPresent()) {
                currentVariant = Optional.of(variant);
            }
        }
    }

    /**
     * Skips the containment check of setCurrentVariant and sets the current variant to absent when
     * no default variant has been added.
     */
    public final void resetDefaultVariant() {
        currentVariant = defaultVariant;
    }

    /** Current variant for this furniture. */
    public Optional<FurnitureVariant> currentVariant() {
        return currentVariant;
    }

    /** Modify current variant for this furniture. */
    public void setCurrentVariant(
    Optional<FurnitureVariant> currentVariant) {
        // The containment check uses equals on the variant list. When currentVariant.isPresent() is false,
        // no check is made.
        if ((currentVariant.isPresent())
            && !availableVariants.contains(currentVariant.get()))
            throw new IllegalArgumentException(
            "To set a variant to a furniture, is must be contained in the available variants"
            );
        // An absent value is accepted and clears the selection.
        this.currentVariant = currentVariant;
    }

    /** Full list of available variants. */
    public List<FurnitureVariant> availableVariants() {
        // Returns the live list; adding to it directly bypasses the sorting and pending and
        // default handling of addVariant.
        return availableVariants;
    }

    /** Does this furniture have more than 1 variant ? */
    public boolean hasMultipleVariants() {
        return availableVariants().size() > 1;
    }

    /** Parametric configuration. */
    public final ParametricConfiguration parametricConfiguration() {
        return parametricConfiguration;
    }

    /** Volume checker workspace. */
    public final VolumeCheckerWorkspace volumeCheckerWorkspace() {
        return volumeCheckerWorkspace;
    }

    /** Dynamic fields. */
    public final List<FurnitureDynamicField> dynamicFields() {
        return dynamicFields;
    }

    /** {@inheritDoc} */
    @Override
    public Pair<FileableType, Long> getFileableInfo() {
        // Documents are filed under the furniture type together with this item's id.
        return new Pair<>(
        FileableType.FILEABLE_TYPE_FURNITURE,
        id());
    }

    /**
     * Current option for this furniture.
     */
    @Override
    public Optional<Long> optionItemId() {
        return optionItemId;
    }

    /**
     * Manager dealing with current and available options of this option.
     */
    @Override
    public OptionManager optionManager() {
        return option;
    }

    /** {@inheritDoc} */
    @Override
    protected SortingOrder sortingOrder(ItemSorting sorting) {
        // Picks the furniture entry of the sorting settings.
        return sorting.furnitures;
    }

    /** Current variant of this furniture. */
    @Override
    public Optional<FurnitureVariant> furnitureVariant() {
        // Same value as currentVariant(), exposed for the interface contract.
        return currentVariant;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isInConfiguration() {
        // A linked item only counts as in the configuration when that configuration's furniture
        // equals it, so an item linked to a configuration holding another furniture returns false.
        return (linkedConfig != null)
               && (ObjectUtils.equal(this, linkedConfig.furniture()));
    }

    /** {@inheritDoc} */
    @Override
    public List<Shade> shadesOnItem() {
        // Shades come from the linked configuration's map entry under key -1L; both an unlinked
        // item and a missing entry give an empty list.
        List<Shade> shades;
        if (linkedConfig == null) {
            shades = Collections.<Shade>emptyList();
        } else {
            // Might be null when furniture has not been deposed yet
            shades = linkedConfig.shadesByParentId().get(-1L);
            if (shades == null) {
                shades = Collections.<Shade>emptyList();
            }
        }
        return shades;
    }

    /**
     * A furniture is its own linked furniture for the option contract.
     */
    @Override
    public Furniture linkedFurniture() {
        return this;
    }

    @Override
    public ModelType optionableType() {
        return ModelType.furniture;
    }

    @Override
    public Set<Optionable> optionablesInConfig() {
        // An unlinked item reports no optionables; otherwise the configuration's current set is
        // returned as given.
        return linkedConfig == null ?
               Collections.<Optionable>emptySet() :
               linkedConfig.currentOptionables();
    }

    /** {@inheritDoc} */
    @Override
    public Optional<ThemeInstance> themeInstance() {
        // Guava's Optional.of rejects null, so a linked configuration must return a theme instance
        // here.
        return linkedConfig == null ?
           Optional.<ThemeInstance>absent() :
           Optional.of(
           linkedConfig.themeInstance());
    }

    /** All zones using shades in this furniture. */
    @Override
    public Collection<Zone> zones() {
        // Returns the structure's targets of the SHADES modifiable type when linked, and an empty
        // list otherwise.
        return linkedConfig == null ?
               Collections.<Zone>emptyList() :
        linkedConfig.structure().allTargets(Modifiable.ModifiableType.SHADES);
    }

    /** Is furniture parametric ? Does it require additional information ? */
    @Override
    public Optional<ParametricInformation> parametricInformation() {
        // Absent both when unlinked and when the configuration reports no parametric information.
        return (linkedConfig == null)
               || (!linkedConfig.hasParametricInformation()) ?
               Optional.<ParametricInformation>absent() :
        Optional.of(
        linkedConfig.parametricInformation());
    }

    /**
     * Should price be display in overviews ?
     */
    public boolean displayPrice() {
        // Rooms never show a price. Otherwise Model.correctedPriceDisplay must agree, and either
        // price.isPresent() holds or a configuration is linked. So an item with price.isPresent() false but linked
        // can still show a price.
        return !isRoom() && Model.correctedPriceDisplay(this)
               && (price.isPresent() || configuration() != null);
    }

    /** Should price be display in overviews without additional checking ? */
    public boolean displayPriceOriginalValue() {
        // Returns the loaded flag with none of the checks of displayPrice().
        return originalDisplayPrice;
    }

    /** Is this furniture a room ? */
    public boolean isRoom() {
        return isRoom;
    }

    public boolean isDisplayable() {
        return isDisplayable;
    }

    public final boolean hasDatasheet() {
        // Requires the catalog's datasheet flag and excludes rooms.
        return catalog().datasheet() && !isRoom();
    }

    public AccessoryConfig accessoryConfig() {
        // null marks not loaded yet; if the controller returns null, the lookup simply runs again
        // on the next call.
        if (this.accessoryConfig == null) {
            accessoryConfig = Model.controller()
                    .accessoryConfigFor(id(), assemblyId);
        }
        return accessoryConfig;
    }

    public ShadeConfig shadeConfig() {
        if (this.shadeConfig == null) {
            // An item without a dressing id gets NO_CONFIG without asking the controller, and that
            // value is cached like a fetched one.
            shadeConfig = dressingId.isPresent() ?
                          Model.controller()
                          .shadeConfigFor(dressingId.get()) :
                          ShadeConfig.NO_CONFIG;
        }
        return shadeConfig;
    }

    public int detailsCount() {
        // Counts one per present attribute among eleven optional details and parcel count, plus
        // one per dynamic field. For example, x, y, z and colors present with two dynamic fields
        // give 4 + 2 = 6; overall sizes, excesses, provider, family and subfamily are not counted.
        int count = 0;
        count += hasX()        ? 1 : 0;
        count += hasY()        ? 1 : 0;
        count += hasZ()        ? 1 : 0;
        count += hasDiameter() ? 1 : 0;
        count += hasVolume()   ? 1 : 0;
        count += hasWeight()   ? 1 : 0;
        count += hasMaxLoad()  ? 1 : 0;
        count += hasSymbols()  ? 1 : 0;
        count += hasSize()     ? 1 : 0;
        count += hasColors()   ? 1 : 0;
        count += hasMaterials()? 1 : 0;
        // Adds 1 only when a parcel count is present, written inverted but equivalent to the lines
        // above.
        count += !hasParcelCount() ? 0 : 1;
        count += dynamicFields.size();
        return count;
    }

    /**
     * The reference as loaded, before option or configuration overriders touch it.
     */
    public String rawReference() {
        return reference;
    }

    /**
     * Reference with the selected option and the configuration overriders applied.
     */
    @Override
    public String reference() {
        // The selected option first turns the raw reference into its option reference, then the
        // linked configuration's overriders may replace that; unlinked items stop after the option
        // step.
        String refInOption = option.selected().reference(this.reference);
        return configuration() != null ?
            configuration().overriders().referenceOf(this, refInOption) :
            refInOption;
    }

    /**
     * Furniture has no categories string.
     */
    @Override
    public Optional<String> categoriesAsString() {
        // Always absent for furniture.
        return Optional.<String>absent();
    }

    /** Set option. */
    @Override
    public void setOptionItemId(Optional<Long> optionItemId) {
        this.optionItemId = optionItemId;
    }

    /**
     * Short description.
     */
    public Optional<String> shortDescription() {
        return shortDescription;
    }

    /**
     * Description.
     */
    public Optional<String> description() {
        return description;
    }

    /**
     * Url.
     */
    public Optional<String> url() {
        return url;
    }

    /**
     * Is a usable url set ?
     */
    public boolean hasUrl() {
        // A url value without a scheme, as judged by UrlUtils, is treated as unusable.
        return url.isPresent()
               && UrlUtils.hasUrlScheme(url.get());
    }

    /**
     * Number of comments.
     */
    public int getCommentsNumber() {
        return commentsNumber;
    }

    /**
     * Popularity.
     */
    public float getPopularity() {
        return popularity;
    }

    /**
     * Structure used by the item.
     */
    public long getStructureId() {
        return structureId;
    }

    /**
     * Dressing identifier.
     */
    public Optional<Long> getDressingId() {
        return dressingId;
    }

    /**
     * Default theme identifier.
     */
    public Optional<Long> defaultThemeId() {
        return defaultThemeId;
    }

    /**
     * Assembly identifier.
     */
    public Optional<Long> assemblyId() {
        return assemblyId;
    }

    /**
     * Collection where this furniture is included.
     */
    public final boolean hasCollection() {
        return collection.isPresent();
    }

    public final Optional<FCollection> collection() {
        return collection;
    }

    /**
     * copy() uses this to reattach the source item's collection object.
     */
    public final void setCollection(Optional<FCollection> collection) {
        this.collection = collection;
    }

    /** Price, with the selected option applied if asked. */
    public Optional<BigDecimal> rawPrice(boolean enableOptions) {
        // With options enabled, the selected option derives the price from the base price;
        // otherwise the base price is returned untouched.
        return enableOptions ? option.selected().price(price) : price;
    }

    /** Ecotax, with the selected option applied if asked. */
    public Optional<BigDecimal> rawEcotax(boolean enableOptions) {
        // Same rule as rawPrice, applied to the ecotax.
        return enableOptions ?
               option.selected().ecotax(ecotax) :
               ecotax;
    }

    /**
     * Optional symbols codes, one character per symbol.
     */
    public boolean hasSymbols() {
        return symbols.isPresent();
    }

    /**
     * Optional symbols codes, one character per symbol.
     */
    public Optional<String> symbols() {
        return symbols;
    }

    /** Symbols as List. */
    public List<String> symbolsAsList() {
        // Splits the symbols string into one-character strings in order; for example "AB" gives
        // "A" then "B", and absent symbols give an empty list.
        List<String> list = Lists.newArrayList();
        if (hasSymbols()) {
            for (int index = 0; index < symbols.get().length(); index++)
                list.add(String.valueOf(symbols.get().charAt(index)));
        }
        return list;
    }

    /**
     * X size.
     */
    public Optional<BigDecimal> getX() {
        return x;
    }

    /**
     * When unit is true, the unit text comes from the catalog's measurement system string key; Y
     * and Z below follow the same pattern.
     */
    public String getXAsString(boolean unit) {
        return PriceFormat.format(
               x,
               unit ?
               Optional.of(
               Model.instance().text(catalog().measurementSystem().associatedStringKey())) :
               Optional.<String>absent(),
               1);
    }

    public boolean hasX() {
        return getX().isPresent();
    }

    /**
     * Y size.
     */
    public Optional<BigDecimal> getY() {
        return y;
    }

    public String getYAsString(boolean unit) {
        return PriceFormat.format(
               y,
               unit ?
               Optional.of(
               Model.instance().text(catalog().measurementSystem().associatedStringKey())) :
               Optional.<String>absent(),
               1);
    }

    public boolean hasY() {
        return getY().isPresent();
    }

    /**
     * Z size.
     */
    public Optional<BigDecimal> getZ() {
        return z;
    }

    public String getZAsString(boolean unit) {
        return PriceFormat.format(
               z,
               unit ?
               Optional.of(
               Model.instance().text(catalog().measurementSystem().associatedStringKey())) :
               Optional.<String>absent(),
               1);
    }

    public boolean hasZ() {
        return getZ().isPresent();
    }

    /**
     * Global x.
     */
    public Optional<BigDecimal> getXOverall() {
        return xOverall;
    }

    /**
     * Global y.
     */
    public Optional<BigDecimal> getYOverall() {
        return yOverall;
    }

    /**
     * Global z.
     */
    public Optional<BigDecimal> getZOverall() {
        return zOverall;
    }

    public Optional<BigDecimal> getLeftExcess() {
        return leftExcess;
    }

    public Optional<BigDecimal> getFrontExcess() {
        return frontExcess;
    }

    public Optional<BigDecimal> getUpExcess() {
        return upExcess;
    }

    public final Optional<BigDecimal> diameter() {
        return diameter;
    }

    /**
     * Uses the catalog's measurement system unit like X, Y and Z, but passes 2 as the last
     * argument instead of 1.
     */
    public final String diameterAsString(boolean unit) {
        return PriceFormat.format(
               diameter,
               unit ?
               Optional.of(
               Model.instance().text(catalog().measurementSystem().associatedStringKey())) :
               Optional.<String>absent(),
               2);
    }

    public boolean hasDiameter() {
        return diameter().isPresent();
    }

    public final Optional<BigDecimal> volume() {
        return volume;
    }

    /**
     * The unit text here comes from the fixed volume unit string, not the catalog's measurement
     * system.
     */
    public final String volumeAsString(boolean unit) {
        return PriceFormat.format(
               volume,
               unit ?
               Optional.of(
               Model.instance().text(Strings.FURNITURE_VOLUME_UNIT)) :
               Optional.<String>absent(),
               2);
    }

    public boolean hasVolume() {
        return volume().isPresent();
    }

    public final Optional<BigDecimal> weight() {
        return weight;
    }

    /**
     * Always appends the weight unit, unlike the other formatters, which take a flag.
     */
    public final String weightAsStringWithUnit() {
        return PriceFormat.format(
               weight,
               Optional.of(
               Model.instance().text(Strings.FURNITURE_WEIGHT_UNIT)),
               2);
    }

    public boolean hasWeight() {
        return weight().isPresent();
    }

    public final Optional<BigDecimal> maxLoad() {
        return maxLoad;
    }

    /**
     * Max load shares the weight unit string.
     */
    public final String maxLoadAsString(boolean unit) {
        return PriceFormat.format(
               maxLoad,
               unit ?
               Optional.of(
               Model.instance().text(Strings.FURNITURE_WEIGHT_UNIT)) :
               Optional.<String>absent(),
               2);
    }

    public boolean hasMaxLoad() {
        return maxLoad().isPresent();
    }

    public final Optional<String> size() {
        return size;
    }

    public boolean hasSize() {
        return size().isPresent();
    }

    public final Optional<String> materials() {
        return materials;
    }

    public boolean hasMaterials() {
        return materials().isPresent();
    }

    public final Optional<String> colors() {
        return color;
    }

    public boolean hasColors() {
        return color.isPresent();
    }

    public final Optional<String> providerName() {
        return providerName;
    }

    public boolean hasProviderName() {
        return providerName.isPresent();
    }

    public final Optional<String> family() {
        return family;
    }

    public boolean hasFamily() {
        return family.isPresent();
    }

    public final Optional<String> subfamily() {
        return subfamily;
    }

    public boolean hasSubfamily() {
        return subfamily.isPresent();
    }

    /**
     * Throws when no parcel count is present; check hasParcelCount() first.
     */
    public final int parcelCount() {
        return parcelCount.get();
    }

    public boolean hasParcelCount() {
        return parcelCount.isPresent();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean equalsInternal(CategoryChild child) {
        // Furniture adds only the current variant to the base equality, so the same item with
        // different selected variants is not equal; the cast assumes child is a Furniture.
        return ObjectUtils.equal(currentVariant,
                        ((Furniture) child).currentVariant);
    }

    /**
     * Base price, or null when there is none.
     */
    @Override
    public BigDecimal sortingPrice() {
        // Uses the base price without any option applied, and null stands for no price when
        // sorting.
        return price.orNull();
    }

    @Override
    public boolean isCompatible() {
        // Every furniture reports itself compatible.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Map<Long, EcolixOption> ecolixOptions() {
        // Returns the live map, which callers fill and copy() duplicates entry by entry.
        return ecolixOptions;
    }

    /**
     * Mutable holder that loading code or copy() fills before passing it to the Furniture
     * constructor, which reads every field below.
     */
    public static class FurnitureTempData extends CategoryChildTempData {
        public String reference;
        public Optional<String> shortDescription;
        public Optional<String> description;
        public Optional<String> url;
        public int              commentsNumber;
        public float            popularity;
        public long             structureId;
        public Optional<Long>   dressingId;
        public Optional<Long>   defaultThemeId;
        public Optional<Long>   assemblyId;
        public Optional<Long>   collectionId;
        public Optional<BigDecimal> price;
        public Optional<BigDecimal> ecotax;
        public Optional<String>     symbols;
        public Optional<BigDecimal> x;
        public Optional<BigDecimal> y;
        public Optional<BigDecimal> z;
        public Optional<BigDecimal> xOverall;
        public Optional<BigDecimal> yOverall;
        public Optional<BigDecimal> zOverall;
        public Optional<BigDecimal> leftExcess;
        public Optional<BigDecimal> frontExcess;
        public Optional<BigDecimal> upExcess;
        public Optional<BigDecimal> diameter;
        public Optional<BigDecimal> volume;
        public Optional<BigDecimal> weight;
        public Optional<BigDecimal> maxLoad;
        public Optional<String>     size;
        public Optional<String>     materials;
        public Optional<String>     color;
        public Optional<String>     providerName;
        public Optional<String>     family;
        public Optional<String>     subfamily;
        public Optional<Integer>    parcelCount;
        /**
         * Created with the holder and final, so callers fill them in place, as copy() does through
         * mergeWith.
         */
        public final ParametricConfiguration.ParametricTempData parametricTempData = new ParametricConfiguration.ParametricTempData();
        public final VolumeCheckerWorkspace.VolumeCheckerWorkspaceTempData volumeCheckerTempData = new VolumeCheckerWorkspace.VolumeCheckerWorkspaceTempData();
        public boolean displayPrice;
        public boolean isRoom;
        public boolean isDisplayable;

        @Override
        public final void initAsEmpty() {
            // The base part is reset first; then every Optional becomes absent, counters become
            // zero, flags become false and structureId is set to -1.
            super.initAsEmpty();
            reference           = "";
            shortDescription    = Optional.absent();
            description         = Optional.absent();
            url                 = Optional.absent();
            commentsNumber      = 0;
            popularity          = 0;
            structureId         = -1;
            dressingId          = Optional.absent();
            defaultThemeId      = Optional.absent();
            assemblyId          = Optional.absent();
            collectionId        = Optional.absent();
            price               = Optional.absent();
            ecotax              = Optional.absent();
            symbols             = Optional.absent();
            x                   = Optional.absent();
            y                   = Optional.absent();
            z                   = Optional.absent();
            xOverall            = Optional.absent();
            yOverall            = Optional.absent();
            zOverall            = Optional.absent();
            leftExcess          = Optional.absent();
            frontExcess         = Optional.absent();
            upExcess            = Optional.absent();
            diameter            = Optional.absent();
            volume              = Optional.absent();
            weight              = Optional.absent();
            maxLoad             = Optional.absent();
            size                = Optional.absent();
            materials           = Optional.absent();
            color               = Optional.absent();
            providerName        = Optional.absent();
            family              = Optional.absent();
            subfamily           = Optional.absent();
            parcelCount         = Optional.absent();
            displayPrice        = false;
            isDisplayable       = false;
            isRoom              = false;
        }

    }

}
