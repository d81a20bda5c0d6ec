/*
 * Tests loading, saving and restoring furniture configurations against a freshly opened local
 * database. Before each test, the catalogue is written into the cache database and only then is a
 * new loader taken from DataLayerFactory, so every test reads the same rows, such as furniture 10
 * named Oslo. One test follows a default configuration through its combinations, a save, an update
 * of its placement and a restore. Another shows that a stored configuration whose furniture is
 * absent comes back empty. The last inserts raw rows for a structure-based furniture and checks
 * the zones, theme and shades of its default configuration.
 */
package com.talrerel.osmose.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.Placement;
import com.talrerel.osmose.core.geometry.FloatQuaternion;
import com.talrerel.osmose.core.loaders.CatalogLoadersTest;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.sync.TypedValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.SQLDataException;
import java.util.List;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationLoaderTest {

    /**
     * Replaced before every test, so nothing a test saves through it is reused by the next one.
     */
    private ConfigurationLoader loader;

    @Before
    public void open() {
        new LocalDatabaseFixture().open();
        PlainModelApp.install();
        // The catalogue goes into StorageProvider.instance.cacheDatabase after the fixture and
        // model app are set up, and before the loader is created below.
        CatalogLoadersTest.fillCatalogue(StorageProvider.instance.cacheDatabase);
        loader = DataLayerFactory.configurations();
    }

    @Test
    public void defaultConfigurationIsSavedChangedAndRestored() throws SQLDataException {
        // Absent parametric information asks for the plain default configuration of furniture 10,
        // which is expected to carry no accessories.
        final Configuration configuration = loader.loadConfiguration(10L, Optional.<ParametricInformation>absent());
        assertEquals("Oslo", configuration.furniture().name());
        assertTrue(configuration.accessories().isEmpty());

        // Without an assembly, the furniture has a single accessory combination: itself.
        final List<Configuration> combinations = Flowable.<Configuration>create(
                emitter -> ConfigurationLoader.emitCombinations(loader, 10L, emitter), BackpressureStrategy.BUFFER)
                .toList().blockingGet();
        assertEquals(1, combinations.size());
        assertEquals(10L, combinations.get(0).furniture().id());

        // saveConfiguration both returns the new row id and stores it on the object, which the
        // next assertion checks.
        final long id = loader.saveConfiguration(configuration);
        assertEquals(id, configuration.getId());

        final Placement moved = new Placement(new FloatVector3(1f, 0f, 2.5f), new FloatQuaternion());
        // The placement is changed after the save and written with dao().update, so the restore
        // below must read the updated row. For example, position (1, 0, 2.5) with a default
        // quaternion has to come back equal.
        configuration.setTransformations(moved);
        loader.dao().update(configuration);

        // get() makes the test fail if the stored row could not be turned back into a
        // configuration.
        final Configuration restored = loader.loadStoredConfiguration(id).get();
        assertEquals(id, restored.getId());
        assertEquals(10L, restored.furniture().id());
        assertEquals(moved, restored.transformations());
    }

    @Test
    public void configurationOfAMissingFurnitureIsDeletedWhenRestored() throws SQLDataException {
        // initAsEmpty runs before id and name are set, giving furniture 99 a complete but empty
        // record that matches no catalogue row.
        final Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
        data.initAsEmpty();
        data.id = 99L;
        data.name = "Gone";
        final Configuration configuration = new Configuration();
        configuration.setFurniture(new Furniture(data));
        final long id = loader.saveConfiguration(configuration);

        // The first restore finds no furniture 99 and returns absent.
        assertFalse(loader.loadStoredConfiguration(id).isPresent());
        // A second restore of the same id is expected to throw SQLDataException because the row is
        // gone. If it returns normally, control falls through to the AssertionError.
        try {
            loader.loadStoredConfiguration(id);
        } catch (final SQLDataException expected) {
            return;
        }
        throw new AssertionError("The configuration row should have been deleted");
    }

    /**
     * Takes alternating column names and values. Long and Boolean values get typed puts, and any
     * other value is cast to String, so numbers such as a surface are passed as text ("2.5"). An
     * odd count of arguments overruns the array at i + 1.
     */
    private static void row(final String table, final Object... columnsAndValues) {
        final TypedValues values = new TypedValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            final Object value = columnsAndValues[i + 1];
            if (value instanceof Long) {
                values.putLong((String) columnsAndValues[i], (Long) value);
            } else if (value instanceof Boolean) {
                values.putBoolean((String) columnsAndValues[i], (Boolean) value);
            } else {
                values.putString((String) columnsAndValues[i], (String) value);
            }
        }
        // Writes straight into the cache database, bypassing loaders and synchronisation.
        StorageProvider.instance.cacheDatabase.database.insert(table, values);
    }

    @Test
    public void defaultConfigurationOfAStructureGetsItsZonesThemeAndShades() {
        // A furniture built on a structure with one zone, dressed by the themes of dressing 3.
        row("furnitures", "_id", 12L, "name", "Kyoto", "reference", "KY-1", "structure_id", 20L, "dressing_id", 3L);
        row("category_links", "furniture_id", 12L, "category_id", 2L);
        row("structures", "_id", 20L, "name", "Frame", "catalog_id", 7L, "reference", "FR", "surface", "2.5");
        // Document 80 is the structure's model file. zone_link ties it to zone 40, which is how
        // the zone reaches the structure.
        row("documents", "_id", 80L, "url", "http://files.example/frame.g3db", "file_type", "model",
                "fileable_type", "structure", "fileable_id", 20L, "downloaded", false, "ignored", false);
        row("zones", "_id", 40L, "name", "Front", "material_ids", "1", "position", 1L);
        row("zone_link", "_id", 1L, "document_id", 80L, "zone_id", 40L);
        // Dressing 3 gives zone 40 shade 60. dressing_configuration below sets how that dressing
        // applies to the zone.
        row("dressing_shade_link", "_id", 1L, "dressing_id", 3L, "zone_id", 40L, "shade_id", 60L);
        row("dressing_configuration", "_id", 1L, "dressing_id", 3L, "zone_id", 40L, "override", false,
                "filterable", true, "auto_apply_everywhere", false);
        row("shades", "_id", 60L, "name", "Oak veneer", "catalog_id", 7L, "reference", "OV", "position", 1L);
        // Theme 30 also pairs zone 40 with shade 60, so the theme and the shades asserted below
        // agree on one shade.
        row("theme_links", "_id", 1L, "theme_id", 30L, "zone_id", 40L, "shade_id", 60L);

        final Configuration configuration = loader.loadConfiguration(12L, Optional.<ParametricInformation>absent());

        assertEquals("Frame", configuration.structure().getName());
        // Zones are collected as the structure's targets for shade changes. There is one here,
        // zone 40.
        final List<Zone> zones = Lists.newArrayList(configuration.structure().<Zone>allTargets(Modifiable.ModifiableType.SHADES));
        assertEquals(1, zones.size());
        assertEquals("Front", zones.get(0).name());
        assertEquals("Oak", configuration.themeInstance().theme().get().name());
        assertEquals(1, configuration.shades().size());
        // shades() is a map, and its only value must be shade 60.
        assertEquals("Oak veneer", configuration.shades().values().iterator().next().name());
    }
}
