/*
 * Builds an immutable catalog description from a mutable CatalogTempData carrier. Only the photo
 * and the symbols font URL can change later. The constructor replaces a blank dimension name or
 * currency with localized defaults from Model. It parses up to five "operator;content" strings for
 * text options and five for number options into an OptionConfiguration. It also builds the search,
 * parametric and sorting configurations from nested temp objects owned by the carrier. Identity,
 * hashing and ordering use only the id.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.catalog.MeasurementSystem;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Catalog implements PhotoableSingle, Serializable, Comparable<Catalog> {

    private final long id;
    private final String name;
    private final String shortName;
    private final String description;
    private final int companyId;
    private final String xDimensionName;
    private final String yDimensionName;
    private final String zDimensionName;
    private final String currency;
    /**
     * A value greater than zero means a primary binding exists. initAsEmpty sets -1, which means
     * none.
     */
    private final long primaryCategoryId;
    private final long secondaryCategoryId;
    private final boolean displayDatasheet;
    private final boolean displayExtendedCells;
    /**
     * May be null, and priceCoefficient() then returns 1.
     */
    private final BigDecimal defaultPriceCoefficient;

    private final PhotoStyle catalogThumbnailPhotoStyle;
    private final PhotoStyle categoryPhotoStyle;
    private final PhotoStyle partsPhotoStyle;

    private final Mode3d visualizationMode;
    private final MeasurementSystem measurementSystem;

    private final List<FurnitureDescTabs.ServerTabs> furnitureDescriptionTabs;

    /**
     * Created with the catalog and filled only by the constructor, so it is never null.
     */
    private final OptionConfiguration optionConfiguration = new OptionConfiguration();

    private final CatalogSearchConfiguration searchConfiguration;
    private final ParametricConfiguration parametricConfiguration;
    private final ItemSorting itemSorting;

    private Optional<Photo> photo = Optional.absent();
    /**
     * An Optional holding an empty string is reported as absent by symbolsFontUrl().
     */
    private Optional<String> symbolsFont = Optional.absent();

    public Catalog(final CatalogTempData data) {
        this.id = data.id;
        this.name = data.name;
        this.shortName = data.shortName;
        this.description = data.description;
        this.furnitureDescriptionTabs = data.furnitureDescriptionTabs;
        this.visualizationMode = data.visualizationMode;
        this.companyId = data.companyId;
        this.catalogThumbnailPhotoStyle = data.catalogThumbnailPhotoStyle;
        this.categoryPhotoStyle = data.categoryPhotoStyle;
        this.partsPhotoStyle = data.partsPhotoStyle;
        // A null or empty name takes the Model text for the axis. For example, xDimensionName ""
        // becomes the CATALOG_DEFAULT_DIMENSION_X text, so Model.instance() must be usable
        // whenever a name is blank.
        this.xDimensionName = data.xDimensionName != null && !data.xDimensionName.isEmpty() ? data.xDimensionName
                : Model.instance().text(Strings.CATALOG_DEFAULT_DIMENSION_X);
        this.yDimensionName = data.yDimensionName != null && !data.yDimensionName.isEmpty() ? data.yDimensionName
                : Model.instance().text(Strings.CATALOG_DEFAULT_DIMENSION_Y);
        this.zDimensionName = data.zDimensionName != null && !data.zDimensionName.isEmpty() ? data.zDimensionName
                : Model.instance().text(Strings.CATALOG_DEFAULT_DIMENSION_Z);
        // The same fallback applies to the currency. initAsEmpty sets "", so an unfilled carrier
        // always gets CURRENCY_DEFAULT.
        this.currency = data.currency != null && !data.currency.isEmpty() ? data.currency
                : Model.instance().text(Strings.CURRENCY_DEFAULT);
        this.primaryCategoryId = data.primaryCategoryId;
        this.secondaryCategoryId = data.secondaryCategoryId;
        this.displayDatasheet = data.displayDatasheet;
        this.displayExtendedCells = data.displayExtendedCells;
        this.defaultPriceCoefficient = data.defaultPriceCoefficient;
        // The slot number becomes the map key. For example, optionString1
        // "contains;shade_categories" stores CONTAINS with SHADE_CATEGORIES under key 1, while a
        // malformed string leaves that key missing.
        optionConfiguration.addStringConfiguration(data.optionString1, 1);
        optionConfiguration.addStringConfiguration(data.optionString2, 2);
        optionConfiguration.addStringConfiguration(data.optionString3, 3);
        optionConfiguration.addStringConfiguration(data.optionString4, 4);
        optionConfiguration.addStringConfiguration(data.optionString5, 5);
        optionConfiguration.addNumberConfiguration(data.optionNumber1, 1);
        optionConfiguration.addNumberConfiguration(data.optionNumber2, 2);
        optionConfiguration.addNumberConfiguration(data.optionNumber3, 3);
        optionConfiguration.addNumberConfiguration(data.optionNumber4, 4);
        optionConfiguration.addNumberConfiguration(data.optionNumber5, 5);
        this.measurementSystem = data.measurementSystem;
        // The nested temp objects are final members of the carrier, so they exist even when the
        // caller never filled them.
        searchConfiguration = new CatalogSearchConfiguration(data.searchTempData);
        parametricConfiguration = new ParametricConfiguration(data.parametricTempData);
        itemSorting = new ItemSorting(data.sortingTempData);
    }

    public String getName() { return name; }

    public String getShortName() { return shortName; }

    public String getDescription() { return description; }

    @Override
    public Optional<Photo> photo() { return photo; }

    @Override
    public void setPhoto(final Optional<Photo> photo) {
        this.photo = photo;
    }

    /**
     * Identifies the catalog to the file layer by type and id.
     */
    @Override public Pair<FileableType, Long> getFileableInfo() {
        return new Pair<>(FileableType.FILEABLE_TYPE_CATALOG, getId());
    }

    public List<FurnitureDescTabs.ServerTabs> getFurnitureDescriptionTabs() { return furnitureDescriptionTabs; }

    public Mode3d getVisualizationMode() { return visualizationMode; }

    public PhotoStyle catalogThumbnailPhotoStyle() { return catalogThumbnailPhotoStyle; }

    public PhotoStyle categoryPhotoStyle() { return categoryPhotoStyle; }

    public PhotoStyle partsPhotoStyle() { return partsPhotoStyle; }

    public long getId() {
        return id;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String xDimensionName() { return xDimensionName; }

    public String yDimensionName() { return yDimensionName; }

    public String zDimensionName() { return zDimensionName; }

    public final MeasurementSystem measurementSystem() { return measurementSystem; }

    public CatalogSearchConfiguration searchConfiguration() { return searchConfiguration; }

    public ParametricConfiguration parametricConfiguration() { return parametricConfiguration; }

    public ItemSorting sorting() { return itemSorting; }

    /**
     * @return the raw currency defined for this catalog
     */
    public String safeCurrency() {
        return currency;
    }

    /**
     * @return the currency this catalog should use
     */
    public String currency() {
        // The result comes from Model using this catalog. safeCurrency() returns the stored value,
        // with the default already applied.
        return Model.instance().correctedCurrency(this);
    }

    public final long primaryBinding() { return primaryCategoryId; }

    /**
     * Zero and negative ids, including the -1 set by initAsEmpty, mean there is no binding.
     */
    public final boolean hasPrimaryBinding() { return primaryCategoryId > 0; }

    public final long secondaryBinding() { return secondaryCategoryId; }

    /**
     * Same rule as hasPrimaryBinding, applied to the secondary category id.
     */
    public final boolean hasSecondaryBinding() { return secondaryCategoryId > 0; }

    public final boolean datasheet() { return displayDatasheet; }

    public final boolean extendedCells() { return displayExtendedCells; }

    public BigDecimal priceCoefficient() {
        // A null coefficient is treated as BigDecimal.ONE.
        return defaultPriceCoefficient == null ? BigDecimal.ONE : defaultPriceCoefficient;
    }

    public OptionConfiguration optionConfiguration() { return optionConfiguration; }

    public Optional<String> symbolsFontUrl() {
        // Example: Optional.of("") gives absent, and Optional.of("font.ttf") is returned as is.
        return symbolsFont.isPresent() && !symbolsFont.get().isEmpty() ? symbolsFont : Optional.absent();
    }

    public void setSymbolsFontUrl(final Optional<String> symbolsFont) { this.symbolsFont = symbolsFont; }

    @Override
    public boolean equals(final Object object) {
        // Requires exactly Catalog.class, so an instance of a subclass never equals a Catalog,
        // even with the same id.
        return object != null && object.getClass() == Catalog.class && ((Catalog) object).getId() == getId();
    }

    @Override
    public int hashCode() {
        // Casts the long id to int, so ids that differ by 2^32 collide. This stays consistent with
        // equals.
        return (int) getId();
    }

    @Override
    public int compareTo(final Catalog catalog) {
        // Orders by id alone, so two Catalog instances compare as 0 exactly when equals holds.
        return Long.valueOf(getId()).compareTo(catalog.getId());
    }

    /**
     * Maps option positions 1 to 5 to a parsed operator and field content. Text and number options
     * use separate maps, so the same position can hold one of each.
     */
    public static final class OptionConfiguration implements Serializable {
        /**
         * Names the catalog values a text option can test. The parser matches each by its
         * lowercase server value.
         */
        public enum StringFieldContent {

            ALL_ACCESSORIES_REFERENCES("all_accessories_references"),

            ALL_SHADE_CATEGORIES("all_shade_categories"),

            EVERYTHING_WITHOUT_CANDIDATES_SHADE_CATEGORIES("everything_without_candidates_shade_categories"),

            FURNITURE_REFERENCE("furniture_reference"),

            STRUCTURE_SHADE_CATEGORIES("structure_shade_categories"),

            SHADE_CATEGORIES("shade_categories")

            ;

            private final String serverValue;

            StringFieldContent(final String serverValue) {
                this.serverValue = serverValue;
            }

            /**
             * Only the input is lowercased, so matching ignores the input's case. For example,
             * "Furniture_Reference" gives FURNITURE_REFERENCE. An unknown value throws
             * IllegalArgumentException, and a null value throws NullPointerException.
             */
            public static StringFieldContent fromValue(final String value) {
                final String lowerValue = value.toLowerCase();
                for (final StringFieldContent content : StringFieldContent.values()) {
                    if (content.serverValue.equals(lowerValue)) return content;
                }
                throw new IllegalArgumentException("Unrecognized string content : " + lowerValue);
            }

        }

        /**
         * Names the numeric values a number option can test. It is parsed the same way as
         * StringFieldContent.
         */
        public enum NumberFieldContent {

            DOOR_HEIGHT("door_height"),

            DOOR_WIDTH("door_width")

            ;

            private final String serverValue;

            NumberFieldContent(final String serverValue) {
                this.serverValue = serverValue;
            }

            /**
             * Matching ignores the input's case. For example, "DOOR_WIDTH" gives DOOR_WIDTH, and
             * any other value throws IllegalArgumentException.
             */
            public static NumberFieldContent fromValue(final String value) {
                final String lowerValue = value.toLowerCase();
                for (final NumberFieldContent content : NumberFieldContent.values()) {
                    if (content.serverValue.equals(lowerValue))
                        return content;
                }
                throw new IllegalArgumentException("Unrecognized number field content : " + lowerValue);
            }

        }

        /**
         * Comparison operators of an option. The symbols "=", "<=" and ">=" are marked classic,
         * and the word operators are not.
         */
        public enum Operator {

            CONTAINS("contains", false),

            CONTAINS_WITH_HIGHEST_PRICE("contains_withhighestprice", false),

            EQUALS("=", true),

            LESS_OR_EQUALS("<=", true),

            MORE_OR_EQUALS(">=", true),

            STARTS_WITH("startswith", false),

            ;

            private final String serverValue;
            /**
             * True only for EQUALS, LESS_OR_EQUALS and MORE_OR_EQUALS.
             */
            private final boolean isClassic;

            Operator(final String serverValue, final boolean isClassic) {
                this.serverValue = serverValue;
                this.isClassic = isClassic;
            }

            public final boolean isClassic() {
                return isClassic;
            }

            /**
             * The value is lowercased before matching, so "StartsWith" gives STARTS_WITH, and
             * "CONTAINS_WithHighestPrice" gives CONTAINS_WITH_HIGHEST_PRICE.
             */
            public static Operator fromValue(final String value) {
                final String lowerValue = value.toLowerCase();
                for (final Operator operator : Operator.values()) {
                    if (operator.serverValue.equals(lowerValue))
                        return operator;
                }
                throw new IllegalArgumentException("Unrecognized operator : " + lowerValue);
            }

        }

        /**
         * Pairs an operator with a numeric content. The constructor is private, so only
         * addNumberConfiguration creates instances.
         */
        public static final class NumberFieldConfiguration implements Serializable {
            public final Operator operator;
            public final NumberFieldContent numberContent;

            private NumberFieldConfiguration(final Operator operator, final NumberFieldContent numberContent) {
                this.operator = operator;
                this.numberContent = numberContent;
            }
        }

        /**
         * Pairs an operator with a text content. The constructor is private, so only
         * addStringConfiguration creates instances.
         */
        public static final class StringFieldConfiguration implements Serializable {
            public final Operator operator;
            public final StringFieldContent stringContent;

            private StringFieldConfiguration(final Operator operator, final StringFieldContent stringContent) {
                this.operator = operator;
                this.stringContent = stringContent;
            }
        }

        /**
         * Keyed by option position. The HashMap gives no order to the values() views.
         */
        private final Map<Integer, StringFieldConfiguration> stringConfigurations = Maps.newHashMap();
        private final Map<Integer, NumberFieldConfiguration> numberConfigurations = Maps.newHashMap();

        /**
         * Returns null when the slot was never given or its string failed to parse.
         */
        public final StringFieldConfiguration stringConfiguration(final int i) {
            return stringConfigurations.get(i);
        }

        /**
         * Returns the live values view of the map, in no defined order.
         */
        public final Collection<StringFieldConfiguration> stringConfigurations() {
            return stringConfigurations.values();
        }

        /**
         * Returns null for a position with no valid number option.
         */
        public final NumberFieldConfiguration numberConfiguration(final int i) {
            return numberConfigurations.get(i);
        }

        public final Collection<NumberFieldConfiguration> numberConfigurations() {
            return numberConfigurations.values();
        }

        /**
         * A null string leaves the slot empty. Splitting on ";" must give exactly two parts, so ""
         * gives one part, "contains;" gives one part (trailing empties are dropped) and "a;b;c"
         * gives three, and all are skipped.
         */
        private void addStringConfiguration(final String str, final int position) {
            if (str == null)
                return;

            final String[] parts = str.split(";");
            if (parts.length != 2)
                return;

            // The operator is parsed before the content. A failure in either prints the stack
            // trace and leaves the position unset instead of stopping the construction.
            try {
                stringConfigurations.put(position, new StringFieldConfiguration(Operator.fromValue(parts[0]),
                        StringFieldContent.fromValue(parts[1])));
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        /**
         * Follows the rules of addStringConfiguration. For example, "<=;door_height" stores
         * LESS_OR_EQUALS with DOOR_HEIGHT, and ">=;depth" prints a trace and stores nothing.
         */
        private void addNumberConfiguration(final String str, final int position) {
            if (str == null)
                return;

            final String[] parts = str.split(";");
            if (parts.length != 2)
                return;

            try {
                numberConfigurations.put(position, new NumberFieldConfiguration(Operator.fromValue(parts[0]),
                        NumberFieldContent.fromValue(parts[1])));
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Mutable carrier that a caller fills before passing it to the Catalog constructor. The three
     * nested temp objects are created with it and cannot be replaced.
     */
    public static final class CatalogTempData {
        public long id;
        public String name;
        public String shortName;
        public String description;
        public List<FurnitureDescTabs.ServerTabs> furnitureDescriptionTabs;
        public Mode3d visualizationMode;
        public PhotoStyle catalogThumbnailPhotoStyle;
        public PhotoStyle categoryPhotoStyle;
        public PhotoStyle partsPhotoStyle;
        public int companyId;
        public String xDimensionName;
        public String yDimensionName;
        public String zDimensionName;
        public String currency;
        public long primaryCategoryId;
        public long secondaryCategoryId;
        public boolean displayDatasheet;
        public boolean displayExtendedCells;
        public BigDecimal defaultPriceCoefficient;
        /**
         * Each string is expected as "operator;content", with the operator first, such as
         * "=;furniture_reference".
         */
        public String optionString1, optionString2, optionString3, optionString4, optionString5;
        public String optionNumber1, optionNumber2, optionNumber3, optionNumber4, optionNumber5;
        public MeasurementSystem measurementSystem;
        public final CatalogSearchConfiguration.CatalogSearchConfigurationTemp searchTempData = new CatalogSearchConfiguration.CatalogSearchConfigurationTemp();
        public final ParametricConfiguration.ParametricTempData parametricTempData = new ParametricConfiguration.ParametricTempData();
        public final ItemSorting.ItemSortingTempData sortingTempData = new ItemSorting.ItemSortingTempData();

        /**
         * The -1 ids make both binding checks false. The empty dimension names and currency make
         * the constructor use the Model defaults, and the empty option strings leave every option
         * slot unset.
         */
        public final void initAsEmpty() {
            id = -1;
            name = "";
            shortName = "";
            description = "";
            furnitureDescriptionTabs = Lists.newArrayList();
            visualizationMode = Mode3d.VIEWER;
            catalogThumbnailPhotoStyle  = PhotoStyle.FIT_CENTER;
            categoryPhotoStyle = PhotoStyle.FIT_CENTER;
            partsPhotoStyle = PhotoStyle.FIT_CENTER;
            companyId = -1;
            xDimensionName = "";
            yDimensionName = "";
            zDimensionName = "";
            currency = "";
            primaryCategoryId = -1;
            secondaryCategoryId = -1;
            displayDatasheet = true;
            defaultPriceCoefficient = BigDecimal.ONE;
            optionString1 = "";
            optionString2 = "";
            optionString3 = "";
            optionString4 = "";
            optionString5 = "";
            optionNumber1 = "";
            optionNumber2 = "";
            optionNumber3 = "";
            optionNumber4 = "";
            optionNumber5 = "";
            measurementSystem = MeasurementSystem.METRIC;
            // Resets the nested search and sorting temp data as well. These objects are final and
            // are reset in place, not replaced.
            searchTempData.initAsEmpty();
            sortingTempData.initAsEmpty();
        }
    }

}
