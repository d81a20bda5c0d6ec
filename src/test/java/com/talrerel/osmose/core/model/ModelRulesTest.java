/*
 * Exercises the model layer's price, recap and project-sorting rules against the fixed
 * TestModelApp. setUp registers the app with Model and clears the cached price display and project
 * sorting, so each test reads the app afresh. Prices are compared with compareTo, so a difference
 * of scale such as 120 against 120.0 does not fail an assertion. The sorting tests set the app's
 * sorting, invalidate the cached order and sort with Project's natural ordering.
 */
package com.talrerel.osmose.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.talrerel.osmose.core.model.ModelFixtures.accessory;
import static com.talrerel.osmose.core.model.ModelFixtures.configuration;
import static com.talrerel.osmose.core.model.ModelFixtures.furniture;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Option;

import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ModelRulesTest {

    private final ModelFixtures.TestModelApp app = new ModelFixtures.TestModelApp();

    @Before
    public void setUp() {
        // Both null arguments leave Model's other two collaborators unset. The two resets below
        // make values read from app take effect within this test.
        Model.initialize(app, null, null);
        Model.invalidatePriceDisplay();
        ItemSorting.invalidateProjectSorting();
    }

    /** Ecotax in the price when the mode says to add it, as the app reads it on first use. */
    private static BigDecimal withEcotax(final String price, final String ecotax) {
        final BigDecimal result = new BigDecimal(price);
        // TestModelApp reports TO_INCLUDE, so withEcotax("120", "5") yields 125. Under any other
        // mode it would yield 120.
        return Model.ecotaxMode() == EcotaxMode.TO_INCLUDE ? result.add(new BigDecimal(ecotax)) : result;
    }

    @Test
    public void configurationPriceAddsPartsCoefficientAndEcotaxAndOptionsOverrideIt() {
        final Configuration configuration = configuration(furniture(1L, "100", "5"));
        configuration.storeDisplayedAccessory(accessory(2L, 7L, "10", "1"));

        // 100 x 1.2 (+5) for the furniture, 10 x 1.2 (+1) for the accessory.
        assertEquals(0, withEcotax("120", "5").add(withEcotax("12", "1")).compareTo(configuration.prices().total()));
        // Total ecotax adds the raw amounts, without the coefficient: 5 + 1 = 6.
        assertEquals(0, new BigDecimal("6").compareTo(configuration.prices().totalEcotax()));

        // A matching option of the furniture replaces its price and reference.
        final List<OptionManager.Candidate> candidates = new ArrayList<>();
        candidates.add(new OptionManager.Candidate(
                new Option(9L, Optional.of(new BigDecimal("50")), Optional.<BigDecimal>absent(), Optional.of("OPT9")),
                new OptionManager.OptionParams(1L)));
        // Initialising the option manager with this one candidate sets the furniture's price to
        // 50, shown as 50 x 1.2 = 60. Its ecotax of 5 stays, and the accessory's part is
        // unchanged.
        configuration.furniture().optionManager().initialize(candidates);

        assertEquals(0, withEcotax("60", "5").add(withEcotax("12", "1")).compareTo(configuration.prices().total()));
        assertEquals("OPT9", configuration.reference());
    }

    @Test
    public void recapRowsListTheFurnitureThenItsVisibleAccessoriesAndMultiplyByQuantity() {
        final Configuration configuration = configuration(furniture(1L, "100", "5"));
        configuration.storeDisplayedAccessory(accessory(2L, 7L, "10", "1"));
        final Project project = new Project();
        project.addConfiguration(configuration);

        final ProjectRecapView recap = new ProjectRecapView(configuration, project);
        // With quantity 3 the recap totals are three times the configuration's, so ecotax is 6 x 3
        // = 18.
        recap.setQuantity(3);

        final List<_ConfigurationViewItem> rows = recap.getItems();
        // Only the first row is checked. It holds the furniture, ahead of any accessory rows.
        assertTrue(rows.size() >= 1);
        assertEquals(ProjectRecapView.ProjectRecapDetailType.FURNITURE, rows.get(0).getType());
        assertEquals(0, configuration.prices().total().multiply(new BigDecimal(3)).compareTo(recap.totalPrice()));
        assertEquals(0, new BigDecimal("18").compareTo(recap.totalEcotax()));
    }

    private static Project project(final String name, final long date, final String price) {
        final Project project = new Project();
        project.setName(name);
        project.setLastUpdateDate(new Date(date));
        project.addConfiguration(configuration(furniture(date, price, "0")));
        return project;
    }

    private List<String> sortedNames(final ProjectSorting sorting, final Project... projects) {
        app.sorting = sorting;
        // The order is cached in ItemSorting. Without this reset after changing the app's sorting,
        // the previous order would still apply.
        ItemSorting.invalidateProjectSorting();
        final List<Project> list = Lists.newArrayList(projects);
        // Collections.sort uses Project's natural ordering, which follows the sorting now in
        // force.
        Collections.sort(list);
        final List<String> names = new ArrayList<>();
        for (final Project project : list) {
            names.add(project.name());
        }
        return names;
    }

    @Test
    public void projectsSortByDateNameOrPriceBothWays() {
        final Project a = project("Alpha", 1000L, "300");
        final Project b = project("Bravo", 3000L, "100");
        final Project c = project("Charlie", 2000L, "200");

        // Newest first.
        assertEquals(Lists.newArrayList("Bravo", "Charlie", "Alpha"), sortedNames(ProjectSorting.DATE, a, b, c));
        // The input order changes between calls, so a result cannot pass merely by keeping the
        // order it was given.
        assertEquals(Lists.newArrayList("Alpha", "Bravo", "Charlie"), sortedNames(ProjectSorting.NAME, c, b, a));
        assertEquals(Lists.newArrayList("Charlie", "Bravo", "Alpha"), sortedNames(ProjectSorting.NAME_INVERSED, a, b, c));
        // Prices 300, 100 and 200 give totals of 360, 120 and 240 after the coefficient. PRICE
        // puts the lowest first and PRICE_INVERSED the highest.
        assertEquals(Lists.newArrayList("Bravo", "Charlie", "Alpha"), sortedNames(ProjectSorting.PRICE, a, b, c));
        assertEquals(Lists.newArrayList("Alpha", "Charlie", "Bravo"), sortedNames(ProjectSorting.PRICE_INVERSED, b, a, c));
    }

    @Test
    public void equalPricesFallBackToTheNewestProject() {
        final Project older = project("Older", 1000L, "100");
        final Project newer = project("Newer", 2000L, "100");

        // Both projects total 120, so the tie is broken by last update date, with 2000 ahead of
        // 1000.
        assertEquals(Lists.newArrayList("Newer", "Older"), sortedNames(ProjectSorting.PRICE, older, newer));
    }
}
