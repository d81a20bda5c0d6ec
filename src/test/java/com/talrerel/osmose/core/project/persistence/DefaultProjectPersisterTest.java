/*
 * Tests DefaultProjectPersister on a local database opened by the fixture, with a version row that
 * allows projects. Results arrive through callbacks, so each callback adds to a blocking queue and
 * next waits for an entry. One test saves a session as a new user-capture project and then updates
 * it with an added configuration. The other shows that updating a project never stored delivers no
 * result.
 */
package com.talrerel.osmose.core.project.persistence;

import static com.talrerel.osmose.core.model.ModelFixtures.configuration;
import static com.talrerel.osmose.core.model.ModelFixtures.furniture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.ModelFixtures;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.report.AppFixtures;
import com.talrerel.osmose.core.storage.StorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DefaultProjectPersisterTest {

    private final DefaultProjectPersister persister = new DefaultProjectPersister();
    /**
     * Capacity 4: an add beyond it would throw IllegalStateException inside the callback.
     */
    private final BlockingQueue<Project> results = new ArrayBlockingQueue<>(4);

    @Before
    public void open() {
        new LocalDatabaseFixture().open();
        // The server version allows projects.
        StorageProvider.instance.cacheDatabase.database.execute(
                "INSERT INTO version (_id, projects) VALUES (1, 1)");
        // Installs the app controller with the test model app, recording settings and the file
        // layer returned by Model.files().
        AppFixtures.init(new ModelFixtures.TestModelApp(), Model.files());
    }

    private Project next() throws InterruptedException {
        // Waits up to 10 seconds. A null result means no callback arrived, and the test fails with
        // a message instead of a NullPointerException.
        final Project project = results.poll(10, TimeUnit.SECONDS);
        if (project == null) {
            throw new AssertionError("no project came back");
        }
        return project;
    }

    @Test
    public void aUserCaptureIsSavedAsANewProjectThenItsConfigurationsUpdated() throws Exception {
        final ProjectState session = new ProjectState();
        session.project.setName("Salon");
        session.project.addConfiguration(configuration(furniture(5L, "100", "0")));
        final UserCapture capture = new UserCapture(-1L, Optional.of(new Date(0L)));

        // The success callback puts the created project on the queue.
        persister.saveUserCapture(session, capture, results::add);

        final Project created = next();
        assertTrue(created.id() > 0);
        assertEquals("Salon", created.name());
        assertEquals(EnvironmentType.USER_CAPTURE, created.environment().type());
        assertEquals(1, created.environment().userCaptures().all().size());
        // The session keeps its own, unsaved project.
        assertEquals(-1L, session.project.id());
        // The saved id is found again through the projects loader, which shows the save reached
        // the database.
        assertTrue(DataLayerFactory.projects().findProject(created.id()).isPresent());

        final Configuration added = configuration(furniture(6L, "50", "0"));
        // Nothing is removed or changed and one configuration is added. The error callback fails
        // by throwing if it is called.
        persister.updateProject(created, Collections.<Configuration>emptyList(),
                Collections.<Configuration>emptyList(), Collections.singletonList(added),
                results::add, error -> { throw new AssertionError(error); });

        assertEquals(created.id(), next().id());
    }

    @Test
    public void aProjectNeverStoredIsNotUpdated() throws Exception {
        final Project project = new Project();
        persister.updateProject(project, Collections.<Configuration>emptyList(),
                Collections.<Configuration>emptyList(),
                Collections.singletonList(configuration(furniture(6L, "50", "0"))),
                results::add, error -> { throw new AssertionError(error); });

        // A project with no stored id yields no result, so the 300 ms poll must come back empty.
        assertFalse(results.poll(300, TimeUnit.MILLISECONDS) != null);
    }
}
