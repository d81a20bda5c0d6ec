/*
 * Tests how the cart email helper groups recap views by project and turns them into an HTML recap.
 * Before each test, the local database, the model app and the catalogue are set up, and the test's
 * project is named. The view helper adds a default configuration of a given furniture to that
 * project and wraps it in a recap view. The tests expect similar configurations to merge into the
 * first one with their quantities summed, and items to be ordered by configuration creation date.
 * The exported text carries upper-case keys, which the assertions match literally.
 */
package com.talrerel.osmose.core.cart.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loaders.CatalogLoadersTest;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;
import com.talrerel.osmose.core.storage.StorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CartEmailHelperTest {

    /**
     * A new project is built for each test instance. Every view made by view belongs to it, so
     * grouping always gives a single group here.
     */
    private final Project project = new Project();

    @Before
    public void open() {
        new LocalDatabaseFixture().open();
        PlainModelApp.install();
        CatalogLoadersTest.fillCatalogue(StorageProvider.instance.cacheDatabase);
        project.setName("Flat");
    }

    /** A recap view of a new default configuration of the furniture, added to the project. */
    private ProjectRecapView view(final long furnitureId) {
        final long instanceId = project.addConfiguration(DataLayerFactory.configurations()
                .loadConfiguration(furnitureId, Optional.<ParametricInformation>absent()));
        return new ProjectRecapView(project.getConfiguration(instanceId, false).get(), project);
    }

    @Test
    public void similarConfigurationsOfAProjectAreGroupedWithTheirQuantitiesAdded() {
        // Two default configurations of furniture 10 count as similar. Furniture 11 is a different
        // item.
        final ProjectRecapView oslo = view(10L);
        final ProjectRecapView secondOslo = view(10L);
        final ProjectRecapView bergen = view(11L);

        final List<RecapViewsByProject> grouped =
                new CartEmailHelper().groupByProject(Lists.newArrayList(oslo, secondOslo, bergen));

        assertEquals(1, grouped.size());
        // The second Oslo view is dropped from the items and its quantity is added to the first,
        // which goes from 1 to 2.
        assertEquals(Lists.newArrayList(oslo, bergen), grouped.get(0).items());
        assertEquals(2, oslo.getQuantity());
        assertEquals(1, bergen.getQuantity());
    }

    @Test
    public void theLastItemOfAProjectIsItsBottomOne() {
        final ProjectRecapView oslo = view(10L);
        final ProjectRecapView bergen = view(11L);
        // Creation dates of 1000 and 2000 ms are expected to order the items oslo then bergen,
        // even though bergen is passed first.
        oslo.getConfiguration().setCreationDate(new Date(1000L));
        bergen.getConfiguration().setCreationDate(new Date(2000L));

        final List<ProjectRecapView> items =
                new CartEmailHelper().groupByProject(Lists.newArrayList(bergen, oslo)).get(0).items();

        assertEquals(Lists.newArrayList(oslo, bergen), items);
        // The last item of the project is expected to report the BOTTOM position.
        assertEquals(ProjectRecapView.ProjectRecapItemPosition.BOTTOM, items.get(1).projectPosition());
    }

    @Test
    public void recapIsExportedAsHtmlWithItsPricesAndEcotaxTotals() {
        final RecapService.RecapOptions options =
                new RecapService.RecapOptions(RecapService.CourtesyMode.CLASSIC, RecapService.ProjectKind.CLASSIC);
        // The intro flag is expected to put the introduction key first, and the courtesy flag to
        // put the courtesy key last.
        options.withIntro = true;
        options.withCourtesy = true;

        final RecapService.RecapExport export = new CartEmailHelper().exportRecap(
                Lists.newArrayList(view(10L), view(10L)), options);

        assertTrue(export.name.startsWith("CART_EMAIL_INTRODUCTION<br/>"));
        // The two similar views make one item of quantity 2: 499.5 with an ecotax of 4.5 each.
        assertTrue(export.name.contains("<h2>CART_EMAIL_CONFIG_HEADER 1. Oslo</h2>CART_EMAIL_QUANTITY 2<br/>"));
        assertTrue(export.name.contains("OS-1"));
        // The total is 2 × 499.5 + 2 × 4.5 = 1008 EUR, and the ecotax part is 2 × 4.5 = 9 EUR.
        assertTrue(export.name.contains("<b>CART_EMAIL_PRICE_TOTAL 1008 EUR 9 EUR</b>"));
        assertTrue(export.name.endsWith("CART_EMAIL_COURTESY"));
        // The export is expected to carry no attachment files for these views.
        assertTrue(export.files.isEmpty());
    }
}
