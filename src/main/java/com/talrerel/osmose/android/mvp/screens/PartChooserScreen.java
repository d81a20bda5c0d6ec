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
     * Flags of the search and of the top buttons. All start false.
     */
    final class FilterState implements java.io.Serializable {
        public boolean searchEnabled;
        public boolean searchOpen;
        public boolean rotateEnabled;
        public boolean opacityEnabled;

        /** @return the number of enabled top buttons, rotation and opacity. */
        public int buttonCount() {
            // Counts only the rotate and opacity flags, so the result is 0, 1 or 2. Search flags
            // are ignored. Example: rotate on and opacity off gives 1.
            return addIfTrue(0, rotateEnabled) +
                   addIfTrue(0, opacityEnabled);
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
        /** Set to show the section list on the next refresh only. */
        public boolean forceSectionList;
        public Optional<BigDecimal> price;
        public boolean showDetails;
        public Optional<String> sortText;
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
            this.sortText = Optional.absent();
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
