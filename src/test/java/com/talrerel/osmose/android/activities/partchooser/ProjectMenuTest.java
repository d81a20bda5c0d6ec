/*
 * Robolectric tests of the project menu fragment hosted in a ProjectsActivity, backed by a
 * catalogue served from a temporary folder. Setup downloads that catalogue, deletes every stored
 * project and puts one unsaved sofa into the current project state. Each test then opens the menu,
 * clicks a button found by its title text, and polls the stored project names until the expected
 * set appears. The menu's title shows whether it creates a new project or edits a saved one.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.ProjectsActivity;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.ProjectSummary;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.furniture;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The project menu of the configurator, over the project it edits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class ProjectMenuTest {

    /**
     * A fresh folder for each test, where the catalogue fixture keeps its served files.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueFixture catalogue;

    @Before
    public void sofaInTheProject() throws Exception {
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        // The served version.json gains a "projects": true entry right after the version field.
        // The replace changes nothing unless the text holds exactly "\"version\": 4,".
        catalogue.edit("version.json", json -> json.replace("\"version\": 4,", "\"version\": 4, \"projects\": true,"));
        catalogue.download();
        final List<Long> stored = new ArrayList<>();
        // Every stored project is collected by id and deleted, so storedNames() starts from an
        // empty list in each test.
        for (final Project project : DataLayerFactory.projects().searchProjects(Optional.<ProjectSearch>absent()).toList().blockingGet()) {
            stored.add(project.id());
        }
        // Skips the delete call when nothing is stored.
        if (!stored.isEmpty()) {
            DataLayerFactory.projects().deleteProjectsById(stored).blockingSubscribe();
        }
        final ProjectState state = AppController.getPricingService().getState().currentState;
        state.reset();
        // Built with id -1 around furniture 100 and added to the state without being saved.
        final Configuration sofa = new Configuration(-1L, new Date());
        sofa.setFurniture(furniture(100));
        state.project.addConfiguration(sofa);
    }

    @After
    public void stopServer() {
        catalogue.stop();
    }

    private static ProjectMenuFragment openMenu(final ProjectsActivity host) {
        final ProjectMenuFragment menu = ProjectMenuFragment.newInstance();
        // commitNow adds the menu synchronously, and idle() lets it load before its views are
        // read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, menu, "tool_project_menu_fragment_tag").commitNow();
        idle();
        return menu;
    }

    private static List<String> storedNames() {
        final List<String> names = new ArrayList<>();
        for (final Project project : DataLayerFactory.projects().searchProjects(Optional.<ProjectSearch>absent()).toList().blockingGet()) {
            names.add(project.name());
        }
        // Sorted, so comparisons with the expected lists do not depend on the order the search
        // returns.
        Collections.sort(names);
        return names;
    }

    /** The menu button with that title. */
    private static View button(final ProjectMenuFragment menu, final int title) {
        // Only direct children of the container are searched.
        final ViewGroup grid = menu.getView().findViewById(R.id.fragment_project_menu_container);
        final String text = menu.getString(title);
        for (int i = 0; i < grid.getChildCount(); i++) {
            final View child = grid.getChildAt(i);
            // contentEquals compares the view's CharSequence with the string, so styled text still
            // matches.
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        throw new AssertionError("No button " + text);
    }

    @Test
    public void anUnsavedProjectIsCreatedFromTheMenu() throws Exception {
        final ProjectsActivity host = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        final ProjectMenuFragment menu = openMenu(host);
        // A project that has never been saved opens the menu in creation mode.
        assertEquals(menu.getString(R.string.button_project_creation_title),
                ((TextView) menu.getView().findViewById(R.id.fragment_project_menu_title)).getText().toString());

        button(menu, R.string.button_project_creation_create).performClick();
        final String name = menu.getString(R.string.button_project_creation_default_name);
        // Creating stores the project under the default name, as the only stored project.
        runUntil(() -> storedNames().equals(Collections.singletonList(name)));
    }

    @Test
    public void aSavedProjectIsDuplicatedThenDeleted() throws Exception {
        final ProjectSummary summary = new ProjectSummary();
        summary.name = "Salon";
        // A one-element array, so the callback lambda can hand back the saved project.
        final Project[] saved = new Project[1];
        AppController.getViewStateService().createProject(AppController.getPricingService().getState().currentState,
                summary, project -> saved[0] = project);
        // An id above zero is taken as the project having been stored.
        runUntil(() -> saved[0] != null && saved[0].id() > 0);
        final ProjectState state = AppController.getPricingService().getState().currentState;
        // copyFrom loads the saved project into the current state, so the menu opens in edition
        // mode.
        state.copyFrom(saved[0]);

        final ProjectsActivity host = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        final ProjectMenuFragment menu = openMenu(host);
        assertEquals(menu.getString(R.string.button_project_edition_title),
                ((TextView) menu.getView().findViewById(R.id.fragment_project_menu_title)).getText().toString());

        button(menu, R.string.button_project_edition_duplicate).performClick();
        // The copy's name is the original name, a space and the default copy suffix.
        final String copy = "Salon " + menu.getString(R.string.button_project_creation_default_name_copy);
        runUntil(() -> storedNames().contains(copy));
        // The original and its copy.
        assertEquals(2, storedNames().size());

        // Delete acts on the project being edited, the original. Only the copy remains,
        // findProject no longer finds the original id, and the menu stays added.
        button(menu, R.string.button_project_edition_delete).performClick();
        runUntil(() -> storedNames().equals(Collections.singletonList(copy)));
        assertFalse(DataLayerFactory.projects().findProject(saved[0].id()).isPresent());
        assertTrue(menu.isAdded());
    }
}
