/*
 * Tests the project store end to end: saving projects with tags, listing them sorted by name,
 * searching by name or customer, renaming, deleting and relinking tags. Each test opens a fresh
 * local database, resets project sorting and takes a new store from DataLayerFactory. The helper
 * saved builds and stores a project with its tags. The helper search builds a one-field text
 * search and collects its results synchronously.
 */
package com.talrerel.osmose.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.enums.project.SearchField;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ProjectStoreTest {

    private ProjectStore store;

    @Before
    public void open() {
        new LocalDatabaseFixture().open();
        PlainModelApp.install();
        // Project sorting is reset through a static call before every test, so queryProjects
        // starts from the same sorting each time.
        ItemSorting.invalidateProjectSorting();
        store = DataLayerFactory.projects();
    }

    /**
     * Tags are added to the project before saveProject, so they are stored with it. The save also
     * gives the project its id, which later steps use.
     */
    private Project saved(final String name, final LocalTag... tags) {
        final Project project = new Project();
        project.setName(name);
        Collections.addAll(project.tags(), tags);
        store.saveProject(project, true);
        return project;
    }

    /**
     * Builds a TEXT field with CONTAINS matching at index 0 for the chosen search field, stores
     * the searched value on the search, then blocks until every match is emitted. For example,
     * "north" matches "Kitchen north", and "jon" is expected to match the customer tag "Jones".
     */
    private List<Project> search(final SearchField field, final String value) {
        final ProjectField projectField =
                ProjectField.from(FieldType.TEXT, FieldSearchType.CONTAINS, 0, Optional.of(field));
        final ProjectSearch search = new ProjectSearch();
        search.add(projectField);
        search.saveValue(projectField, value);
        return store.searchProjects(Optional.of(search)).toList().blockingGet();
    }

    @Test
    public void projectIsSavedFoundRenamedAndDeleted() {
        final String customer = LocalTag.ProjectTagCategory.CUSTOMER_NAME.dbValue;
        final Project kitchen = saved("Kitchen north", new LocalTag("Smith", customer));
        saved("Bathroom", new LocalTag("Jones", customer));
        assertTrue(kitchen.id() > 0);

        // Every project, sorted by name, with its tags.
        final List<Project> all = store.queryProjects(Optional.absent(), true, Optional.absent());
        assertEquals(2, all.size());
        assertEquals("Bathroom", all.get(0).name());
        assertEquals("Smith", all.get(1).tags().iterator().next().name());

        // Found by part of its name, then by its customer tag.
        final List<Project> byName = search(SearchField.NAME, "north");
        assertEquals(1, byName.size());
        assertEquals(kitchen.id(), byName.get(0).id());
        assertEquals("Bathroom", search(SearchField.CUSTOMER, "jon").get(0).name());
        // A value found in no project name yields an empty list.
        assertTrue(search(SearchField.NAME, "garage").isEmpty());

        kitchen.setName("Kitchen south");
        // The rename goes through the project DAO, and findProject reads it back from the
        // database.
        store.projectDao().updateProject(kitchen);
        assertEquals("Kitchen south", store.findProject(kitchen.id()).get().name());

        // deleteProjectsById emits the ids it removed, here just the kitchen's id.
        assertEquals(Collections.singletonList(kitchen.id()),
                store.deleteProjectsById(Collections.singletonList(kitchen.id())).toList().blockingGet());
        assertFalse(store.findProject(kitchen.id()).isPresent());
        assertEquals(1, store.queryProjects(Optional.absent(), true, Optional.absent()).size());
    }

    @Test
    public void tagsFollowTheProjectWhenItIsLinkedAgain() {
        final String custom = LocalTag.ProjectTagCategory.CUSTOM.dbValue;
        final Project project = saved("Office", new LocalTag("blue", custom), new LocalTag("wood", custom));

        // The tag set is replaced: "blue" is dropped, "wood" stays and "glass" is new. linkTags
        // then relinks the stored project to this set.
        project.tags().clear();
        project.tags().add(new LocalTag("wood", custom));
        project.tags().add(new LocalTag("glass", custom));
        DataLayerFactory.localTags().linkTags(project);

        final List<LocalTag> tags = DataLayerFactory.localTags()
                .loadTags(Collections.singletonList(project), TagStore.FillMode.GET);
        final Set<String> names = new HashSet<>();
        for (final LocalTag tag : tags) {
            names.add(tag.name());
        }
        // The tag still linked keeps its row: no second "wood" is stored.
        assertEquals(new HashSet<>(Arrays.asList("wood", "glass")), names);
        // Two tags and not three shows that "blue" is no longer linked and that "wood" is not
        // stored twice.
        assertEquals(2, tags.size());
    }
}
