/*
 * Chooses one Option for an Optionable from a sorted list of candidates, each pairing an option
 * with the conditions under which it applies. initialize stores and sorts the candidates and then
 * runs refreshSelection. refreshSelection rebuilds the optionable's current facts: the furniture
 * variant reference, the joined shade references, and up to five string and five number values
 * derived from the catalog's option configuration. It tests each candidate against them in sorted
 * order. The first match wins, or, when any string field uses the highest-price operator, all
 * matches are gathered and the most expensive is kept; selected() returns DEFAULT_OPTION when
 * nothing matched.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.objects.runtime.BaseThemeInstance.ThemeItem;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Catalog.OptionConfiguration.NumberFieldConfiguration;
import com.talrerel.osmose.core.model.objects.server.Catalog.OptionConfiguration.Operator;
import com.talrerel.osmose.core.model.objects.server.Catalog.OptionConfiguration.StringFieldConfiguration;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.model.objects.server.Option;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class OptionManager implements Serializable {

    /**
     * Theme-item sets that refreshSelection may need; only the kinds named by the catalog's string
     * configurations are gathered on a given refresh.
     */
    private enum DataToProcess {

        ALL_THEME_ITEMS,
        MY_THEME_ITEMS,
        STRUCTURE_THEME_ITEMS,
        NO_CANDIDATES_THEME_ITEMS
    }

    /**
     * Holds the sets gathered during one refreshSelection call, keyed by kind; values are stored
     * as Object and cast back on read.
     */
    private static class ProcessedData {

        private final Map<DataToProcess, Object> processedData = Maps.newHashMap();

        private void put(DataToProcess object, Object processedObject) {
            processedData.put(object, processedObject);
        }

        /**
         * Unchecked cast back to a theme-item set; returns null for a kind that was not put during
         * this refresh.
         */
        private Set<BaseThemeInstance.ThemeItem> asThemeItems(DataToProcess object) {
            return (Set<BaseThemeInstance.ThemeItem>) processedData.get(object);
        }
    }


    /**
     * Sentinel with id -1 and every optional part absent; refreshSelection resets to it before
     * matching, so it is what selected() returns when no candidate passes.
     */
    private static final Option DEFAULT_OPTION = new Option(-1, Optional.absent(), Optional.absent(), Optional.absent());

    /**
     * Number of numbered fields in OptionParams; the compute and validate loops run from 1 to
     * these counts, and the field getters only map 1 to 5 and throw for any other index.
     */
    private static final int NUMBER_FIELD_COUNT = 5;
    private static final int STRING_FIELD_COUNT = 5;

    /**
     * Conditions under which a candidate's option applies. A null field sets no condition; a
     * non-null variant or shadeReferences must equal the computed value exactly, and a non-null
     * numbered field must pass the catalog operator for that field index against the computed
     * value.
     */
    public static class OptionParams implements Serializable, Comparable<OptionParams> {

        /**
         * Compared first in compareTo, so sorted candidates are grouped by item id; matching
         * itself never reads it.
         */
        public final long itemId;

        public String string1;
        public String string2;
        public String string3;
        public String string4;
        public String string5;

        public Double number1;
        public Double number2;
        public Double number3;
        public Double number4;
        public Double number5;
        public String variant;
        /**
         * Compared with the '|'-joined references of the optionable's theme items in natural
         * string order, for example "A|B" for items referenced B and A.
         */
        public String shadeReferences;

        public OptionParams(long itemId) {
            this.itemId = itemId;
        }

        @Override
        public boolean equals(Object o) {
            boolean asExpected;
            if (o == null)
                asExpected = false;
            else if (o.getClass() != this.getClass())
                asExpected = false;
            else {
                final OptionParams other = (OptionParams) o;
                // Uses the same thirteen fields as hashCode and compareTo.
                asExpected = ObjectUtils.equal(this.itemId, other.itemId)
                        && ObjectUtils.equal(this.variant, other.variant)
                        && ObjectUtils.equal(this.shadeReferences, other.shadeReferences)
                        && ObjectUtils.equal(this.string1, other.string1) && ObjectUtils.equal(this.string2, other.string2)
                        && ObjectUtils.equal(this.string3, other.string3) && ObjectUtils.equal(this.string4, other.string4)
                        && ObjectUtils.equal(this.string5, other.string5) && ObjectUtils.equal(this.number1, other.number1)
                        && ObjectUtils.equal(this.number2, other.number2) && ObjectUtils.equal(this.number3, other.number3)
                        && ObjectUtils.equal(this.number4, other.number4) && ObjectUtils.equal(this.number5, other.number5);
            }
            return asExpected;
        }

        @Override
        public int hashCode() {
            int hash = 0;
            hash = ObjectUtils.hash(hash, this.itemId);
            hash = ObjectUtils.hash(hash, this.variant);
            hash = ObjectUtils.hash(hash, this.shadeReferences);
            hash = ObjectUtils.hash(hash, this.string1);
            hash = ObjectUtils.hash(hash, this.string2);
            hash = ObjectUtils.hash(hash, this.string3);
            hash = ObjectUtils.hash(hash, this.string4);
            hash = ObjectUtils.hash(hash, this.string5);
            hash = ObjectUtils.hash(hash, this.number1);
            hash = ObjectUtils.hash(hash, this.number2);
            hash = ObjectUtils.hash(hash, this.number3);
            hash = ObjectUtils.hash(hash, this.number4);
            hash = ObjectUtils.hash(hash, this.number5);
            return hash;
        }

        @Override
        public int compareTo(OptionParams otherParams) {
            // Ordering is item id, then variant, shade references, the five strings and the five
            // numbers; this order decides which candidate refreshSelection meets first, and so
            // which option wins when highest price is off.
            int comparison = ObjectUtils.compare(this.itemId, otherParams.itemId);
            if (comparison == 0) {
                comparison = ObjectUtils.compareStrings(this.variant, otherParams.variant);
            }
            if (comparison == 0) {
                comparison = ObjectUtils.compareStrings(this.shadeReferences, otherParams.shadeReferences);
            }
            if (comparison == 0) {
                comparison = ObjectUtils.compareStrings(this.string1, otherParams.string1);
            }
            if (comparison == 0) {
                comparison = ObjectUtils.compareStrings(this.string2, otherParams.string2);
            }
            if (comparison == 0) {
                comparison = ObjectUtils.compareStrings(this.string3, otherParams.string3);
            }
            if (comparison == 0) {
                comparison = ObjectUtils.compareStrings(this.string4, otherParams.string4);
            }
            if (comparison == 0) {
                comparison = ObjectUtils.compareStrings(this.string5, otherParams.string5);
            }
            if (comparison == 0) {
                comparison = ObjectUtils.compare(this.number1, otherParams.number1);
            }
            if (comparison == 0) {
                comparison = ObjectUtils.compare(this.number2, otherParams.number2);
            }
            if (comparison == 0) {
                comparison = ObjectUtils.compare(this.number3, otherParams.number3);
            }
            if (comparison == 0) {
                comparison = ObjectUtils.compare(this.number4, otherParams.number4);
            }
            if (comparison == 0) {
                comparison = ObjectUtils.compare(this.number5, otherParams.number5);
            }
            return comparison;
        }
    }

    /**
     * Pairs an option with its conditions; sorting is by params first, so candidates with
     * identical params fall back to Option.compareTo.
     */
    public static final class Candidate implements Serializable, Comparable<Candidate> {

        public final OptionParams params;
        public final Option option;

        public Candidate(Option option, OptionParams params) {
            this.option = option;
            this.params = params;
        }

        @Override
        public final boolean equals(Object o) {
            boolean asExpected;
            if (o == null)
                asExpected = false;
            else if (o.getClass() != this.getClass())
                asExpected = false;
            else {
                final Candidate other = (Candidate) o;
                asExpected = ObjectUtils.equal(this.params, other.params) && ObjectUtils.equal(this.option, other.option);
            }
            return asExpected;
        }

        @Override
        public final int hashCode() {
            int hash = 0;
            hash = ObjectUtils.hash(hash, this.params);
            hash = ObjectUtils.hash(hash, this.option);
            return hash;
        }

        @Override
        public final int compareTo(Candidate o) {
            int comparison = this.params.compareTo(o.params);
            if (comparison == 0) {
                comparison = this.option.compareTo(o.option);
            }
            return comparison;
        }
    }

    /**
     * The item whose catalog, shades, variant and parametric data feed each refresh.
     */
    private final Optionable optionable;

    /**
     * Kept sorted by initialize. It starts empty, so another manager's no-candidates pass counts
     * this optionable as having none even before initialize runs.
     */
    private List<Candidate> candidates = Lists.newArrayList();
    private Option selectedOption = DEFAULT_OPTION;

    /**
     * Set only by initialize or copied by copyIn; refreshSelection does not check it.
     */
    private boolean isInitialized;

    public OptionManager(final Optionable optionable) {
        this.optionable = optionable;
    }

    /**
     * dest keeps its own list object but receives the same Candidate objects, and the selected
     * option is copied as is rather than recomputed for dest's optionable.
     */
    public final void copyIn(final OptionManager dest) {
        dest.candidates.clear();
        dest.candidates.addAll(this.candidates);
        dest.selectedOption = this.selectedOption;
        dest.isInitialized = this.isInitialized;
    }

    public final boolean isInitialized() {
        return this.isInitialized;
    }

    /**
     * The given list itself is kept and sorted in place, so the caller sees its order change and
     * later changes to it reach this manager. Sorting must precede refreshSelection because
     * matching stops at the first hit.
     */
    public final void initialize(final List<Candidate> candidates) {
        this.candidates = candidates;
        Collections.sort(this.candidates);
        this.isInitialized = true;
        refreshSelection();
    }

    public final Option selected() {
        return this.selectedOption;
    }

    public final boolean hasCandidates() {
        return !this.candidates.isEmpty();
    }

    public final void refreshSelection() {
        final Set<Option> matchingOptions = Sets.newHashSet();
        // Reset first so a refresh with no match falls back to the default instead of keeping the
        // previous option.
        this.selectedOption = DEFAULT_OPTION;

        final Set<BaseThemeInstance.ThemeItem> myThemeItems = themeItemsOf(this.optionable);

        // The sorted set drops duplicate references and fixes their order, so the joined string is
        // stable. No items gives null, which only candidates without a shade condition accept.
        SortedSet<String> myThemeItemsReferences = Sets.newTreeSet();
        for (ThemeItem item : myThemeItems) {
            myThemeItemsReferences.add(item.reference());
        }

        final String shadeReferences = joinSortedStrings(myThemeItemsReferences);

        final Set<DataToProcess> dataToProcess = Sets.newHashSet();
        // Turned on by any string field using CONTAINS_WITH_HIGHEST_PRICE; it makes the loop below
        // gather every match instead of stopping at the first.
        boolean highestPrice = false;
        // Without a catalog no sets are gathered, highestPrice stays false and the computed value
        // maps come back empty.
        if (this.optionable.catalog() != null) {
        for (StringFieldConfiguration stringConfiguration : this.optionable.catalog().optionConfiguration().stringConfigurations()) {
            switch (stringConfiguration.stringContent) {
                case ALL_SHADE_CATEGORIES:
                    dataToProcess.add(DataToProcess.ALL_THEME_ITEMS);
                    break;
                case EVERYTHING_WITHOUT_CANDIDATES_SHADE_CATEGORIES:
                    dataToProcess.add(DataToProcess.NO_CANDIDATES_THEME_ITEMS);
                    break;
                case SHADE_CATEGORIES:
                    dataToProcess.add(DataToProcess.MY_THEME_ITEMS);
                    break;
                case STRUCTURE_SHADE_CATEGORIES:
                    dataToProcess.add(DataToProcess.STRUCTURE_THEME_ITEMS);
                    break;
                default:
                    break;
            }
            switch (stringConfiguration.operator) {
                case CONTAINS_WITH_HIGHEST_PRICE:
                    highestPrice = true;
                    break;
                default:
                    break;
            }
        }
        }

        final ProcessedData processedData = new ProcessedData();
        for (DataToProcess object : dataToProcess) {
            switch (object) {
                case ALL_THEME_ITEMS:
                    // For furniture the pool is every optionable in its configuration; otherwise
                    // it is only this one.
                    final Set<Optionable> allOptionables = this.optionable.optionableType().equals(ModelType.furniture)
                            ? this.optionable.optionablesInConfig()
                            : Sets.newHashSet(this.optionable);

                    final Set<ThemeItem> allThemeItems = Sets.newHashSet();
                    for (Optionable optionable : allOptionables) {
                        allThemeItems.addAll(themeItemsOf(optionable));
                    }
                    processedData.put(object, allThemeItems);
                    break;
                case NO_CANDIDATES_THEME_ITEMS:
                    final Set<Optionable> optionablesInConfig = this.optionable.optionableType().equals(ModelType.furniture)
                            ? this.optionable.optionablesInConfig()
                            : Sets.newHashSet(this.optionable);

                    final Set<BaseThemeInstance.ThemeItem> noCandidatesThemeItems = Sets.newHashSet();
                    for (final Optionable optionableInConfig : optionablesInConfig) {
                        // This optionable always counts; others count only when their own manager
                        // holds no candidates, read straight from that manager's private list.
                        if (optionableInConfig == this.optionable || optionableInConfig.optionManager().candidates.isEmpty()) {
                            noCandidatesThemeItems.addAll(themeItemsOf(optionableInConfig));
                        }
                    }
                    processedData.put(object, noCandidatesThemeItems);
                    break;
                case MY_THEME_ITEMS:
                    // Reuses the set gathered at the start instead of computing it again.
                    processedData.put(object, myThemeItems);
                    break;
                case STRUCTURE_THEME_ITEMS:
                    // Items of the linked furniture; themeItemsOf turns a null furniture into an
                    // empty set.
                    processedData.put(object, themeItemsOf(this.optionable.linkedFurniture()));
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported data to process " + dataToProcess);
            }
        }

        final Optional<FurnitureVariant> furnitureVariant = this.optionable.furnitureVariant();

        // Null when there is no variant, so only candidates without a variant condition can match.
        final String candidateVariant = (furnitureVariant.isPresent()) ? furnitureVariant.get().reference() : null;
        final Map<Integer, String> stringsToValid = computeStringValues(this.optionable, processedData);
        final Map<Integer, Double> numbersToValid = computeNumberValues(this.optionable);

        // All four tests must pass. Without highest price the first passing candidate in sorted
        // order is taken and the loop stops; with it every passing option is collected.
        for (Candidate candidate : this.candidates) {
            if ((candidate.params.variant == null || candidate.params.variant.equals(candidateVariant))
                    && (candidate.params.shadeReferences == null || candidate.params.shadeReferences.equals(shadeReferences))
                    && areStringFieldsValid(candidate.params, stringsToValid) && areNumberFieldsValid(candidate.params, numbersToValid)) {
                matchingOptions.add(candidate.option);
                if (!highestPrice) {
                    break;
                }
            }
        }

        if (!matchingOptions.isEmpty()) {
            // A single match needs no price comparison.
            if (highestPrice && matchingOptions.size() > 1) {
                Option highestPriceOption = null;

                // keeps the current option unless the next one is strictly more expensive
                for (final Option option : matchingOptions) {
                    // Matches sit in a HashSet, so when prices tie the winner is whichever option
                    // the set yields first, not the first in candidate order.
                    if (highestPriceOption != null && ObjectUtils.compareOptionals(highestPriceOption.price(Optional.absent()),
                            option.price(Optional.absent())) != -1) {
                        continue;
                    }
                    highestPriceOption = option;
                }
                if (highestPriceOption != null)
                    this.selectedOption = highestPriceOption;
            } else {
                // With highest price off the loop broke on the first match, so this set holds
                // exactly one option.
                this.selectedOption = matchingOptions.iterator().next();
            }
        }
    }

    /**
     * Builds the expected value for each configured string field, keyed 1 to 5; an index with no
     * configuration gets no entry, and a missing or null entry fails any candidate that sets that
     * field. Throws for an unknown content kind.
     */
    private Map<Integer, String> computeStringValues(final Optionable optionable, final ProcessedData processedData) {
        final Map<Integer, String> result;
        final Catalog catalog = optionable.catalog();
        if (catalog == null) {
            result = Collections.emptyMap();
        } else {
            result = Maps.newHashMapWithExpectedSize(STRING_FIELD_COUNT);
            for (int i = 1; i <= STRING_FIELD_COUNT; i++) {
                final StringFieldConfiguration stringFieldConfiguration = catalog.optionConfiguration().stringConfiguration(i);
                if (stringFieldConfiguration != null) {
                    // Each shade kind reads the set refreshSelection prepared for it and joins the
                    // union of its items' categories, giving null for an empty set.
                    switch (stringFieldConfiguration.stringContent) {
                        case ALL_SHADE_CATEGORIES:
                            result.put(i, shadeCategoriesOf(processedData.asThemeItems(DataToProcess.ALL_THEME_ITEMS)));
                            break;
                        case EVERYTHING_WITHOUT_CANDIDATES_SHADE_CATEGORIES:
                            result.put(i,
                                    shadeCategoriesOf(processedData.asThemeItems(DataToProcess.NO_CANDIDATES_THEME_ITEMS)));
                            break;
                        case SHADE_CATEGORIES:
                            result.put(i, shadeCategoriesOf(processedData.asThemeItems(DataToProcess.MY_THEME_ITEMS)));
                            break;
                        case STRUCTURE_SHADE_CATEGORIES:
                            result.put(i, shadeCategoriesOf(processedData.asThemeItems(DataToProcess.STRUCTURE_THEME_ITEMS)));
                            break;
                        case ALL_ACCESSORIES_REFERENCES:
                            // Without a configuration no entry is written, so candidates setting
                            // this field fail.
                            if (optionable.linkedFurniture().configuration() != null) {
                                Collection<Accessory> accessories = optionable.linkedFurniture().configuration()
                                        .accessories().values();
                                // Sorted and de-duplicated raw references joined by '|', e.g.
                                // accessories X2, X1, X2 give "X1|X2".
                                SortedSet<String> accessoriesReferences = Sets.newTreeSet();
                                for (Accessory accessory : accessories) {
                                    accessoriesReferences.add(accessory.rawReference());
                                }
                                result.put(i, joinSortedStrings(accessoriesReferences));
                            }
                            break;
                        case FURNITURE_REFERENCE:
                            result.put(i, optionable.linkedFurniture().reference());
                            break;
                        default:
                            throw new IllegalArgumentException(
                                    "Unsupported string content : " + stringFieldConfiguration.stringContent);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks fields 1 to 5 and stops at the first failure. A null candidate value skips the field;
     * a non-null one fails when the computed value is absent, else the catalog operator for that
     * index decides, with the candidate value as first argument. A missing computed value returns
     * before the catalog is read, so a null catalog, which gives an empty map, rejects every
     * candidate that sets a string.
     */
    private boolean areStringFieldsValid(final OptionParams params, final Map<Integer, String> stringsToValid) {
        for (int i = 1; i <= STRING_FIELD_COUNT; i++) {
            final String candidateInputValue = getCandidateStringValue(i, params);
            if (candidateInputValue != null) {
                final String expectedValue = stringsToValid.get(i);
                if (expectedValue == null) {
                    return false;
                } else if (!operatorResult(candidateInputValue, expectedValue,
                        this.optionable.catalog().optionConfiguration().stringConfiguration(i).operator)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps index 1 to 5 onto string1 to string5.
     */
    private String getCandidateStringValue(final int stringFieldId, final OptionParams params) {
        final String candidateInputValue;
        switch (stringFieldId) {
            case 1:
                candidateInputValue = params.string1;
                break;
            case 2:
                candidateInputValue = params.string2;
                break;
            case 3:
                candidateInputValue = params.string3;
                break;
            case 4:
                candidateInputValue = params.string4;
                break;
            case 5:
                candidateInputValue = params.string5;
                break;
            default:
                throw new IllegalArgumentException("Unsupported string field id : " + stringFieldId);
        }
        return candidateInputValue;
    }

    /**
     * Derives door height and individual door width from parametric information, widened from
     * float. When that information is absent the entry is null, which fails any candidate setting
     * the field; an unknown content kind throws.
     */
    private Map<Integer, Double> computeNumberValues(final Optionable optionable) {
        final Map<Integer, Double> result;
        final Catalog catalog = optionable.catalog();
        if (catalog == null) {
            result = Collections.emptyMap();
        } else {
            result = Maps.newHashMapWithExpectedSize(NUMBER_FIELD_COUNT);
            final Optional<ParametricInformation> parametricInformation = optionable.parametricInformation();

            for (int i = 1; i <= NUMBER_FIELD_COUNT; i++) {
                final NumberFieldConfiguration numberFieldConfiguration = catalog.optionConfiguration().numberConfiguration(i);
                if (numberFieldConfiguration != null) {
                    switch (numberFieldConfiguration.numberContent) {
                        case DOOR_HEIGHT:
                            if (parametricInformation.isPresent())
                                result.put(i, (double) parametricInformation.get().height);
                            else
                                result.put(i, null);
                            break;
                        case DOOR_WIDTH:
                            if (parametricInformation.isPresent())
                                result.put(i, (double) parametricInformation.get().individualDoorWidth);
                            else
                                result.put(i, null);
                            break;
                        default:
                            throw new IllegalArgumentException(
                                    "Unsupported number content : " + numberFieldConfiguration.numberContent);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same rule as the string check, applied to number1 to number5 and the number configuration's
     * operator.
     */
    private boolean areNumberFieldsValid(final OptionParams params, final Map<Integer, Double> numbersToValid) {
        for (int i = 1; i <= NUMBER_FIELD_COUNT; i++) {
            final Double candidateInputValue = getCandidateNumberValue(i, params);
            if (candidateInputValue != null) {
                final Double expectedValue = numbersToValid.get(i);
                if (expectedValue == null) {
                    return false;
                } else if (!operatorResult(candidateInputValue, expectedValue,
                        this.optionable.catalog().optionConfiguration().numberConfiguration(i).operator)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps index 1 to 5 onto number1 to number5.
     */
    private Double getCandidateNumberValue(final int numberFieldId, final OptionParams params) {
        final Double candidateInputValue;
        switch (numberFieldId) {
            case 1:
                candidateInputValue = params.number1;
                break;
            case 2:
                candidateInputValue = params.number2;
                break;
            case 3:
                candidateInputValue = params.number3;
                break;
            case 4:
                candidateInputValue = params.number4;
                break;
            case 5:
                candidateInputValue = params.number5;
                break;
            default:
                throw new IllegalArgumentException("Unsupported number field id : " + numberFieldId);
        }
        return candidateInputValue;
    }

    /**
     * Classic operators go to compareTo. CONTAINS and its highest-price form test that the
     * computed value contains the candidate's string, and STARTS_WITH that it starts with it; e.g.
     * candidate "OAK" against computed "ASH|OAK" passes CONTAINS but fails STARTS_WITH.
     */
    private static <T extends Comparable<T>> boolean operatorResult(T comp1, T comp2, Operator operator) {
        boolean asExpected;
        if (operator.isClassic()) {
            asExpected = classicOperatorResult(comp1, comp2, operator);
        } else {
            switch (operator) {
                case CONTAINS:
                case CONTAINS_WITH_HIGHEST_PRICE:
                    // Guards the casts below, so a Double input with a string-only operator throws
                    // here.
                    if (!comp1.getClass().equals(String.class)) {
                        throw new IllegalArgumentException(
                                "\"contains (with highest price)\" operator requires a string input, received "
                                        + comp1.getClass().getSimpleName());
                    }
                    asExpected = ((String) comp2).contains((String) comp1);
                    break;
                case STARTS_WITH:
                    if (!comp1.getClass().equals(String.class)) {
                        throw new IllegalArgumentException("\"starts with\" operator requires a string input, received "
                                + comp1.getClass().getSimpleName());
                    }
                    asExpected = ((String) comp2).startsWith((String) comp1);
                    break;
                case EQUALS:
                case LESS_OR_EQUALS:
                case MORE_OR_EQUALS:
                default:
                    throw new IllegalArgumentException("Unsupported operator : " + operator.name());
            }
        }
        return asExpected;
    }

    // comp1 is the candidate's bound, comp2 the computed value checked against it
    private static <T extends Comparable<T>> boolean classicOperatorResult(T comp1, T comp2, Operator operator) {
        // Both range operators read as the computed value against the candidate's bound:
        // LESS_OR_EQUALS passes when computed <= bound, MORE_OR_EQUALS when computed >= bound.
        // Example: bound 2000.0 and door height 1800.0 give a positive comparison, so
        // LESS_OR_EQUALS passes and MORE_OR_EQUALS fails.
        boolean asExpected = false;
        final int comparison = comp1.compareTo(comp2);
        switch (operator) {
            case EQUALS:
                if (comparison == 0)
                    asExpected = true;
                else
                    asExpected = false;
                break;
            case LESS_OR_EQUALS:
                if (comparison >= 0)
                    asExpected = true;
                else
                    asExpected = false;
                break;
            case MORE_OR_EQUALS:
                if (comparison > 0)
                    asExpected = false;
                else
                    asExpected = true;
                break;
            case CONTAINS:
            case CONTAINS_WITH_HIGHEST_PRICE:
            case STARTS_WITH:
            default:
                throw new IllegalArgumentException("Unsupported operator : " + operator.name());
        }
        return asExpected;
    }

    /**
     * Returns the sorted, '|'-joined union of categories; null for no items, and also null when
     * the items carry no categories.
     */
    private static String shadeCategoriesOf(final Set<BaseThemeInstance.ThemeItem> shades) {
        String result;
        if (shades.isEmpty()) {
            result = null;
        } else {
            SortedSet<String> categories = new TreeSet<>();
            for (ThemeItem item : shades) {
                for (String category : item.categories()) {
                    categories.add(category);
                }
            }
            result = joinSortedStrings(categories);
        }
        return result;
    }

    /**
     * A null optionable gives an empty set. An item in a configuration contributes its own shades.
     * Otherwise each zone's item in the theme instance is taken, skipping items with an empty
     * reference, and nothing is added when there is no theme instance.
     */
    private static Set<BaseThemeInstance.ThemeItem> themeItemsOf(final Optionable optionable) {
        final Set<BaseThemeInstance.ThemeItem> result = Sets.newHashSet();
        if (optionable != null) {
            if (optionable.isInConfiguration()) {
                for (Shade shadeOnItem : optionable.shadesOnItem()) {
                    result.add(BaseThemeInstance.ThemeItem.of(shadeOnItem));
                }
            } else {
                final Optional<ThemeInstance> themeInstance = optionable.themeInstance();
                if (themeInstance.isPresent()) {
                    for (Zone zone : optionable.zones()) {
                        final Optional<ThemeItem> itemOnZone = themeInstance.get().itemOnTarget(zone.id());
                        if (itemOnZone.isPresent()) {
                            if (!itemOnZone.get().reference().isEmpty()) {
                                result.add(itemOnZone.get());
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private static String joinSortedStrings(SortedSet<String> strings) {
        // Empty gives null rather than "", which callers treat as no value; e.g. {"A","B"} gives
        // "A|B".
        return (strings.isEmpty()) ? null : Joiner.on('|').join(strings);
    }

}
