package com.talrerel.osmose.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.Placement;
import com.talrerel.osmose.core.geometry.Quaternion2;
import com.talrerel.osmose.core.loaders.CatalogLoadersTest;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.storage.StorageProvider;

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

    private ConfigurationLoader loader;

    @Before
    public void open() {
        new LocalDatabaseFixture().open();
        PlainModelApp.install();
        CatalogLoadersTest.fillCatalogue(StorageProvider.instance.cacheDatabase);
        loader = DataLayerFactory.configurations();
    }

    @Test
    public void defaultConfigurationIsSavedChangedAndRestored() throws SQLDataException {
        final Configuration configuration = loader.loadConfiguration(10L, Optional.<ParametricInformation>absent());
        assertEquals("Oslo", configuration.furniture().name());
        assertTrue(configuration.accessories().isEmpty());

        // Without an assembly, the furniture has a single accessory combination: itself.
        final List<Configuration> combinations = Flowable.<Configuration>create(
                emitter -> ConfigurationLoader.emitCombinations(loader, 10L, emitter), BackpressureStrategy.BUFFER)
                .toList().blockingGet();
        assertEquals(1, combinations.size());
        assertEquals(10L, combinations.get(0).furniture().id());

        final long id = loader.saveConfiguration(configuration);
        assertEquals(id, configuration.getId());

        final Placement moved = new Placement(new FloatVector3(1f, 0f, 2.5f), new Quaternion2());
        configuration.setTransformations(moved);
        loader.dao().update(configuration);

        final Configuration restored = loader.loadStoredConfiguration(id).get();
        assertEquals(id, restored.getId());
        assertEquals(10L, restored.furniture().id());
        assertEquals(moved, restored.transformations());
    }

    @Test
    public void configurationOfAMissingFurnitureIsDeletedWhenRestored() throws SQLDataException {
        final Furniture.FurnitureTempData data = new Furniture.FurnitureTempData();
        data.initAsEmpty();
        data.id = 99L;
        data.name = "Gone";
        final Configuration configuration = new Configuration();
        configuration.setFurniture(new Furniture(data));
        final long id = loader.saveConfiguration(configuration);

        assertFalse(loader.loadStoredConfiguration(id).isPresent());
        try {
            loader.loadStoredConfiguration(id);
        } catch (final SQLDataException expected) {
            return;
        }
        throw new AssertionError("The configuration row should have been deleted");
    }
}
