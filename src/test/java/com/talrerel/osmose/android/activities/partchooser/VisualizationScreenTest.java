package com.talrerel.osmose.android.activities.partchooser;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.google.common.base.Optional;
import com.talrerel.image.BandedImage;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.configurator.model.ConfiguratorModel;
import com.talrerel.osmose.core.loader.ConfiguratorOpener;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.stubs.camera.CameraStandIn;
import com.talrerel.osmose.stubs.server.CatalogueServer;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener.GesturePhase;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static com.talrerel.detection.BlanksheetDetectorTest.SIZE;
import static com.talrerel.detection.BlanksheetDetectorTest.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 3D configurator screen as a datasheet opens it: VisualizationActivity with the main fragment,
 * its overlay views and controls, the GL fragment (its surface and renderer on the GL surface's
 * stand-in, stubs/), the presenter and the catalogue server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VisualizationScreenTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueServer server;
    private Application app;
    private ActivityController<VisualizationActivity> visualization;

    @Before
    public void startServer() throws Exception {
        final File data = folder.newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server"), data);
        // The home screen's catalogue panel is someone else's screen: only the slides there
        edit(data, "version.json", "{\"id\": 1,", "{\"id\": 1, \"display_primary_button\": false,");
        // The sofa's 3D structure, its model the sofa's
        edit(data, "furnitures.json", "{\"id\": 100,", "{\"id\": 100, \"structure_id\": 7,");
        // its cushion has no 3D model: not put on by default
        edit(data, "furnitures.json", "\"location_id\": \"seat\", \"is_default\": true", "\"location_id\": \"seat\", \"is_default\": false");
        FileUtils.writeStringToFile(new File(data, "catalogue/structures.json"),
                "[{\"id\": 7, \"name\": \"Sofa\", \"price\": 0, \"catalog_id\": 1}]", StandardCharsets.UTF_8);
        edit(data, "documents.json", "\n]", ",\n  {\"id\": 706, \"type\": \"model\", \"fileable_type\": \"structure\","
                + " \"fileable_id\": 7, \"file_url\": \"{base}/files/sofa.g3dj\", \"file_size\": 444, \"position\": 1}\n]");
        server = new CatalogueServer(0, data).start();
        System.setProperty("talrerel.api.url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        UserRun.bindServices(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // nothing stored yet (the core's storage outlives a test in this JVM)
        Repositories.instance.cache.refreshAsync(Optional.absent(), error -> { throw new AssertionError(error); });
        StorageProvider.instance.databaseManager.database.delete("project", null);
    }

    @After
    public void stop() throws Exception {
        if (visualization != null) {
            // the user leaves the screen: the engine is disposed of, its GL thread ends
            visualization.get().finish();
            try {
                visualization.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // the app's own error on its way out is not this test's
            }
            // the engine's factory outlives it; later tests in this sandbox run without an engine
            CommandFactory.instance = null;
        }
        System.clearProperty(CameraStandIn.PICTURE);
        final ProjectPresenter presenter = (ProjectPresenter) AppController.getPricingService();
        if (presenter != null && presenter.cameraState.scheduler.timer != null) {
            presenter.cameraState.scheduler.timer.cancel();
        }
        server.stop();
        System.clearProperty("talrerel.api.url");
    }

    @Test
    public void theFurnitureOpensInTheViewerAndTheControlsFollowTheModes() throws Exception {
        final MainVisualizationFragment main = openSofa(false);

        // The viewer shows the sofa, with the viewer's controls
        assertEquals(Mode3d.VIEWER, AppController.getPricingService().getState().mode);
        runUntil(() -> !AppController.getPricingService().getState().currentState.project.allConfigurations().isEmpty());
        assertEquals(100L, AppController.getPricingService().getState().currentState.project.allConfigurations()
                .iterator().next().furniture().id());
        runUntil(() -> shown(main, ControlButton.PHOTO) && shown(main, ControlButton.CAMERA_MODES));

        // AR, offered on this machine (not x86) beside the white page's camera: the marker tracker
        // (stand-in) takes over and the AR controls replace the viewer's
        click(main, ControlButton.CAMERA_MODES);
        runUntil(() -> shown(main, ControlButton.SWITCH_AR) && shown(main, ControlButton.WHITEPAGE_OPEN_CAMERA));
        click(main, ControlButton.SWITCH_AR);
        runUntil(() -> shown(main, ControlButton.RESET_AR));
        assertEquals(Mode3d.AR, AppController.getPricingService().getState().mode);
        assertFalse(shown(main, ControlButton.WHITEPAGE_OPEN_CAMERA));
        // its loading help shows over the screen; continue closes it
        runUntil(() -> main.getActivity().findViewById(R.id.fragment_visualization_help_ar_loading_button) != null);
        final View arHelpContinue = main.getActivity().findViewById(R.id.fragment_visualization_help_ar_loading_button);
        final View arHelp = (View) arHelpContinue.getParent();
        assertTrue(arHelp.isShown());
        arHelpContinue.performClick();
        runUntil(() -> !arHelp.isShown());
        click(main, ControlButton.SWITCH_360);
        runUntil(() -> shown(main, ControlButton.CAMERA_MODES));
        assertFalse(shown(main, ControlButton.RESET_AR));

        // The white page: its camera opens over the 3D view and its own controls replace the viewer's
        click(main, ControlButton.CAMERA_MODES);
        runUntil(() -> shown(main, ControlButton.WHITEPAGE_OPEN_CAMERA));
        click(main, ControlButton.WHITEPAGE_OPEN_CAMERA);
        runUntil(() -> shown(main, ControlButton.WHITEPAGE_CANCEL));
        assertEquals(Mode3d.WHITEPAGE_CAMERA, AppController.getPricingService().getState().mode);
        assertNotNull(main.getChildFragmentManager().findFragmentByTag("camera_fragment_tag"));
        assertFalse(shown(main, ControlButton.PHOTO));

        // Cancel goes back to the viewer and closes the camera
        click(main, ControlButton.WHITEPAGE_CANCEL);
        runUntil(() -> shown(main, ControlButton.PHOTO));
        assertNull(main.getChildFragmentManager().findFragmentByTag("camera_fragment_tag"));
    }

    @Test
    public void aPointOfInformationShowsItsPopupAndTheHelpPagesShowAndHide() throws Exception {
        final MainVisualizationFragment main = openSofa(true);

        // First visit: the help pages are shown; their last page closes them
        assertEquals(View.VISIBLE, main.views.helpPager.getVisibility());
        while (main.views.helpPager.getVisibility() == View.VISIBLE) {
            main.onHelpPageSelected(null);
            idle();
        }
        assertFalse(AppPreferences.shouldShowHelp("CONFIGURATOR_SCREEN_ID"));

        // Then the step by step help: a bubble by the cart button; a tap on it goes to the next step
        runUntil(() -> helpBubble(main) != null && helpBubble(main).first == ControlButton.CART);
        helpBubble(main).second.performClick();
        idle();
        assertEquals(1, AppPreferences.getIntegerPreference(app, "VISUALIZATION_HELP_STEP"));
        runUntil(() -> helpBubble(main) == null || helpBubble(main).first != ControlButton.CART);

        // A point of information chosen in the scene shows its popup, closing it hides it
        final PointOfInformation point = new PointOfInformation(1L, "Assise", "Mousse haute résilience", 0,
                new ArrayList<>());
        AppController.getPricingService().getToolbox().setPointOfInformation(Optional.of(point));
        runUntil(() -> main.getView().findViewById(R.id.item_popup_name) != null
                && "Assise".equals(((TextView) main.getView().findViewById(R.id.item_popup_name)).getText().toString()));
        AppController.getPricingService().getToolbox().setPointOfInformation(Optional.absent());
        runUntil(() -> main.getView().findViewById(R.id.visualization_poi_container).getVisibility() != View.VISIBLE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWhitePagePhotoIsMarkedMaskedAndStoredWithTheProject() throws Exception {
        // The phone's back camera, with the optics the white page needs
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        final Camera phone = Camera.open(0);
        final Camera.Parameters optics = phone.getParameters();
        optics.set("focal-length", "4.0");
        optics.set("horizontal-view-angle", "62.0");
        optics.set("vertical-view-angle", "62.0");
        phone.release();
        // projects are stored on this account
        edit(new File(folder.getRoot(), "server"), "version.json", "\"version\": 4,", "\"version\": 4, \"projects\": true,");
        // The phone's camera takes the picture of a light sheet on a darker, textured table
        final File picture = folder.newFile("sheet.jpg");
        final BandedImage sheet = photo();
        final BufferedImage jpeg = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                jpeg.setRGB(x, y, sheet.bands.getBand(0).get(x, y) << 16 | sheet.bands.getBand(1).get(x, y) << 8
                        | sheet.bands.getBand(2).get(x, y));
            }
        }
        ImageIO.write(jpeg, "jpg", picture);
        System.setProperty(CameraStandIn.PICTURE, picture.getPath());
        final MainVisualizationFragment main = openSofa(false);

        // The white page's camera: once its surface is there the camera opens and shows its preview
        runUntil(() -> shown(main, ControlButton.CAMERA_MODES));
        click(main, ControlButton.CAMERA_MODES);
        click(main, ControlButton.WHITEPAGE_OPEN_CAMERA);
        runUntil(() -> main.getChildFragmentManager().findFragmentByTag("camera_fragment_tag") != null
                && main.getChildFragmentManager().findFragmentByTag("camera_fragment_tag").isResumed());

        // The photo: the camera hands its picture, which the editor shows
        runUntil(() -> shown(main, ControlButton.WHITEPAGE_TAKE_PHOTO));
        click(main, ControlButton.WHITEPAGE_TAKE_PHOTO);
        runUntil(() -> AppController.getPricingService().getState().mode == Mode3d.WHITEPAGE_EDITOR);
        final ProjectState draft = AppController.getPricingService().getState().currentState;
        assertTrue(new File(draft.project.environment().whitePageDraft().mainPhoto().get()).length() > 0);

        // A tap on the sheet (the photo's pixel (198, 200), the photo shown fitted to the 3D view): the
        // editor finds its corners, then finishing stores the white page
        final int width = Gdx.graphics.getWidth(), height = Gdx.graphics.getHeight();
        final float fit = Math.min(width, height) / (float) SIZE;
        touchScene(main, (width - SIZE * fit) / 2 + 198 * fit, (height - SIZE * fit) / 2 + 200 * fit);
        runUntil(() -> main.getActivity().findViewById(R.id.fragment_visualization_whitepage_finalize) != null);
        main.getActivity().findViewById(R.id.fragment_visualization_whitepage_finalize).performClick();
        runUntil(() -> AppController.getPricingService().getState().mode == Mode3d.FREEZE_WHITE_PAGE);
        runUntil(() -> storedProjects().size() == 1);
        final WhitePageCapture page = storedProjects().get(0).environment().whitePageCaptures().capture().get();
        assertTrue(page.getOriginalPhoto().isPresent());
        // the page's outline, and the field of view of the camera's optics (62°)
        assertFalse(page.detectedPage().isEmpty());
        assertEquals(62f, page.getFov(), 0.01f);

        // The mask, from the project menu: three points tapped over the photo, undone, redone and kept
        menuButton(openProjectMenu(main), R.string.button_project_edition_capture_mask).performClick();
        runUntil(() -> AppController.getPricingService().getState().mode == Mode3d.MASK_EDITOR
                && shown(main, ControlButton.DRAWING_UNDO) && shown(main, ControlButton.DRAWING_REDO));
        final List<GesturePhase> drawing = AppController.getPricingService().getState().selectedItems;
        touchScene(main, 100, 60);
        touchScene(main, 220, 60);
        touchScene(main, 160, 180);
        runUntil(() -> drawing.contains(GesturePhase.VALIDATE));
        click(main, ControlButton.DRAWING_UNDO);
        runUntil(() -> drawing.contains(GesturePhase.REDO) && !drawing.contains(GesturePhase.VALIDATE));
        click(main, ControlButton.DRAWING_REDO);
        runUntil(() -> !drawing.contains(GesturePhase.REDO) && drawing.contains(GesturePhase.VALIDATE));
        click(main, ControlButton.DRAWING_VALIDATE);
        runUntil(() -> AppController.getPricingService().getState().mode == Mode3d.FREEZE_WHITE_PAGE);
        // stored with the project's capture
        runUntil(() -> storedProjects().get(0).environment().whitePageCaptures().capture().get().mask().isValid());
    }

    // -----------------------------------------------------------------------------------------------

    /** Signs in on the launcher, then opens the sofa as its datasheet's visualize button does. */
    private MainVisualizationFragment openSofa(final boolean help) throws Exception {
        signIn();
        // the home screen's help is someone else's
        AppPreferences.setHelpEnabled(false);
        final Intent homeIntent = shadowOf(app).getNextStartedActivity();
        final ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        idle();
        return openVisualization(home, help);
    }

    /** Signs in on the launcher as a user does; the launcher downloads the catalogue and asks for home. */
    private void signIn() throws Exception {
        final SplashScreenActivity launcher = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        runUntil(() -> launcher.findViewById(R.id.splashscreen_login_container).getVisibility() == View.VISIBLE);
        ((EditText) launcher.findViewById(R.id.splashscreen_login)).setText(CatalogueServer.LOGIN);
        ((EditText) launcher.findViewById(R.id.splashscreen_password)).setText(CatalogueServer.PASSWORD);
        launcher.findViewById(R.id.splashscreen_login_button).performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    private MainVisualizationFragment openVisualization(final ActivityController<HomeActivity> home, final boolean help)
            throws Exception {
        final List<Throwable> errors = new ArrayList<>();
        ConfiguratorOpener.openConfigurationById(new DisposableMap(), 100L, Optional.absent(),
                ProjectState.LoadMode.CLEAN_LOAD_CONFIG, Optional.absent(), errors::add);
        runUntil(() -> !errors.isEmpty() || shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(errors.toString(), errors.isEmpty());
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VisualizationActivity.class.getName(), intent.getComponent().getClassName());
        // the visualization is asked to load the sofa
        final ProjectState requested = (ProjectState) intent.getSerializableExtra(EditorPresenter.StateKey.STATE_TO_LOAD.name());
        assertEquals(100L, requested.project.allConfigurations().iterator().next().furniture().id());

        // as the system does, the home screen goes to the background under the new one
        home.pause().stop();
        if (help) {
            AppPreferences.enableAllHelp();
        }
        visualization = Robolectric.buildActivity(VisualizationActivity.class, intent).setup();
        idle();
        final MainVisualizationFragment main = (MainVisualizationFragment) visualization.get().getSupportFragmentManager()
                .findFragmentByTag("MainVisualizationFragmentTag");
        final ProjectPresenter presenter = (ProjectPresenter) AppController.getPricingService();
        runUntil(() -> presenter.loader.state == ConfiguratorModel.ConfiguratorState.DISPLAYED
                && main.displayedMode != null);
        return main;
    }

    private static List<Project> storedProjects() {
        return DataLayerFactory.projects().searchProjects(Optional.absent()).toList().blockingGet();
    }

    /** The project menu, as the project button of the controls opens it. */
    private ProjectMenuFragment openProjectMenu(final MainVisualizationFragment main) throws Exception {
        runUntil(() -> shown(main, ControlButton.PROJECT_EDIT) || shown(main, ControlButton.PROJECT_CREATE_ROOM));
        final Fragment open = main.getChildFragmentManager().findFragmentByTag("tool_project_menu_fragment_tag");
        if (open == null) {
            click(main, shown(main, ControlButton.PROJECT_EDIT) ? ControlButton.PROJECT_EDIT : ControlButton.PROJECT_CREATE_ROOM);
        }
        runUntil(() -> main.getChildFragmentManager().findFragmentByTag("tool_project_menu_fragment_tag") != null
                && main.getChildFragmentManager().findFragmentByTag("tool_project_menu_fragment_tag").getView() != null);
        return (ProjectMenuFragment) main.getChildFragmentManager().findFragmentByTag("tool_project_menu_fragment_tag");
    }

    /** The project menu's button with that title. */
    private static View menuButton(final ProjectMenuFragment menu, final int title) {
        final ViewGroup grid = menu.getView().findViewById(R.id.fragment_project_menu_container);
        for (int i = 0; i < grid.getChildCount(); i++) {
            final View child = grid.getChildAt(i);
            if (child instanceof TextView && menu.getString(title).contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        throw new AssertionError("No button " + menu.getString(title));
    }

    private static void edit(final File data, final String name, final String from, final String to) throws Exception {
        final File file = new File(data, "catalogue/" + name);
        final String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        assertTrue(name, json.contains(from));
        FileUtils.writeStringToFile(file, json.replace(from, to), StandardCharsets.UTF_8);
    }

    private static void click(final MainVisualizationFragment main, final ControlButton button) {
        final View view = main.views.getButtonView(button);
        assertNotNull(button.name(), view);
        view.performClick();
        idle();
    }

    /** The help bubble shown in place of a button, if any. */
    private static Pair<ControlButton, View> helpBubble(final MainVisualizationFragment main) {
        for (final TalrerelButtonLayout layout : Arrays.asList(main.views.controls.leftLayout,
                main.views.controls.rightLayout, main.views.controls.topLayout, main.views.controls.bottomLayout)) {
            if (layout.viewsByKey != null && layout.viewsByKey.second.getParent() != null) {
                return layout.viewsByKey;
            }
        }
        return null;
    }

    /** Whether the button is in the controls on screen (views of earlier modes are taken off). */
    private static boolean shown(final MainVisualizationFragment main, final ControlButton button) {
        final View view = main.views.getButtonView(button);
        return view != null && view.isAttachedToWindow();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger's touch at (x, y) of the 3D view, dispatched to its window; runs until the GL thread
     * has drawn three more frames, the touch handled.
     */
    private void touchScene(final MainVisualizationFragment main, final float x, final float y) throws InterruptedException {
        final View surface = main.getChildFragmentManager().findFragmentByTag("VisualizationFragmentTag").getView();
        final int[] at = new int[2];
        surface.getLocationInWindow(at);
        final long now = SystemClock.uptimeMillis();
        for (final int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            final MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
            surface.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        final long frame = Gdx.graphics.getFrameId();
        runUntil(() -> Gdx.graphics.getFrameId() >= frame + 3);
    }

    /** Runs the main looper while the engine and the loads go on on other threads, for at most 60 s. */
    private void runUntil(final BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
