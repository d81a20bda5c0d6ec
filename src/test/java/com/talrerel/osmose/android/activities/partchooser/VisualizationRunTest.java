package com.talrerel.osmose.android.activities.partchooser;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.ProjectsActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 3D screen as a user reaches it from the launcher, on the dining room's catalogue (DiningRoom),
 * with the stand-ins (stubs/): the GL surface, the camera and the media store, which every run has, and
 * the OpenCV Manager, which UserRun binds.
 */
@RunWith(RobolectricTestRunner.class)
public class VisualizationRunTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private UserRun run;

    @Before
    public void start() throws Exception {
        run = new UserRun(DiningRoom.serverData(folder.newFolder("server")));
        // the phone's camera, which the user allowed the app to use
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stop() {
        run.stop();
        // the engine's factory outlives it; later tests in this sandbox run without an engine
        CommandFactory.instance = null;
    }

    @Test
    public void theTableChosenInTheCatalogueIsShownIn3D() throws Exception {
        run.launch();
        run.login();
        run.idle();
        // each screen's help shows on a first visit: the user closes it
        run.tap(run.find(v -> v.getId() == R.id.showcase_close_button));
        run.tap(run.app.getString(R.string.home_primary_button_catalogs));
        run.tap("Salle à manger");
        run.tap(run.find(v -> v.getId() == R.id.showcase_close_button));
        run.tap("Repas");
        run.tap("Tables");
        run.tap(run.find(v -> v.getId() == R.id.showcase_close_button));
        run.tap("Table Oslo");
        run.waitFor(() -> run.top() instanceof VisualizationActivity);

        // The table is the project's furniture, and it is in the engine's scene
        run.waitFor(VisualizationRunTest::furnitureInScene);
        assertEquals(DiningRoom.TABLE, furniture().iterator().next().furniture().id());
        // and the engine goes on drawing frames
        final long frame = Gdx.graphics.getFrameId();
        run.waitFor(() -> Gdx.graphics.getFrameId() > frame + 10);
    }

    /**
     * The project menu, opened by the project button of the 3D screen: each of its buttons touched
     * at its centre saves, renames (the screen's header reads the new name), duplicates, empties and
     * deletes the project; the projects list opens the saved one again. A tablet's screen: the
     * controls' column is taller than a phone's.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void theProjectMenuSavesRenamesDuplicatesEmptiesAndDeletesTheProject() throws Exception {
        // projects are stored on this account, several furnitures to one
        DiningRoom.edit(new File(folder.getRoot(), "server"), "version.json", "\"version\": 4,",
                "\"version\": 4, \"projects\": true, \"multimeuble\": true,");
        openTheTable();

        // Save: the table's project is stored under the menu's name
        run.tap(control(ControlButton.PROJECT_CREATE_ROOM));
        run.tap(text(R.string.button_project_creation_create));
        run.waitFor(() -> names().equals(Collections.singletonList(text(R.string.button_project_creation_default_name)))
                && state().isSaved());
        final long saved = state().project.id();

        // Rename, in the menu that goes on as the saved project's: the name typed in, then the menu's
        // back button, which closes the menu only
        run.waitFor(() -> UserRun.texts().contains(text(R.string.button_project_edition_title)));
        run.type((EditText) run.find(v -> v instanceof EditText
                && text(R.string.button_project_creation_default_name).contentEquals(((EditText) v).getText())), "Salon");
        run.tap(run.find(v -> v.getId() == R.id.fragment_project_menu_back));
        run.waitFor(() -> names().equals(Collections.singletonList("Salon")));
        // and the 3D screen's header reads the new name
        final TextView header = control(ControlButton.TOP_VIEW).findViewById(R.id.fragment_visualization_controls_label);
        run.waitFor(() -> "Salon".contentEquals(header.getText()));
        assertNull(main().getChildFragmentManager().findFragmentByTag("tool_project_menu_fragment_tag"));
        assertTrue(run.top() instanceof VisualizationActivity);

        // Duplicate, from the saved project's edit button: a copy is stored, and the screen goes on with it
        final String copy = "Salon " + text(R.string.button_project_creation_default_name_copy);
        run.tap(control(ControlButton.PROJECT_EDIT));
        run.tap(text(R.string.button_project_edition_duplicate));
        run.waitFor(() -> names().size() == 2 && copy.equals(state().project.name()));

        // Empty: the copy goes on as a stored copy of itself without its table
        final long duplicate = state().project.id();
        run.tap(text(R.string.button_project_edition_empty));
        run.waitFor(() -> names().size() == 3 && state().project.id() != duplicate);
        assertTrue(state().project.allConfigurations().isEmpty());

        // Delete: the emptied project is gone, the screen's project is a new one
        run.tap(text(R.string.button_project_edition_delete));
        run.waitFor(() -> names().equals(Arrays.asList("Salon", copy)) && !state().isSaved());

        // Reopen: out of the 3D screen, the saved project from the drawer's projects list
        run.back();
        final FragmentActivity catalogue = (FragmentActivity) run.top();
        final DrawerLayout drawer = catalogue.findViewById(R.id.activity_catalog_host_drawer_layout);
        final Toolbar toolbar = catalogue.findViewById(R.id.activity_catalog_host_toolbar);
        run.tap(run.find(v -> v instanceof ImageButton && v.getParent() == toolbar));
        run.waitFor(() -> {
            UserRun.frame();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        run.tap(text(R.string.title_activity_project));
        run.waitFor(() -> run.top() instanceof ProjectsActivity);
        run.tap("Salon");
        run.tap(text(R.string.project_item_visualize));
        run.waitFor(() -> run.top() instanceof VisualizationActivity && state().project.id() == saved
                && "Salon".equals(state().project.name()) && !furniture().isEmpty());
        assertEquals(DiningRoom.TABLE, furniture().iterator().next().furniture().id());
    }

    /**
     * Table Oslo's point of information "Bois", shown by the information points' button and touched
     * where its marker is drawn, shows its popup with its text; the popup's close button hides it.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aPointOfInformationShowsItsPopupThatItsCloseButtonHides() throws Exception {
        openTheTable();
        final long table = furniture().iterator().next().instanceId();
        run.tap(control(ControlButton.POII));
        final BasePointRepresentation point = onEngine(() -> engine().sceneModel.findItemById(table).getPois().first());
        touchPoint(point);
        run.waitFor(() -> UserRun.texts().containsAll(Arrays.asList("Bois", "Chêne massif")));

        run.tap(run.find(v -> v.getId() == R.id.item_popup_close));
        run.waitFor(() -> !UserRun.texts().contains("Chêne massif"));
    }

    /**
     * Table Oslo's configuration point "Plateau", shown by the configuration points' button and
     * touched where its marker is drawn, opens the part chooser of its zone: the shade chosen there
     * is the table's, its price added to the table's. A touch on the empty scene closes the chooser.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aConfigurationPointOpensTheChooserWhereAShadeChangesThePrice() throws Exception {
        openTheTable();
        final Configuration table = furniture().iterator().next();
        final BigDecimal price = table.prices().total();
        openTheChooser(table);

        run.waitFor(() -> UserRun.texts().contains("Noyer"));
        run.tap("Noyer");
        run.waitFor(() -> price.add(new BigDecimal(70)).compareTo(table.prices().total()) == 0);
        assertEquals("Noyer", table.shades().values().iterator().next().name());

        touchScene(300, 150);
        run.waitFor(() -> main().getChildFragmentManager().findFragmentByTag("PartChooserFragmentTag") == null);
    }

    /**
     * On a phone, where the controls' column and its help bubble reach over the scene (texts measured
     * as on a device): the table's configuration point opens the part chooser, which Back closes, and
     * its point of information shows its popup.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAPhoneTheTablesPointsOpenTheChooserAndThePopup() throws Exception {
        openTheTable();
        final Configuration table = furniture().iterator().next();
        openTheChooser(table);
        run.back();
        run.waitFor(() -> main().getChildFragmentManager().findFragmentByTag("PartChooserFragmentTag") == null);

        run.tap(control(ControlButton.POII));
        touchPoint(onEngine(() -> engine().sceneModel.findItemById(table.instanceId()).getPois().first()));
        run.waitFor(() -> UserRun.texts().containsAll(Arrays.asList("Bois", "Chêne massif")));
    }

    /**
     * "Ajouter au panier" shows the table's recap (once the 3D view's picture is taken, which native
     * graphics draw), where the table, which has no variant, has no drop-down.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRecapOfTheTableShowsNoDropDownForItsVariants() throws Exception {
        openTheTable();
        run.tap(control(ControlButton.CART));
        run.waitFor(() -> UserRun.texts().stream().anyMatch(text -> text.contains("TAB-01")));
        assertFalse(run.top().findViewById(R.id.item_recap_furniture_variant_spinner).isShown());
    }

    /**
     * On a phone: the themes' button opens their panel, where the theme chosen changes the price;
     * Back closes the panel, and the 3D screen stays.
     */
    @Test
    public void aThemeChosenInItsPanelChangesThePriceAndBackClosesThePanel() throws Exception {
        openTheTable();
        final Configuration table = furniture().iterator().next();
        final BigDecimal price = table.prices().total();
        run.tap(control(ControlButton.THEMES));
        run.waitFor(() -> UserRun.texts().contains("Noyer"));
        run.tap("Noyer");
        run.waitFor(() -> price.add(new BigDecimal(70)).compareTo(table.prices().total()) == 0);

        run.back();
        run.waitFor(() -> run.top() instanceof VisualizationActivity
                && main().getChildFragmentManager().findFragmentByTag("PartChooserFragmentTag") == null);
    }

    /**
     * On a phone, lower than the controls' column: the column, dragged up by a control, brings "New
     * project", which saves the table's project; the menu closed, the saved project's edit button
     * opens it again.
     */
    @Test
    public void onAPhoneTheControlsColumnScrollsToNewProjectWhichSavesTheProject() throws Exception {
        // projects are stored on this account
        DiningRoom.edit(new File(folder.getRoot(), "server"), "version.json", "\"version\": 4,",
                "\"version\": 4, \"projects\": true,");
        openTheTable();
        final View create = control(ControlButton.PROJECT_CREATE_ROOM);
        final Rect shown = new Rect();
        for (int i = 0; i < 10 && !(create.getGlobalVisibleRect(shown) && shown.height() == create.getHeight()); i++) {
            run.drag(control(ControlButton.PHOTO), 0, -100);
        }
        run.tap(create);
        run.tap(text(R.string.button_project_creation_create));
        run.waitFor(() -> names().equals(Collections.singletonList(text(R.string.button_project_creation_default_name)))
                && state().isSaved());
        run.tap(run.find(v -> v.getId() == R.id.fragment_project_menu_back));
        run.tap(control(ControlButton.PROJECT_EDIT));
        run.waitFor(() -> UserRun.texts().contains(text(R.string.button_project_edition_title)));
    }

    /**
     * With the glass top linked to the table's anchor "plateau", the chooser of the configuration
     * point "Plateau" offers it, under its tabs' words: chosen, it is the table's, its price added to
     * the table's.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aConfigurationPointOpensTheChooserWhereAnAccessoryChangesThePrice() throws Exception {
        DiningRoom.glassTop(new File(folder.getRoot(), "server"));
        openTheTable();
        final Configuration table = furniture().iterator().next();
        final BigDecimal price = table.prices().total();
        openTheChooser(table);

        // its tabs read as words
        run.waitFor(() -> UserRun.texts().containsAll(Arrays.asList("Plateau verre",
                text(R.string.part_chooser_accessories_tab), text(R.string.part_chooser_shades_tab))));
        run.tap("Plateau verre");
        run.waitFor(() -> price.add(new BigDecimal(120)).compareTo(table.prices().total()) == 0);
        assertEquals("Plateau verre", table.accessories().values().iterator().next().name());
    }

    /**
     * "Points de configuration" turns the camera to the table, in front of it and above, and a drag
     * still turns it; the chooser of "Plateau", where the glass top is added, closed by Back, the
     * camera goes back to where it was, and a touch on the empty scene picks nothing: it closes the
     * chooser opened again.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void theConfigurationPointsTurnTheCameraToTheTableAndTheChooserClosedTurnsItBack() throws Exception {
        DiningRoom.glassTop(new File(folder.getRoot(), "server"));
        openTheTable();
        final Configuration table = furniture().iterator().next();
        final Vector3 before = onEngine(() -> engine().cameraRig.perspectiveCamera.position.cpy());
        run.tap(control(ControlButton.POIC));
        final Vector3 centre = onEngine(() -> engine().sceneModel.findItemById(table.instanceId()).getBounds().getCenter(new Vector3()));
        final Vector3 front = cameraStill(at -> at.dst(before) > 100);
        assertTrue(front.y > centre.y && front.z > centre.z);
        assertTrue(Boolean.TRUE.equals(onEngine(() -> looksAt(centre))));
        dragScene(300, 150, 150);
        cameraStill(at -> at.dst(front) > 100);

        final BasePointRepresentation plateau = onEngine(() -> engine().sceneModel.findItemById(table.instanceId()).getLabels().first());
        touchPoint(plateau);
        run.tap("Plateau verre");
        run.waitFor(() -> "Plateau verre".equals(table.accessories().values().iterator().next().name()));
        run.back();
        run.waitFor(() -> main().getChildFragmentManager().findFragmentByTag("PartChooserFragmentTag") == null);
        cameraStill(at -> at.dst(before) < 10);
        assertTrue(Boolean.TRUE.equals(onEngine(() -> looksAt(centre))));
        touchPoint(plateau);
        run.waitFor(() -> UserRun.texts().contains("Plateau verre"));
        touchScene(300, 150);
        run.waitFor(() -> main().getChildFragmentManager().findFragmentByTag("PartChooserFragmentTag") == null);
    }

    /**
     * The chooser of the point "Plateau" and the themes' panel, each opened three times (closed by a
     * touch on the scene and by Back), list the glass top and the theme Noyer each time.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void theChooserFromAPointAndTheThemesPanelListTheirPartsEachTimeTheyOpen() throws Exception {
        DiningRoom.glassTop(new File(folder.getRoot(), "server"));
        openTheTable();
        final Configuration table = furniture().iterator().next();
        run.tap(control(ControlButton.POIC));
        for (int time = 0; time < 3; time++) {
            touchPoint(onEngine(() -> engine().sceneModel.findItemById(table.instanceId()).getLabels().first()));
            run.waitFor(() -> UserRun.texts().contains("Plateau verre"));
            touchScene(300, 150);
            run.waitFor(() -> main().getChildFragmentManager().findFragmentByTag("PartChooserFragmentTag") == null);

            run.tap(control(ControlButton.THEMES));
            run.waitFor(() -> UserRun.texts().contains("Noyer"));
            run.back();
            run.waitFor(() -> main().getChildFragmentManager().findFragmentByTag("PartChooserFragmentTag") == null);
        }
    }

    /**
     * On a tablet, "+" opens the catalogue's panel and, once the panel has gone into a catalogue (its
     * back bar shown), closes it.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void plusClosesTheCatalogueItOpened() throws Exception {
        DiningRoom.edit(new File(folder.getRoot(), "server"), "version.json", "\"version\": 4,", "\"version\": 4, \"multimeuble\": true,");
        openTheTable();
        run.tap(control(ControlButton.ADD_FURNITURE));
        tapInPanel("Salle à manger");
        run.waitFor(() -> run.top().findViewById(R.id.fragment_catalog_back_button).isShown());
        run.tap(control(ControlButton.ADD_FURNITURE));
        run.waitFor(() -> main().getChildFragmentManager().findFragmentByTag("CatalogFragmentTag") == null);
    }

    /**
     * Table Oslo and Chaise Nora, added by "+", whose catalogue panel its back button steps back
     * through and closes: after the white page camera, opened from the cameras' button and cancelled,
     * the viewer's selection box on, the table touched is selected, and a finger's drag on it moves it.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void afterTheWhitePageCameraIsCancelledATouchedFurnitureIsMoved() throws Exception {
        final long table = openTheTableAndTheChair();
        final TextView back = (TextView) run.find(v -> v.getId() == R.id.fragment_catalog_back_button);
        for (int step = 0; step < 3; step++) {
            run.tap(back);
        }
        assertEquals(text(R.string.catalog_back_button_close), back.getText().toString());
        run.tap(back);
        run.waitFor(() -> main().getChildFragmentManager().findFragmentByTag("CatalogFragmentTag") == null);

        run.tap(control(ControlButton.CAMERA_MODES));
        run.tap(control(ControlButton.WHITEPAGE_OPEN_CAMERA));
        run.waitFor(() -> AppController.getPricingService().getState().mode == Mode3d.WHITEPAGE_CAMERA
                && control(ControlButton.WHITEPAGE_CANCEL) != null);
        run.tap(control(ControlButton.WHITEPAGE_CANCEL));
        run.waitFor(() -> AppController.getPricingService().getState().mode == Mode3d.VIEWER);

        run.tap(run.find(v -> v.getId() == R.id.fragment_visualization_controls_selection_activation));
        final Vector3 before = onEngine(() -> engine().sceneModel.findItemById(table).position.cpy());
        // where the table's centre is drawn, the engine's y going up from the bottom of the 3D view
        final Vector3 at = onEngine(() -> engine().cameraRig.perspectiveCamera.project(engine().sceneModel.findItemById(table).getCenter().cpy()));
        touchScene(at.x, Gdx.graphics.getHeight() - at.y);
        run.waitFor(() -> Boolean.TRUE.equals(onEngine(() -> engine().sceneModel.swapper.selection.nodes.size == 1)));
        dragScene(at.x, Gdx.graphics.getHeight() - at.y, 150);
        // moved by some 10 cm or more
        run.waitFor(() -> Boolean.TRUE.equals(onEngine(() -> engine().sceneModel.findItemById(table).position.dst(before) > 100)));
    }

    /**
     * The photo button's picture is shown with its buttons, each touched at its centre: share offers
     * it to the apps that take pictures, close hides it, delete drops it and its entry in the phone's
     * media store.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void thePhotoIsSharedClosedAndDeletedFromItsPanel() throws Exception {
        openTheTable();
        final View panel = run.top().findViewById(R.id.fragment_visualization_screenshot_container);
        run.tap(control(ControlButton.PHOTO));
        run.waitFor(panel::isShown);
        final File picture = AppController.getPricingService().getCaptureFileStore().getCacheFile().get();
        assertTrue(picture.length() > 0);

        run.tap(run.top().findViewById(R.id.fragment_visualization_screenshot_share));
        final Intent chooser = run.othersStarted.get(run.othersStarted.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromFile(picture), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM));

        run.tap(run.top().findViewById(R.id.fragment_visualization_screenshot_close));
        run.waitFor(() -> !panel.isShown());
        assertTrue(picture.exists());

        run.tap(control(ControlButton.PHOTO));
        run.waitFor(panel::isShown);
        final File second = AppController.getPricingService().getCaptureFileStore().getCacheFile().get();
        assertEquals(1, mediaEntries(second));
        run.tap(run.top().findViewById(R.id.fragment_visualization_screenshot_delete));
        run.waitFor(() -> !panel.isShown());
        assertFalse(second.exists());
        assertEquals(0, mediaEntries(second));
    }

    /**
     * The photo's panel, shown over the 3D screen of the table and the chair: a touch on the photo
     * selects nothing under it, even with the selection box on; Back closes the panel, and the 3D
     * screen stays with its furnitures.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void backClosesThePhotoPanelAndATouchOnThePhotoSelectsNothing() throws Exception {
        final long table = openTheTableAndTheChair();
        for (int step = 0; step < 5 && main().getChildFragmentManager().findFragmentByTag("CatalogFragmentTag") != null; step++) {
            run.back();
        }
        run.tap(run.find(v -> v.getId() == R.id.fragment_visualization_controls_selection_activation));
        final View panel = run.top().findViewById(R.id.fragment_visualization_screenshot_container);
        run.tap(control(ControlButton.PHOTO));
        run.waitFor(panel::isShown);

        final Vector3 at = onEngine(() -> engine().cameraRig.perspectiveCamera.project(engine().sceneModel.findItemById(table).getCenter().cpy()));
        touchScene(at.x, Gdx.graphics.getHeight() - at.y);
        final long frame = Gdx.graphics.getFrameId();
        run.waitFor(() -> Gdx.graphics.getFrameId() > frame + 10);
        assertEquals(Integer.valueOf(0), onEngine(() -> engine().sceneModel.swapper.selection.nodes.size));

        run.back();
        run.waitFor(() -> !panel.isShown());
        assertTrue(run.top() instanceof VisualizationActivity);
        assertEquals(2, furniture().size());
    }

    /** The entries of the phone's media store for that file. */
    private int mediaEntries(final File file) {
        try (Cursor entries = run.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{file.getPath()}, null)) {
            return entries.getCount();
        }
    }

    /** Several furnitures to a project, the chair shown in 3D: the table opened, then the chair added; the table's instance. */
    private long openTheTableAndTheChair() throws Exception {
        final File server = new File(folder.getRoot(), "server");
        DiningRoom.edit(server, "version.json", "\"version\": 4,", "\"version\": 4, \"multimeuble\": true,");
        DiningRoom.chairIn3D(server);
        openTheTable();
        final long table = furniture().iterator().next().instanceId();
        addTheChair();
        return table;
    }

    /** Chaise Nora, added by "+" from the catalogue's panel beside the table: both are in the engine's scene. */
    private void addTheChair() throws Exception {
        run.tap(control(ControlButton.ADD_FURNITURE));
        for (final String name : Arrays.asList("Salle à manger", "Repas", "Chaises", "Chaise Nora")) {
            tapInPanel(name);
        }
        run.waitFor(() -> furniture().size() == 2 && Boolean.TRUE.equals(onEngine(() -> engine().sceneModel.items.size == 2)));
    }

    /**
     * Taps the configuration points' button, then the table's point "Plateau" where its marker is
     * drawn, once the camera has turned to the table: the part chooser opens.
     */
    private void openTheChooser(final Configuration table) throws Exception {
        run.tap(control(ControlButton.POIC));
        touchPoint(onEngine(() -> engine().sceneModel.findItemById(table.instanceId()).getLabels().first()));
        run.waitFor(() -> main().getChildFragmentManager().findFragmentByTag("PartChooserFragmentTag") != null);
    }

    /** The camera's position, once it stays for 10 frames where the condition holds. */
    private Vector3 cameraStill(final Predicate<Vector3> where) throws Exception {
        final Vector3 last = new Vector3();
        final long[] frame = {0};
        run.waitFor(() -> {
            if (Gdx.graphics.getFrameId() < frame[0] + 10) {
                return false;
            }
            frame[0] = Gdx.graphics.getFrameId();
            final Vector3 now = onEngine(() -> engine().cameraRig.perspectiveCamera.position.cpy());
            final boolean still = now.epsilonEquals(last, 0.5f) && where.test(now);
            last.set(now);
            return still;
        });
        return last;
    }

    /** Whether the camera, its up vector standing and its view not straight down, looks toward that point. */
    private static boolean looksAt(final Vector3 point) {
        final com.badlogic.gdx.graphics.Camera camera = engine().cameraRig.perspectiveCamera;
        return camera.up.len() > 0.9f && Math.abs(camera.direction.y) < 0.99f
                && camera.direction.dot(point.cpy().sub(camera.position).nor()) > 0.9f;
    }

    /** A touch on the point's marker, once it is laid out and the camera still. */
    private void touchPoint(final BasePointRepresentation point) throws Exception {
        run.waitFor(() -> point.scaleFactor >= 1f && engine().sceneController.settled);
        final Vector2 marker = new Vector2();
        for (int x = (int) point.touchPoint.x - 40; x <= point.touchPoint.x + 40 && !point.containsPoint(marker); x++) {
            marker.set(x, (int) point.touchPoint.y);
        }
        // the engine's y goes up from the bottom of the 3D view
        touchScene(marker.x, Gdx.graphics.getHeight() - marker.y);
    }

    /** A finger put at (x, y) of the 3D view, moved by dx px frame after frame, then lifted. */
    private void dragScene(final float x, final float y, final float dx) throws Exception {
        final View scene = main().getChildFragmentManager().findFragmentByTag("VisualizationFragmentTag").getView();
        final int[] at = new int[2];
        scene.getLocationInWindow(at);
        final long start = SystemClock.uptimeMillis();
        for (int i = 0; i <= 12; i++) {
            final int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            final MotionEvent event = MotionEvent.obtain(start, start + 40L * i, action, at[0] + x + dx * Math.min(i, 10) / 10f,
                    at[1] + y, 0);
            scene.getRootView().dispatchTouchEvent(event);
            event.recycle();
            final long frame = Gdx.graphics.getFrameId();
            run.waitFor(() -> Gdx.graphics.getFrameId() > frame + 2);
        }
        run.idle();
    }

    /** A finger's touch at (x, y) of the 3D view, dispatched to its window. */
    private void touchScene(final float x, final float y) throws Exception {
        final View scene = main().getChildFragmentManager().findFragmentByTag("VisualizationFragmentTag").getView();
        final int[] at = new int[2];
        scene.getLocationInWindow(at);
        run.touch(scene.getRootView(), at[0] + x, at[1] + y);
    }

    /**
     * From the launcher to Table Oslo's 3D screen, as the first test goes; then the screen's help
     * pages, each touched to go on, and its gesture help, touched to close.
     */
    private void openTheTable() throws Exception {
        run.launch();
        run.login();
        run.idle();
        run.tap(run.find(v -> v.getId() == R.id.showcase_close_button));
        run.tap(run.app.getString(R.string.home_primary_button_catalogs));
        run.tap("Salle à manger");
        run.tap(run.find(v -> v.getId() == R.id.showcase_close_button));
        run.tap("Repas");
        run.tap("Tables");
        run.tap(run.find(v -> v.getId() == R.id.showcase_close_button));
        run.tap("Table Oslo");
        run.waitFor(() -> run.top() instanceof VisualizationActivity);
        run.waitFor(VisualizationRunTest::furnitureInScene);
        final ViewPager pages = run.top().findViewById(R.id.fragment_visualization_external_help);
        while (pages.getVisibility() == View.VISIBLE) {
            run.tap(pages);
            // the pages slide as the screen draws its frames
            run.waitFor(() -> {
                UserRun.frame();
                return pages.getVisibility() != View.VISIBLE || pages.getScrollX() == pages.getCurrentItem() * pages.getWidth();
            });
        }
        run.tap(text(R.string.fragment_visualization_help_text_viewer));
        run.waitFor(() -> ((ViewGroup) run.top().findViewById(R.id.fragment_visualization_centerview)).getChildCount() == 0);
    }

    private String text(final int id) {
        return run.app.getString(id);
    }

    private MainVisualizationFragment main() {
        return (MainVisualizationFragment) ((FragmentActivity) run.top()).getSupportFragmentManager()
                .findFragmentByTag("MainVisualizationFragmentTag");
    }

    /** The 3D screen's control of that kind. */
    private View control(final ControlButton button) {
        return main().views.getButtonView(button);
    }

    private static ProjectState state() {
        return AppController.getPricingService().getState().currentState;
    }

    /** The names of the stored projects, in the order they were stored. */
    private static List<String> names() {
        final List<String> names = new ArrayList<>();
        for (final Project project : DataLayerFactory.projects().searchProjects(Optional.absent()).toList().blockingGet()) {
            names.add(project.name());
        }
        return names;
    }

    private static Collection<Configuration> furniture() {
        return AppController.getPricingService().getState().currentState.project.allConfigurations();
    }

    /** Whether the project holds one furniture, and the engine's scene holds it. */
    private static boolean furnitureInScene() {
        final CommandFactory factory = CommandFactory.instance;
        if (furniture().size() != 1 || factory == null || factory.context == null || factory.context.sceneModel == null) {
            return false;
        }
        final long id = furniture().iterator().next().instanceId();
        return Boolean.TRUE.equals(onEngine(() -> engine().sceneModel.findItemById(id) != null));
    }

    /** The engine's screen: its scene, its camera, its points' controller. */
    private static VisualizationScreen engine() {
        return CommandFactory.instance.context;
    }

    /**
     * What the engine reads on its own thread, between two frames: its lists are not to be read while
     * it draws. Null if it draws no frame meanwhile.
     */
    private static <T> T onEngine(final Supplier<T> read) {
        final AtomicReference<T> value = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            try {
                value.set(read.get());
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return value.get();
    }

    /**
     * Taps the text in the catalogue's panel, shown as it slides in over the 3D screen, whose own
     * breadcrumb may show the same name: the last one drawn, once its list is listed again.
     */
    private void tapInPanel(final String name) throws Exception {
        run.waitFor(() -> {
            UserRun.frame();
            return UserRun.texts().contains(name);
        });
        // a list lists its rows again a second after it opens (BaseFragment.scheduleRefresh): a tap meanwhile is lost
        final long listedAgain = SystemClock.uptimeMillis() + 1500;
        run.waitFor(() -> SystemClock.uptimeMillis() > listedAgain);
        final List<View> shown = new ArrayList<>();
        for (final View window : UserRun.windows()) {
            shown(window, name, shown);
        }
        run.tap(shown.get(shown.size() - 1));
    }

    /** The texts shown with that name in the view and its children, in drawing order. */
    private static void shown(final View view, final String name, final List<View> shown) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && name.contentEquals(((TextView) view).getText())) {
            shown.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), name, shown);
            }
        }
    }
}
