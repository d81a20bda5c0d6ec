/*
 * Tests the configuration repository reached through the app controller's pricing service. It
 * covers turning a picked point into a shade or accessory request, and applying one theme to
 * several configurations. Setup opens the local database, initialises fixtures with a settings
 * proxy, installs the model app and fills the catalogue, and only then fetches the repository. The
 * point helper builds a PoiInfo in which only the tags, categories and render mode vary.
 */
package com.talrerel.osmose.core.chooser.config;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loaders.CatalogLoadersTest;
import com.talrerel.osmose.core.model.ModelFixtures;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.model.application.FileApp;
import io.reactivex.schedulers.Schedulers;
import java.lang.reflect.Proxy;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.report.AppFixtures;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationChooserPresenterTest {

    private ConfigurationRepository chooser;

    @Before
    public void open() {
        new LocalDatabaseFixture().open();
        // The dynamic proxy answers AppSettings by method name. getPriceConfig gives ALL, and
        // getScheduler gives the trampoline scheduler, so scheduled work runs on the calling
        // thread. Any other method returning boolean gives false, and everything else gives null.
        final AppSettings settings = (AppSettings) Proxy.newProxyInstance(
                AppSettings.class.getClassLoader(), new Class<?>[] {AppSettings.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPriceConfig":
                            return PhotoRequirement.ALL;
                        case "getScheduler":
                            return Schedulers.trampoline();
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        final FileApp files = Model.files();
        // The order matters: fixtures take the settings proxy, then the model app is installed,
        // then the catalogue is filled, and the repository is fetched last.
        AppFixtures.init(new ModelFixtures.TestModelApp(), files, settings);
        PlainModelApp.install();
        CatalogLoadersTest.fillCatalogue(StorageProvider.instance.cacheDatabase);
        chooser = AppController.getPricingService().getConfigurationRepository();
    }

    private static Configuration load(final long furnitureId) throws Exception {
        return DataLayerFactory.configurations().loadConfiguration(furnitureId, Optional.<ParametricInformation>absent());
    }

    private static PoiPicker.PoiInfo point(final List<String> tags, final List<String> categories,
                                           final PoiPicker.PoiRenderMode mode) {
        // Every point uses the name "point" and the values -1 and 77. The 77 is what the first
        // test expects to find as a shade request's accessory id.
        return new PoiPicker.PoiInfo(tags, categories, "point", -1L, 77L, null, false, null, null, mode);
    }

    @Test
    public void aPickedPointOnTheStructureBecomesARequestForWhatFitsThere() throws Exception {
        // Bergen has neither shades nor accessories to configure.
        final Configuration bergen = load(11L);

        final ConfigurationRepository.ShadeRequest shades = chooser.shadeRequestForPoi(
                point(Collections.<String>emptyList(), Collections.<String>emptyList(), PoiPicker.PoiRenderMode.SHADE), bergen);
        // A SHADE point on Bergen is expected to give a structure-shades request with a STRUCTURE
        // target over indices -1 to 0. Its only accessory id is the point's 77.
        assertEquals(ConfigurationRepository.ShadeRequest.ShadeMode.STRUCTURE_SHADES, shades.mode);
        assertEquals(ConfigurationRepository.ConfigurationRequest.TargetKind.STRUCTURE, shades.request.targetKind);
        assertEquals(-1L, shades.request.startIndex);
        assertEquals(0L, shades.request.endIndex);
        assertEquals(Lists.newArrayList(77L), shades.request.accessoryIds);

        // Tags and categories of the point are paired and sorted by category for the old system.
        final ConfigurationRepository.ShadeRequest accessories = chooser.shadeRequestForPoi(
                point(Lists.newArrayList("t1", "t2"), Lists.newArrayList("b", "a"), PoiPicker.PoiRenderMode.POI_CLASSIC), bergen);
        assertEquals(ConfigurationRepository.ShadeRequest.ShadeMode.ACCESSORIES, accessories.mode);
        // Tags t1, t2 paired with categories b, a give (t1, b) and (t2, a). Sorting by category
        // puts (t2, a) first.
        assertEquals(Lists.newArrayList(new Pair<>("t2", "a"), new Pair<>("t1", "b")), accessories.request.pairs);
        // Two targets are expected for the two pairs.
        assertEquals(2, accessories.request.targets.size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void tagsAndCategoriesOfDifferentLengthsAreRefused() throws Exception {
        // Two tags against one category cannot be paired, so the call is expected to throw
        // IllegalArgumentException.
        chooser.shadeRequestForPoi(point(Lists.newArrayList("t1", "t2"), Lists.newArrayList("a"),
                PoiPicker.PoiRenderMode.POI_CLASSIC), load(11L));
    }

    @Test
    public void aThemeChosenForAllIsAppliedToEveryConfiguration() throws Exception {
        // The pricing service is expected to be the ProjectPresenter itself. If it were not, the
        // cast would throw ClassCastException.
        final ProjectPresenter presenter = (ProjectPresenter) AppController.getPricingService();
        // Restoring the presenter wires its sub-controllers, the chooser among them.
        presenter.restoreState(new java.util.HashMap<>());
        // Two configurations of furniture 10 are added to the presenter's current project. The
        // list given to applyItemToAll is a new list of the project's configurations.
        presenter.state.currentState.project.addConfiguration(load(10L));
        presenter.state.currentState.project.addConfiguration(load(10L));
        final List<Configuration> configurations = Lists.newArrayList(presenter.state.currentState.project.allConfigurations());
        // Theme 31 is looked up against the first configuration. get assumes the catalogue holds
        // it.
        final Theme walnut = DataLayerFactory.dressingThemes().findTheme(31L, configurations.get(0)).get();

        // The item at index 0 carries the Walnut theme, and an empty part selection is passed.
        // Both configurations are then expected to report Walnut.
        chooser.applyItemToAll(new PartChooserItem(0, walnut), Collections.<ConfigurationRepository.PartSelection>emptyList(), configurations);

        assertEquals(2, configurations.size());
        for (final Configuration configuration : configurations) {
            assertEquals("Walnut", configuration.themeInstance().theme().get().name());
        }
    }
}
