/*
 * Round-trips a project through the JSON export. export() writes a version number and the
 * serialized project, and JsonProjectSource parses that text back into a ServiceHub whose stores
 * answer the same queries as the database ones. Other tests feed hand-written JSON to cover a
 * later project entry, rejected version numbers and a store that refuses writes.
 */
package com.talrerel.osmose.core.export.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.c.d.ServiceHub;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.exception.ArgumentException;
import com.talrerel.osmose.core.exception.StateException;
import com.talrerel.osmose.core.export.json.project.JsonProjectSource;
import com.talrerel.osmose.core.export.json.serializer.IdCounter;
import com.talrerel.osmose.core.export.json.serializer.ProjectSerializer;
import com.talrerel.osmose.core.model.ModelFixtures;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;
import com.talrerel.osmose.core.util.exception.NotImplementedException;
import com.talrerel.osmose.core.util.json.JsonParser;
import com.talrerel.osmose.core.util.json.JsonWriter;

import org.junit.Before;
import org.junit.Test;

import java.util.Date;

public class ProjectExportTest {

    @Before
    public void setUp() {
        // Model is set up through a static call before each test, before any project or fixture is
        // built.
        Model.initialize(new ModelFixtures.TestModelApp(), null, null);
    }

    /** Writes the .proj content as the export script does: version, then the project. */
    private static String export(final Project project) {
        final JsonWriter json = new JsonWriter();
        json.setInteger("project_export_version", 1);
        json.addObject("project", project, new ProjectSerializer(new IdCounter()));
        return json.build();
    }

    @Test
    public void anExportedProjectReadsBackAsADataSource() {
        final Project project = new Project();
        project.setId(12L);
        project.setName("Salon");
        // A fixed update date keeps the exported content independent of the current time.
        project.setLastUpdateDate(new Date(0L));
        final Configuration sofa = ModelFixtures.configuration(ModelFixtures.furniture(5L, "100", "0"));
        // The sofa carries one displayed accessory, so the accessory query below has a row to
        // return.
        sofa.storeDisplayedAccessory(ModelFixtures.accessory(2L, 7L, "10", "0"));
        project.addConfiguration(sofa);

        // cartStore() gives the hub whose stores read from the parsed export.
        final ServiceHub hub = new JsonProjectSource(JsonParser.parse(export(project))).cartStore();

        final PropertyCache projects = hub.projectStore()
                .searchProjects(false, Optional.<Long>absent(), Optional.<ProjectSearch>absent());
        assertTrue(projects.refresh());
        // Columns 0 and 1 hold the id and name set on the project above.
        assertEquals(12L, projects.getLong(0));
        assertEquals("Salon", projects.getString(1));
        assertEquals("none", projects.getString(3));
        // A second refresh returning false shows the export holds exactly one project.
        assertFalse(projects.refresh());

        // Configurations are numbered by the export, from 0.
        final PropertyCache configuration = hub.configurationStore().selectConfigurations(0L);
        assertTrue(configuration.refresh());
        assertEquals(5L, configuration.getLong(1));
        final PropertyCache accessories = hub.configurationStore().selectAccessories(0L);
        assertTrue(accessories.refresh());
        assertEquals(2L, accessories.getLong(1));
        // The accessory fixture's first two arguments, 2 and 7, come back in columns 1 and 0
        // respectively.
        assertEquals(7L, accessories.getLong(0));
    }

    @Test
    public void aConfigurationOfALaterProjectIsFoundPastARoom() {
        // Minimal transformation block shared by the room and the configuration in the
        // hand-written export.
        final String config = "\"furniture_transformations\":{\"position\":[0,0,0],\"rotation\":[0,0,0,1]}";
        // Both entries use the key project inside one object. The first has no configurations and
        // a room with furniture 3 in its environment; the second holds configuration 1 with
        // furniture 8.
        final ServiceHub hub = new JsonProjectSource(JsonParser.parse("{\"project_export_version\":1,"
                + "\"project\":{\"id\":1,\"configurations\":[],\"environment\":{\"room\":{\"id\":0,\"furniture_id\":3," + config + "}}},"
                + "\"project\":{\"id\":2,\"configurations\":[{\"id\":1,\"furniture_id\":8," + config + "}],\"environment\":{}}}")).cartStore();

        final PropertyCache configuration = hub.configurationStore().selectConfigurations(1L);
        assertTrue(configuration.refresh());
        // Furniture 8 shows the configuration came from the second project entry, not from the
        // room's furniture 3.
        assertEquals(8L, configuration.getLong(1));
    }

    @Test
    public void anExportIsReadOnly() {
        final Project project = new Project();
        project.addConfiguration(ModelFixtures.configuration(ModelFixtures.furniture(5L, "100", "0")));
        final ServiceHub hub = new JsonProjectSource(JsonParser.parse(export(project))).cartStore();
        try {
            // Writing to an export store is expected to throw NotImplementedException; the
            // AssertionError fires only if the insert returns normally.
            hub.projectStore().insertProject(project, true);
            throw new AssertionError("an export must not be written");
        } catch (final NotImplementedException expected) {
            // read-only
        }
    }

    @Test(expected = StateException.class)
    public void aNewerExportVersionIsRefused() {
        // Version 2 is above the supported 1 and gives StateException.
        new JsonProjectSource(JsonParser.parse("{\"project_export_version\":2,\"project\":{}}"));
    }

    @Test(expected = ArgumentException.class)
    public void aVersionBelowOneIsRefused() {
        // Version 0 gives ArgumentException instead, so a version that is too low and one that is
        // too high are told apart by exception type.
        new JsonProjectSource(JsonParser.parse("{\"project_export_version\":0}"));
    }
}
