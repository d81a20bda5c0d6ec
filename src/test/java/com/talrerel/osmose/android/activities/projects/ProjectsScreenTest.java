/*
 * Robolectric tests of the projects screen: its list and search by name, renaming and tagging a
 * project in its details, deleting from a row, and runs started from the launcher that also go
 * through the 3D screen. Before each test a catalogue fixture with projects switched on is
 * downloaded, every stored project is deleted, and two projects are saved, the second kept in
 * kitchen. Lists are checked through the adapter's items via names() rather than through views.
 * Because loading and saving complete asynchronously, assertions poll with runUntil or waitFor. A
 * launcher run is always stopped in a finally block.
 */
package com.talrerel.osmose.android.activities.projects;

import android.Manifest;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.ProjectsActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.adapters.ProjectsAdapter;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.ProjectSummary;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.configuration.TagStore;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class ProjectsScreenTest {

    /**
     * Gives each test fresh directories; the fixture folders "server" and "run" need different
     * names because newFolder throws when the folder already exists.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueFixture catalogue;
    /**
     * Reassigned by signInToTheProjects, so in launcher tests it refers to the project saved in
     * that run.
     */
    private Project kitchen;

    /** A server version with projects, and two saved projects. */
    @Before
    public void twoSavedProjects() throws Exception {
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        // Inserts the projects flag by plain text replacement right after the version field; if
        // the file does not contain exactly that text, nothing changes and the flag is never set.
        catalogue.edit("version.json", json -> json.replace("\"version\": 4,", "\"version\": 4, \"projects\": true,"));
        catalogue.download();
        final List<Long> stored = new ArrayList<>();
        // An absent search lists every stored project; blockingGet waits for the whole list before
        // the ids are collected.
        for (final Project project : DataLayerFactory.projects().searchProjects(Optional.<ProjectSearch>absent()).toList().blockingGet()) {
            stored.add(project.id());
        }
        // Deletion is only requested when something is stored, which leaves both tests' projects
        // as the only ones in the store.
        if (!stored.isEmpty()) {
            DataLayerFactory.projects().deleteProjectsById(stored).blockingSubscribe();
        }
        save("Salon Dupont");
        kitchen = save("Cuisine Martin");
    }

    @After
    public void stopServer() {
        catalogue.stop();
    }

    /** As the 3D menu saves one: the persister stores a copy of the state under the summary. */
    static Project save(final String name) throws InterruptedException {
        // The summary carries only the name, and the state saved under it is a fresh empty
        // ProjectState.
        final ProjectSummary summary = new ProjectSummary();
        summary.name = name;
        // A one-element array lets the callback lambda hand the created project back to this
        // method.
        final Project[] created = new Project[1];
        AppController.getViewStateService().createProject(new ProjectState(), summary, project -> created[0] = project);
        // Waits until the callback has run and the project has a positive id; without this wait,
        // the caller could get null or an unstored project.
        runUntil(() -> created[0] != null && created[0].id() > 0);
        return created[0];
    }

    @Test
    public void theListShowsTheProjectsAndTheSearchFindsOneByName() throws Exception {
        final ProjectsActivity activity = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        // The list fills asynchronously after setup(), so the rows are polled until both are
        // shown.
        runUntil(() -> names(activity).size() == 2);
        // Sorted because the order of names() is whatever the adapter holds, which this test does
        // not pin down.
        assertEquals(Arrays.asList("Cuisine Martin", "Salon Dupont"), sorted(names(activity)));

        activity.findViewById(R.id.fragment_projects_search).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_projects_search_panel).getVisibility());
        ((EditText) activity.findViewById(R.id.fragment_projects_search_field)).setText("salon");
        activity.findViewById(R.id.fragment_projects_search_validate).performClick();
        runUntil(() -> names(activity).equals(Collections.singletonList("Salon Dupont")));

        // Back to the whole list
        activity.findViewById(R.id.fragment_projects_back).performClick();
        // The back button clears the search and the list returns to both projects.
        runUntil(() -> names(activity).size() == 2);
    }

    @Test
    public void aProjectIsRenamedTaggedThenDeleted() throws Exception {
        final ProjectsActivity activity = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        runUntil(() -> names(activity).size() == 2);

        // row() lays out the list first, so the row's view holder exists and can be clicked.
        row(activity, "Cuisine Martin").performClick();
        runUntil(() -> activity.findViewById(R.id.fragment_project_details_input_container) != null);
        // The details are present once this container exists; its first text field is the project
        // name.
        final ViewGroup inputs = activity.findViewById(R.id.fragment_project_details_input_container);
        editText(inputs).setText("Cuisine Martin bis");
        // A tag, added from the tag row
        final ViewGroup tags = activity.findViewById(R.id.fragment_project_details_tags_container);
        // The tag row's field is the first EditText under the tags container; after the add click,
        // the container grows from one child to two, as asserted just below.
        editText(tags).setText("devis");
        tags.findViewById(R.id.item_tag_add).performClick();
        idle();
        assertEquals(2, tags.getChildCount());

        // Back saves the edits and shows the list again
        activity.onBackPressed();
        runUntil(() -> names(activity).contains("Cuisine Martin bis"));
        assertEquals(Arrays.asList("Cuisine Martin bis", "Salon Dupont"), sorted(names(activity)));
        assertEquals("Cuisine Martin bis", DataLayerFactory.projects().findProject(kitchen.id()).get().name());
        // The tag reaches the store later than the name, so it is polled rather than asserted
        // once.
        runUntil(() -> customTags(kitchen.id()).equals(Collections.singletonList("devis")));

        // The remove button of the row deletes it from the store
        row(activity, "Cuisine Martin bis").findViewById(R.id.item_project_remove).performClick();
        runUntil(() -> names(activity).equals(Collections.singletonList("Salon Dupont")));
        // findProject returns an absent Optional once the project is deleted.
        assertFalse(DataLayerFactory.projects().findProject(kitchen.id()).isPresent());
    }

    @Test
    public void anEmptyTagIsRefused() throws Exception {
        final ProjectsActivity activity = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        runUntil(() -> names(activity).size() == 2);
        row(activity, "Salon Dupont").performClick();
        runUntil(() -> activity.findViewById(R.id.fragment_project_details_tags_container) != null);
        final ViewGroup tags = activity.findViewById(R.id.fragment_project_details_tags_container);
        // Adding with an empty field adds no child and puts the error text on the field.
        tags.findViewById(R.id.item_tag_add).performClick();
        idle();
        assertEquals(1, tags.getChildCount());
        // String.valueOf turns a null error into "null", so a missing error fails as a mismatch
        // rather than with an exception.
        assertEquals(activity.getString(R.string.project_details_tags_error_empty), String.valueOf(editText(tags).getError()));
    }

    /**
     * From the launcher: the screen reads its name, the list and the details start right below its
     * buttons (no empty band), and a name typed in a project's details is kept after its back button.
     */
    @Test
    public void theScreenIsTitledByItsNameAndItsBackButtonKeepsANameTyped() throws Exception {
        final UserRun run = signInToTheProjects();
        try {
            // The host's title view shows the projects screen title string.
            assertEquals(run.app.getString(R.string.title_activity_project),
                ((TextView) run.top().findViewById(R.id.activity_catalog_host_title)).getText().toString());
            final View container = CatalogueFixture.shown(run, R.id.fragment_projects_container);
            // The toolbar height is the bound: anything starting that far or more below the
            // container's top would mean an empty band above the list.
            final int band = run.top().findViewById(R.id.activity_catalog_host_toolbar).getHeight();
            // find returns the first view with the remove id, i.e. a row of the list, compared by
            // window y coordinate.
            assertTrue(top(run.find(v -> v.getId() == R.id.item_project_remove)) - top(container) < band);
            run.tap("Cuisine Martin");
            final EditText name = editText(CatalogueFixture.shown(run, R.id.fragment_project_details_input_container));
            assertTrue(top(name) - top(container) < band);
            run.type(name, "Cuisine Martin bis");
            // Unlike onBackPressed in the earlier test, this taps the fragment's own back button,
            // which must also keep the typed name.
            run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_projects_back));
            // Both the store and the shown list must hold the new name before the run is stopped.
            run.waitFor(() -> "Cuisine Martin bis".equals(DataLayerFactory.projects().findProject(kitchen.id()).get().name())
                && names((ProjectsActivity) run.top()).contains("Cuisine Martin bis"));
        } finally {
            run.stop();
        }
    }

    /**
     * From a project's details, the 3D screen renames the project from its menu and saves it; back from
     * it, the details opened again open the renamed project in 3D. A tablet's screen.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void a3DScreenOpenedFromTheDetailsSavesWhatTheDetailsOpenNext() throws Exception {
        final UserRun run = signInToTheProjects();
        // The camera permission is granted ahead of opening the 3D screen.
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA);
        // The project menu button is found by its content description, which equals this string.
        final String projectMenu = run.app.getString(R.string.button_project_edit_help);
        try {
            run.tap("Cuisine Martin");
            run.tap(run.app.getString(R.string.project_item_visualize));
            run.tap(run.find(v -> projectMenu.contentEquals(String.valueOf(v.getContentDescription()))));
            // The field currently holding "Cuisine Martin" is the name field of the 3D screen's
            // project menu.
            run.type((EditText) run.find(v -> v instanceof EditText && "Cuisine Martin".contentEquals(((EditText) v).getText())), "Cuisine Dupont");
            run.tap(run.find(v -> v.getId() == R.id.fragment_project_menu_back));
            // Closing the menu saves, so the store is polled until the new name appears.
            run.waitFor(() -> "Cuisine Dupont".equals(DataLayerFactory.projects().findProject(kitchen.id()).get().name()));

            // After back, the list row shows the new name and is tapped by it.
            run.back();
            run.tap("Cuisine Dupont");
            run.tap(run.app.getString(R.string.project_item_visualize));
            // Passes only when the 3D screen is on top and the pricing service's current project
            // has the new name, showing the details opened the saved project.
            run.waitFor(() -> run.top() instanceof VisualizationActivity
                && "Cuisine Dupont".equals(AppController.getPricingService().getState().currentState.project.name()));
        } finally {
            run.stop();
            // the engine's factory outlives the run; later tests in this sandbox run without an engine
            CommandFactory.instance = null;
        }
    }

    /** The app from the launcher, "Cuisine Martin" saved, on the projects screen opened from the drawer. */
    private UserRun signInToTheProjects() throws Exception {
        // A separate folder from the "server" one made in @Before, since each needs its own
        // fixture data.
        final CatalogueFixture data = new CatalogueFixture(folder.newFolder("run"));
        data.edit("version.json", json -> json.replace("\"version\": 4,", "\"version\": 4, \"projects\": true,"));
        // Starts the app from its launcher with this fixture's data.
        final UserRun run = CatalogueFixture.signIn(data.data);
        // the run starts with no project stored
        kitchen = save("Cuisine Martin");
        CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_project));
        // The list shows its rows again a second after it opens (BaseFragment.scheduleRefresh)
        final long listedAgain = SystemClock.uptimeMillis() + 1500;
        // Needs both conditions: uptime past the mark, e.g. opened at 10000 ms it waits past 11500
        // ms, and then exactly one row, so the check runs after the refresh rather than on the
        // first listing.
        run.waitFor(() -> SystemClock.uptimeMillis() > listedAgain && names((ProjectsActivity) run.top()).size() == 1);
        return run;
    }

    /** The custom tags stored for the project. */
    private static List<String> customTags(final long projectId) {
        final List<String> names = new ArrayList<>();
        // get() throws if the project is no longer stored.
        final Project project = DataLayerFactory.projects().findProject(projectId).get();
        for (final LocalTag tag : DataLayerFactory.localTags().loadTags(Collections.singletonList(project), TagStore.FillMode.GET)) {
            // Only tags whose category equals the CUSTOM category's stored value are kept; tags of
            // other categories are skipped.
            if (LocalTag.ProjectTagCategory.CUSTOM.dbValue.equals(tag.category())) {
                names.add(tag.name());
            }
        }
        return names;
    }

    private static RecyclerView list(final ProjectsActivity activity) {
        // Returns null while no view with this id is in the activity; names() accepts that.
        return activity.findViewById(R.id.fragment_project_recycler);
    }

    /** The names of the projects the list shows, in order. */
    private static List<String> names(final ProjectsActivity activity) {
        final List<String> names = new ArrayList<>();
        final RecyclerView list = list(activity);
        // A missing list or adapter yields an empty list, so polling can begin before the screen
        // has built its list.
        final ProjectsAdapter adapter = list == null ? null : (ProjectsAdapter) list.getAdapter();
        for (int position = 0; adapter != null && position < adapter.getItemCount(); position++) {
            final TypedItem item = adapter.getItem(position);
            // Only items of type OTHER hold a Project; items of any other type are skipped.
            if (item.getType() == TypedItem.ItemType.OTHER) {
                names.add(((Project) item.getValue()).name());
            }
        }
        return names;
    }

    private static List<String> sorted(final List<String> names) {
        final List<String> copy = new ArrayList<>(names);
        Collections.sort(copy);
        return copy;
    }

    /** The laid out row of the project with that name. */
    private static View row(final ProjectsActivity activity, final String name) {
        final RecyclerView list = list(activity);
        // Lays the list out at a fixed 1080 by 1920 pixels so holders are bound; a row that does
        // not fit gets no holder, and its lookup then gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        final ProjectsAdapter adapter = (ProjectsAdapter) list.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            final TypedItem item = adapter.getItem(position);
            if (item.getType() == TypedItem.ItemType.OTHER && name.equals(((Project) item.getValue()).name())) {
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        // The failure lists the names actually shown, to tell a missing row from a different one.
        throw new AssertionError("No row " + name + " in " + names(activity));
    }

    private static int top(final View view) {
        final int[] at = new int[2];
        // Index 1 of the returned pair is the y coordinate in window space, so tops of views in
        // different parents can be compared.
        view.getLocationInWindow(at);
        return at[1];
    }

    /** The first text field under a view. */
    private static EditText editText(final View view) {
        // Depth-first in child order: a view that is itself an EditText wins, and null is returned
        // when there is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
