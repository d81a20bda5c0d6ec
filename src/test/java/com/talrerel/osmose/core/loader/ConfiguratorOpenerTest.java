/*
 * Tests ConfiguratorOpener, which hands a configuration or a whole project state to the editor as
 * a preference map passed to AppSettings.loadPreferences. A proxy stands in for AppSettings and
 * records each preference map, and an error list collects reported failures. The I/O scheduler and
 * the settings scheduler are both trampolined so the opening finishes before the assertions run.
 * The cases cover the opening mode taken from the catalogue, a project failing as a whole when one
 * configuration lacks a model, and the report made for an empty project file.
 */
package com.talrerel.osmose.core.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.exception.TextException;
import com.talrerel.osmose.core.exception2.ModelException;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.report.AppFixtures;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.model.ModelFixtures;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.TypedData;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConfiguratorOpenerTest {

    /**
     * Each map passed to loadPreferences, in call order; the first test expects exactly one.
     */
    private final List<Map<?, ?>> preferences = new ArrayList<>();
    /**
     * Errors passed to the opener's error callback.
     */
    private final List<Throwable> errors = new ArrayList<>();

    @Before
    public void start() {
        // Work scheduled on the I/O scheduler runs at once on the calling thread, so results are
        // in place when the opener returns.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        final AppSettings settings = (AppSettings) Proxy.newProxyInstance(
                AppSettings.class.getClassLoader(), new Class<?>[] {AppSettings.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRenderMode":
                            return Mode3d.SERVER_DEFAULT;
                        case "getScheduler":
                            return Schedulers.trampoline();
                        case "loadPreferences":
                            preferences.add((Map<?, ?>) args[0]);
                            return null;
                        default:
                            // Methods returning primitive boolean must get false, since a null
                            // returned by the proxy there would throw on unboxing; other methods
                            // get null.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // Installs the test model app, no file app and the proxied settings.
        AppFixtures.init(new ModelFixtures.TestModelApp(), null, settings);
    }

    @After
    public void stop() {
        // Restores RxJava's default schedulers for later tests.
        RxJavaPlugins.reset();
    }

    /**
     * Builds a displayable furniture 4 in a catalogue whose visualization mode is AR. Its
     * structure holds one catalogue document of the given type, so FileType.MODEL gives a
     * configuration with a model and PHOTO one without.
     */
    private static Configuration configuration(final FileType documentType) {
        final Catalog.CatalogTempData catalog = new Catalog.CatalogTempData();
        catalog.initAsEmpty();
        catalog.visualizationMode = Mode3d.AR;
        final Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
        data.initAsEmpty();
        data.id = 4L;
        data.isDisplayable = true;
        data.catalog = new Catalog(catalog);
        final Structure.StructureTempData structureData = new Structure.StructureTempData();
        structureData.initAsEmpty();
        final Structure structure = new Structure(structureData);
        structure.getTypedDatas().add(new TypedData(new Document(1L, "sofa.bin", 0L, 0L, 0L, documentType, 4L,
                FileableType.FILEABLE_TYPE_CATALOG, Optional.absent(), true), null));
        final Configuration configuration = new Configuration(-1L, new Date(0L));
        configuration.setFurniture(new Furniture(data));
        configuration.setStructure(structure);
        return configuration;
    }

    @Test
    public void aConfigurationWithAModelReachesThePresenterWithItsCatalogueMode() {
        final Configuration configuration = configuration(FileType.MODEL);
        // CLEAN_LOAD_CONFIG with no extra option; errors::add collects failures instead of
        // throwing them.
        ConfiguratorOpener.openConfiguration(new DisposableMap(), configuration,
                ProjectState.LoadMode.CLEAN_LOAD_CONFIG, Optional.absent(), errors::add);

        assertTrue(errors.isEmpty());
        assertEquals(1, preferences.size());
        // SERVER_DEFAULT in the settings gives way to the mode of the furniture's catalogue.
        assertEquals(Mode3d.AR, preferences.get(0).get(EditorPresenter.StateKey.OPENING_MODE));
        // The state handed to the editor wraps the configuration in a project of one configuration
        // whose furniture is 4.
        final ProjectState state = (ProjectState) preferences.get(0).get(EditorPresenter.StateKey.STATE_TO_LOAD);
        assertEquals(1, state.project.allConfigurations().size());
        assertEquals(4L, state.project.allConfigurations().iterator().next().furniture().id());
    }

    @Test
    public void aConfigurationWithoutModelFailsTheWholeOpening() {
        // The first configuration has a model; the second has only a photo.
        final ProjectState state = new ProjectState();
        state.project.addConfiguration(configuration(FileType.MODEL));
        state.project.addConfiguration(configuration(FileType.PHOTO));
        ConfiguratorOpener.openConfigurations(new DisposableMap(), Optional.absent(), errors::add, state);

        // Nothing reaches the editor, not even the configuration with a model, and a single
        // ERROR_NO_MODEL error is reported.
        assertTrue(preferences.isEmpty());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof TextException);
        assertEquals("ERROR_NO_MODEL", errors.get(0).getMessage());
    }

    @Test
    public void aProjectFileHoldingNoProjectIsReportedAsInvalid() {
        final List<ReportBuilder.Report> reports = new ArrayList<>();
        try {
            // An empty project list is expected to raise ModelException; if it did not, no report
            // would be added and the size check would fail.
            ConfigurationLoader.singleProject(Collections.<Project>emptyList());
        } catch (final ModelException e) {
            // reportLoadError turns the ModelException into a single report whose message is
            // ERROR_PROJECT_INVALID.
            ConfiguratorOpener.reportLoadError(reports::add, e);
        }
        assertEquals(1, reports.size());
        assertEquals("ERROR_PROJECT_INVALID", reports.get(0).message);
    }
}
