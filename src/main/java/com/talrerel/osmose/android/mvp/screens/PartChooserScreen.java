package com.talrerel.osmose.android.mvp.screens;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.adapters.PartChooserBase;
import com.talrerel.osmose.android.navigation.SectionSelection;
import com.talrerel.osmose.android.listeners.PartChooserListener;
import com.talrerel.osmose.android.listeners.TypeListener;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface PartChooserScreen extends PartChooserBase.Listener,
                                           BaseFragmentContract<SectionSelection, PartChooserScreen.PartChooserAction>,
                                           PartChooserListener, TypeListener {
    /**
     * Performs actions on the screen.
     *
     * @param tabIndex The index of the current tab.
     * @param opener   The initiator of this action.
     */
    void onTabAction(int tabIndex, android.support.v4.app.FragmentManager opener);

    /**
     * Updates the current {@link #getState()} with a search filter.
     *
     * @param search A filter for the chooser entries.
     */
    void setSearch(Optional<String> search);

    /**
     * Handles a change in category.
     *
     * @param category A {@link ConfigurationRepository.ConfigurationRequest} value.
     */
    void setCategory(ConfigurationRepository.ConfigurationRequest category);

    ConfigurationRepository.ConfigurationRequest getCategory();

    /** Actions that can be received by this controller. */
    enum PartChooserAction {
        BACK, SEARCH
    }

    /** Possible tabs in a parts chooser. */
    enum PartChooserTab {
        ACCESSORIES, SHADES, THEMES;
    }

    /**
     * Flags marking which filters are active. All start false.
     */
    final class FilterState implements java.io.Serializable {
        public boolean hasSearchFilter;
        public boolean hasTypeFilter;
        public boolean hasColorFilter;
        public boolean hasPriceFilter;

        /** @return the number of active color and price filters. */
        public int isAnyActive() {
            // Counts only the color and price flags, so the result is 0, 1 or 2. Search and type
            // flags are ignored. Example: color on and price off gives 1.
            return addIfTrue(0, hasColorFilter) +
                   addIfTrue(0, hasPriceFilter);
        }

        /**
         * Returns total plus one when test is true, otherwise total unchanged.
         */
        private int addIfTrue(final int total, final boolean test) {
            return test ? total + 1 : total;
        }
    }

    /**
     * State of a {@link PartChooserScreen} view.
     */
    final class PartChooserState
            extends State<SectionSelection, PartChooserAction, Search> {
        public ArrayList<Configuration> configurations;
        public List<ConfigurationRepository.ChooserEntry> parts;
        /**
         * Final, so change the flags on this instance instead of replacing it.
         */
        public final FilterState filters;
        public Optional<String> searchText;
        public List<SearchItem> searchItems;
        public boolean showAll;
        public Optional<BigDecimal> price;
        public boolean showDetails;
        public Optional<String> sortValues;
        public Optional<SearchValueByIds> valueFilter;
        public Collection<Optionable> optionables;

        /**
         * Optional fields start absent rather than null, and the lists start initialized. The
         * configurations field alone starts null.
         */
        public PartChooserState() {
            this.price = Optional.absent();
            this.filters = new FilterState();
            this.searchText = Optional.absent();
            this.sortValues = Optional.absent();
            this.valueFilter = Optional.absent();
            this.optionables = Collections.emptyList();
            this.parts = Lists.newArrayList();
            this.searchItems = Lists.newArrayList();
        }

        /**
         * The first configuration counts as the selected one. Throws IllegalStateException when
         * the list is null or empty.
         */
        public Configuration getSelectedConfiguration() {
            if (configurations == null || configurations.isEmpty()) {
                throw new IllegalStateException("No configuration !");
            }
            return configurations.get(0);
        }

        @Override protected final Search createSearch() {
            // A plain Search with no overrides.
            return new Search() {};
        }
    }

    void showEmpty();

    void hideEmpty();

    void refresh();

    void dismiss();

    PartChooserState getState();

    List<? extends PartChooserItem> getItems();
}
