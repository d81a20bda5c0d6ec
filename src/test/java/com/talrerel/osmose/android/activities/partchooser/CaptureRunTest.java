package com.talrerel.osmose.android.activities.partchooser;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton;
import com.talrerel.osmose.android.opencv.ImgCorrectionTest;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.ar.vuforia.VuforiaArEngine;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.capture.correction.CaptureManager;
import com.talrerel.osmose.core.capture.correction.DefaultCaptureManager;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.loader.ConfiguratorOpener;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.stubs.camera.CameraStandIn;
import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.UndoHistory;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 3D screen's captures as a user makes them from the launcher, on Table Oslo (DiningRoom), with
 * a camera whose use the user allowed, on a tablet: the white page of the room's photos (the
 * tablet held in landscape), AR over the marker set with the tablet's tilt, a capture's exposure and
 * lines, and the research tools of this build: reports, exports and photos, and the project exported
 * then imported back.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureRunTest {

    /** The camera's picture: 1280 x 960. */
    private static final int WIDTH = 1280, HEIGHT = 960;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private File server;
    private UserRun run;

    @Before
    public void start() throws Exception {
        server = DiningRoom.serverData(folder.newFolder("server"));
        // projects and captures are stored on this account
        DiningRoom.edit(server, "version.json", "\"version\": 4,", "\"version\": 4, \"projects\": true, \"allow_user_captures\": true,");
        run = new UserRun(server);
        // the phone's camera, which the user allowed the app to use
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        run.stop();
        // the store outlives the run in this sandbox: the projects stored here go with it
        StorageProvider.instance.databaseManager.database.delete("project", null);
        System.clearProperty(CameraStandIn.PICTURE);
        // the engine's factory outlives it; later tests in this sandbox run without an engine
        CommandFactory.instance = null;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void theSheetTappedOnTheRoomsPhotoGivesTheRoomItsCameraPoseAndTheRoomReopens() throws Exception {
        final ShadowSensorManager sensors = shadowOf((SensorManager) run.app.getSystemService(Context.SENSOR_SERVICE));
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        openTheTable();

        // The camera modes, then the room's photo with no sheet: a tap on the floor's middle joint gives
        // the detection error
        System.setProperty(CameraStandIn.PICTURE, photo("room-no-sheet.jpg"));
        run.tap(control(ControlButton.CAMERA_MODES));
        run.tap(control(ControlButton.WHITEPAGE_OPEN_CAMERA));
        takeTheRoomsPhoto(sensors, accelerometer);
        touchPhoto(new Vector2(640, 300));
        run.waitFor(() -> shown(R.string.error_white_page_detection));

        // A new photo, of the sheet, keeps the shape it was taken in too; a tap on the sheet's centre
        // finds its corners (stored with y up) and the error goes
        System.setProperty(CameraStandIn.PICTURE, photo("room-a4-sheet.jpg"));
        run.tap(text(R.string.whitepage_edition_take_photo));
        takeTheRoomsPhoto(sensors, accelerometer);
        touchPhoto(new Vector2(536, 483));
        run.waitFor(() -> shown(R.string.whitepage_edition_finalize));
        assertTrue(UserRun.texts().toString(), !shown(R.string.error_white_page_detection));
        run.tap(text(R.string.whitepage_edition_finalize));
        run.waitFor(() -> mode() == Mode3d.FREEZE_WHITE_PAGE && stored(true) != null);
        final WhitePageCapture page = stored(true).environment().whitePageCaptures().capture().get();
        final List<Vector2> found = UndoHistory.deserialize(page.detectedPage());
        for (final Vector2 corner : new Vector2[] {new Vector2(443, 436), new Vector2(639, 436), new Vector2(639, 530), new Vector2(422, 530)}) {
            float best = Float.MAX_VALUE;
            for (final Vector2 point : found) {
                best = Math.min(best, corner.dst(point.x, HEIGHT - 1 - point.y));
            }
            assertTrue(corner + " in " + found, best < 5);
        }

        // The camera's pose is the one the photo was drawn with: 100 cm above the floor, 40° down
        final Vector3 direction = vector(page.getCameraDirection()).nor();
        assertEquals(page.getCameraPosition().toString(), 100, page.getCameraPosition().y, 8);
        assertEquals(direction.toString(), 40, Math.toDegrees(Math.asin(-direction.y)), 4);

        // Back leaves the 3D screen; the projects list opens the room again, with no error
        final String name = stored(true).name();
        reopen(name);
        run.waitFor(() -> run.top() instanceof VisualizationActivity && main() != null && mode() == Mode3d.FREEZE_WHITE_PAGE);
        run.idle();
        assertTrue(UserRun.texts().toString(), !shown(R.string.error_model_remove));
    }

    /**
     * A company whose 3D screen starts in its frozen view: the room's photo is reached through AR's
     * help and the viewer. A tap off the sheet shows the error under the toolbar, still shown once the
     * screenshot tools were opened and closed; a tap that finds the sheet makes it go.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void afterArsHelpAndTheToolsTheWhitePagesErrorShowsUntilATapFindsTheSheet() throws Exception {
        final ShadowSensorManager sensors = shadowOf((SensorManager) run.app.getSystemService(Context.SENSOR_SERVICE));
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        passArsHelp();
        run.tap(control(ControlButton.SWITCH_360));
        System.setProperty(CameraStandIn.PICTURE, photo("room-no-sheet.jpg"));
        run.tap(control(ControlButton.CAMERA_MODES));
        run.tap(control(ControlButton.WHITEPAGE_OPEN_CAMERA));
        takeTheRoomsPhoto(sensors, accelerometer);
        touchPhoto(new Vector2(640, 300));
        run.waitFor(() -> shown(R.string.error_white_page_detection));

        run.tap(control(ControlButton.SCREENSHOTATOR_TOOLS));
        run.tap(text(R.string.screenshotator_tools_close));
        run.waitFor(() -> !shown(R.string.screenshotator_tools_close));
        assertTrue(UserRun.texts().toString(), shown(R.string.error_white_page_detection));

        System.setProperty(CameraStandIn.PICTURE, photo("room-a4-sheet.jpg"));
        run.tap(text(R.string.whitepage_edition_take_photo));
        takeTheRoomsPhoto(sensors, accelerometer);
        touchPhoto(new Vector2(536, 483));
        run.waitFor(() -> shown(R.string.whitepage_edition_finalize));
        assertTrue(UserRun.texts().toString(), !shown(R.string.error_white_page_detection));
    }

    /**
     * After AR's help, in the viewer, "Captures" shows the screenshot tools and no AR help; every
     * control of the left column gets the touch at its centre.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void afterArsHelpTheToolsShowWithoutItAndTheLeftColumnIsTouched() throws Exception {
        passArsHelp();
        run.tap(control(ControlButton.SWITCH_360));
        run.waitFor(() -> mode() == Mode3d.VIEWER && control(ControlButton.SCREENSHOTATOR_TOOLS) != null);
        run.tap(control(ControlButton.SCREENSHOTATOR_TOOLS));
        run.waitFor(() -> shown(R.string.screenshotator_tools_close));
        assertTrue(UserRun.texts().toString(), !shown(R.string.fragment_visualization_help_ar_loading_button));
        for (final ControlButton button : main().views.controls.leftLayout.itemsByKey.keySet()) {
            final boolean[] touched = new boolean[1];
            control(button).setOnTouchListener((view, event) -> touched[0] = true);
            run.tap(control(button));
            assertTrue(button.name(), touched[0]);
        }
    }

    /**
     * Takes the room's photo once the camera is open, the tablet held 40° down: it keeps the shape it was
     * taken in. The tablet is turned from its natural portrait, the accelerometer's axes with it: x is up.
     */
    private void takeTheRoomsPhoto(final ShadowSensorManager sensors, final Sensor accelerometer) throws Exception {
        run.waitFor(() -> mode() == Mode3d.WHITEPAGE_CAMERA && control(ControlButton.WHITEPAGE_TAKE_PHOTO) != null
                && control(ControlButton.WHITEPAGE_TAKE_PHOTO).isShown());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {7.51f, 0f, 6.31f}).build(), accelerometer);
        run.tap(control(ControlButton.WHITEPAGE_TAKE_PHOTO));
        run.waitFor(() -> mode() == Mode3d.WHITEPAGE_EDITOR);
        final BufferedImage photo = ImageIO.read(new File(AppController.getPricingService().getState().currentState.project
                .environment().whitePageDraft().mainPhoto().get()));
        assertEquals(WIDTH + "x" + HEIGHT, photo.getWidth() + "x" + photo.getHeight());
    }

    /**
     * One of the room's photos, drawn through the camera stand-in's optics 100 cm above a wooden floor,
     * 40° down; the A4 sheet's corners are at (443,436) (639,436) (639,530) (422,530), y down.
     */
    private String photo(final String name) throws Exception {
        return new File(getClass().getResource(name).toURI()).getAbsolutePath();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void arTracksWithThePhonesTiltAndACapturesExposureAndLinesAreKept() throws Exception {
        markerSet();
        // the phone's accelerometer, which stands in for a gravity sensor
        final ShadowSensorManager sensors = shadowOf((SensorManager) run.app.getSystemService(Context.SENSOR_SERVICE));
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        openTheTable();

        // AR, offered beside the room's photo where os.arch holds no "86" (Arm; the JVM names x86_64
        // "amd64"): the tracker over the marker set starts, its help shows, continue closes it, and
        // the marker is searched for
        run.tap(control(ControlButton.CAMERA_MODES));
        run.tap(control(ControlButton.SWITCH_AR));
        run.waitFor(() -> mode() == Mode3d.AR && gl().vuforiaManager.isPresent() && shown(R.string.fragment_visualization_help_ar_loading_button));
        assertTrue(gl().vuforiaManager.get() instanceof VuforiaArEngine);
        // the help gives the address of the marker to print
        assertTrue(UserRun.texts().toString(), UserRun.texts().contains(run.server.baseUrl() + "files/marqueur.png"));
        run.tap(text(R.string.fragment_visualization_help_ar_loading_button));
        run.waitFor(() -> !presenter().dialogs.isActive() && !presenter().captureHandlers.active);
        assertEquals(TrackingObservables.ArState.AR_SEARCHING, AppController.getPricingService().getState().arState);

        // The phone held at 45°: the tracker's tilt, from the accelerometer, frame after frame
        final float[] tilt = new float[1];
        gl().vuforiaManager.get().getObservables().getYValue().addListener(value -> tilt[0] = value);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 6.94f, 6.94f}).build(), accelerometer);
        run.waitFor(() -> Math.abs(tilt[0] - 45) < 1);

        // The marker stand-in is never found, so the engine can't take a capture: its result, a dark
        // photo, is handed to the screen as the engine hands it; the project is then opened as the
        // projects list opens one
        final File dark = folder.newFile("capture.jpg");
        ImageIO.write(gradient(), "jpg", dark);
        final ProjectPresenter presenter = presenter();
        presenter.captureHandlers.state = CaptureManager.CaptureState.WAITING_FOR_RESULT;
        DefaultCaptureManager.onCaptureResult(presenter.captureHandlers, capture(dark));
        run.waitFor(() -> stored(false) != null);
        run.idle();
        ConfiguratorOpener.openProject(new DisposableMap(), error -> { throw new AssertionError(error); }, stored(false), false);
        run.waitFor(() -> mode() == Mode3d.FREEZE && AppController.getPricingService().getState().currentState.isSaved()
                && projectButton() != null);

        // Exposure, from the project menu: OpenCV is loaded, the correction applied and kept
        run.tap(projectButton());
        run.tap(text(R.string.button_project_edition_capture_exposure));
        run.waitFor(() -> mode() == Mode3d.EXPOSURE_FIX);
        run.tap(control(ControlButton.EXPOSURE_CORRECTION_APPLY));
        run.tap(control(ControlButton.EXPOSURE_CORRECTION_VALIDATE));
        run.waitFor(() -> mode() == Mode3d.FREEZE);
        final UserCapture corrected = stored(false).environment().userCaptures().first().get();
        assertTrue(corrected.photoToDisplay().isPresent() && !corrected.photoToDisplay().equals(corrected.getOriginalPhoto()));
        assertTrue(ImgCorrectionTest.meanLuminance(new File(corrected.photoToDisplay().get())) > ImgCorrectionTest.meanLuminance(dark) + 40);

        // The line editor, from the project menu: two taps on the photo make a line, kept with the
        // capture (its undo and redo are desktop keys only)
        run.tap(projectButton());
        run.tap(text(R.string.button_project_edition_capture_lines));
        run.waitFor(() -> mode() == Mode3d.LINE_EDITOR && control(ControlButton.LINE_EDITOR_VALIDATE_RESULT) != null
                && control(ControlButton.LINE_EDITOR_VALIDATE_RESULT).isShown());
        touchPhoto(new Vector2(80, 60), 320, 240);
        touchPhoto(new Vector2(240, 180), 320, 240);
        run.tap(control(ControlButton.LINE_EDITOR_VALIDATE_RESULT));
        run.waitFor(() -> mode() == Mode3d.FREEZE && stored(false).environment().userCaptures().first().get().lines().isPresent());
        // in the photo's pixels, y from the bottom
        final List<Vector2> line = UndoHistory.deserialize(stored(false).environment().userCaptures().first().get().lines().get());
        assertEquals(2, line.size());
        assertTrue(line.toString(), line.get(0).dst(80, 180) < 2 && line.get(1).dst(240, 60) < 2);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void theResearchToolsWriteTheirReportsExportsAndPhotosAndTheExportedProjectImportsBack() throws Exception {
        openTheTable();

        run.tap(control(ControlButton.SCREENSHOTATOR_TOOLS));
        run.tap(text(R.string.screenshotator_report_all));
        run.waitFor(() -> download("report.txt").isFile());
        run.tap(text(R.string.screenshotator_report_ecolix));
        run.waitFor(() -> download("ecolix_report.html").isFile());
        run.tap(text(R.string.screenshotator_export_blender));
        run.waitFor(() -> download("TAB-01/table.g3dj").isFile());
        run.tap(text(R.string.screenshotator_export_project));
        run.waitFor(() -> download("project.proj").isFile());
        assertTrue(FileUtils.readFileToString(download("project.proj"), StandardCharsets.UTF_8).contains("\"project_export_version\""));
        // the table's photo, taken in the 3D screen
        run.tap(text(R.string.screenshotator_photo_current_furniture));
        final File photos = new File(PhotoUtils.getScreenshotFile(run.app), String.valueOf(DiningRoom.TABLE));
        run.waitFor(() -> new File(photos, "TAB-01_" + DiningRoom.TABLE + ".jpg").length() > 0);
        // its theme's photo, then every furniture's theme photos (each in its furniture's folder)
        run.tap(text(R.string.screenshotator_photo_themes));
        run.waitFor(() -> new File(PhotoUtils.getScreenshotFile(run.app), "Noyer_640.jpg").length() > 0);
        run.tap(text(R.string.screenshotator_photo_furnitures_themes));
        run.waitFor(() -> new File(photos, "Noyer_640.jpg").length() > 0);
        run.tap(text(R.string.screenshotator_tools_close));
        run.waitFor(() -> !shown(R.string.screenshotator_tools_close));

        // The exported project imported back from the catalogue's drawer, the file chosen in the
        // system's picker: it opens in the 3D screen, is created from the project menu, and the
        // projects list shows it and opens it
        run.back();
        openTheDrawer();
        run.tap(text(R.string.title_activity_project_import));
        final Intent pick = run.othersStarted.get(run.othersStarted.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        final File chosen = folder.newFile("chosen.proj");
        FileUtils.copyFile(download("project.proj"), chosen);
        shadowOf(run.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        run.waitFor(() -> run.top() instanceof VisualizationActivity && main() != null && projectButton() != null
                && furnitures().equals(Collections.singletonList(DiningRoom.TABLE)));
        run.tap(projectButton());
        run.tap(text(R.string.button_project_creation_create));
        run.waitFor(() -> AppController.getPricingService().getState().currentState.isSaved());
        final long id = AppController.getPricingService().getState().currentState.project.id();
        final String name = AppController.getPricingService().getState().currentState.project.name();
        reopen(name);
        run.waitFor(() -> run.top() instanceof VisualizationActivity && main() != null && projectButton() != null
                && AppController.getPricingService().getState().currentState.project.id() == id
                && furnitures().equals(Collections.singletonList(DiningRoom.TABLE)));
    }

    /**
     * The research tools say why they fail: photos of the furniture in an emptied project, none
     * selected; the project's export where a folder holds its file's name.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void theResearchToolsShowWhyTheyFail() throws Exception {
        // several furnitures to a project: its menu empties it
        DiningRoom.edit(server, "version.json", "\"projects\": true,", "\"projects\": true, \"multimeuble\": true,");
        openTheTable();
        run.tap(projectButton());
        run.tap(text(R.string.button_project_creation_create));
        run.waitFor(() -> AppController.getPricingService().getState().currentState.isSaved() && shown(R.string.button_project_edition_empty));
        run.tap(text(R.string.button_project_edition_empty));
        run.waitFor(() -> furnitures().isEmpty());
        run.tap(run.find(v -> v.getId() == R.id.fragment_project_menu_back));

        run.tap(control(ControlButton.SCREENSHOTATOR_TOOLS));
        run.tap(text(R.string.screenshotator_photo_current_furniture));
        run.waitFor(() -> UserRun.texts().contains("Cannot take a screenshot : no selected furniture"));
        final File blocked = download(com.talrerel.osmose.core.util.FileUtils.sanitizeFileName(
                AppController.getPricingService().getState().currentState.project.name()) + ".proj");
        assertTrue(blocked.mkdirs());
        run.tap(text(R.string.screenshotator_export_project));
        run.waitFor(() -> UserRun.texts().stream().anyMatch(shown -> shown.contains(blocked.getPath())));
    }

    // -----------------------------------------------------------------------------------------------

    /** From the launcher to Table Oslo's 3D screen; the user has turned the help off. */
    private void openTheTable() throws Exception {
        run.launch();
        run.login();
        AppPreferences.setHelpEnabled(false);
        run.idle();
        run.tap(run.app.getString(R.string.home_primary_button_catalogs));
        run.tap("Salle à manger");
        run.tap("Repas");
        run.tap("Tables");
        run.tap("Table Oslo");
        run.waitFor(() -> run.top() instanceof VisualizationActivity && main() != null
                && control(ControlButton.PHOTO) != null && control(ControlButton.PHOTO).isShown());
    }

    /**
     * From the launcher to Table Oslo's 3D screen, which the company starts in its frozen view:
     * "Caméras" opens AR and its help, which "Continuer" closes.
     */
    private void passArsHelp() throws Exception {
        DiningRoom.edit(server, "companies.json", "\"visualization_mode\": \"viewer\"", "\"visualization_mode\": \"freeze\"");
        openTheTable();
        run.tap(control(ControlButton.SWITCH_AR));
        run.waitFor(() -> shown(R.string.fragment_visualization_help_ar_loading_button));
        run.tap(text(R.string.fragment_visualization_help_ar_loading_button));
        run.waitFor(() -> !shown(R.string.fragment_visualization_help_ar_loading_button));
    }

    /** Opens the drawer of the screen on top with its toolbar's button. */
    /** Back leaves the 3D screen; the projects list, opened from the drawer, visualizes the named project. */
    private void reopen(final String name) throws Exception {
        run.back();
        openTheDrawer();
        run.tap(text(R.string.title_activity_project));
        run.waitFor(() -> UserRun.texts().contains(name));
        run.tap(name);
        run.waitFor(() -> shown(R.string.project_item_visualize));
        run.tap(text(R.string.project_item_visualize));
    }

    private void openTheDrawer() throws Exception {
        final DrawerLayout drawer = run.top().findViewById(R.id.activity_catalog_host_drawer_layout);
        final View toolbar = run.top().findViewById(R.id.activity_catalog_host_toolbar);
        run.tap(run.find(v -> v instanceof ImageButton && v.getParent() == toolbar));
        run.waitFor(() -> {
            UserRun.frame();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    /** A touch on the camera's photo shown in the 3D screen, fitted to it. */
    private void touchPhoto(final Vector2 pixel) throws Exception {
        touchPhoto(pixel, WIDTH, HEIGHT);
    }

    /** A touch on a photo of that size shown in the 3D screen, fitted to it. */
    private void touchPhoto(final Vector2 pixel, final int width, final int height) throws Exception {
        final View surface = ((ViewGroup) run.top().findViewById(R.id.fragment_visualization_gl_container)).getChildAt(0);
        final float scale = Math.min(surface.getWidth() / (float) width, surface.getHeight() / (float) height);
        final int[] at = new int[2];
        surface.getLocationInWindow(at);
        run.touch(surface.getRootView(), at[0] + (surface.getWidth() - width * scale) / 2 + pixel.x * scale,
                at[1] + (surface.getHeight() - height * scale) / 2 + pixel.y * scale);
    }

    /** The marker set that AR tracks, served with the catalogue. */
    private void markerSet() throws Exception {
        FileUtils.writeStringToFile(new File(server, "files/markers.xml"), "<?xml version=\"1.0\"?>\n<QCARConfig><Tracking>"
                + "<ImageTarget name=\"marker\" size=\"21 29.7\"/></Tracking></QCARConfig>\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(server, "files/markers.dat"), "marker", StandardCharsets.UTF_8);
        DiningRoom.add(server, "documents.json",
                "{\"id\": 790, \"type\": \"xmlfile\", \"fileable_type\": \"markerset\", \"fileable_id\": 1, \"file_url\":"
                        + " \"{base}/files/markers.xml\", \"file_size\": " + new File(server, "files/markers.xml").length() + ", \"position\": 1}",
                "{\"id\": 791, \"type\": \"datfile\", \"fileable_type\": \"markerset\", \"fileable_id\": 1, \"file_url\":"
                        + " \"{base}/files/markers.dat\", \"file_size\": 6, \"position\": 1}");
    }

    /** A capture of the room in AR: its photo and the camera's pose. */
    private static UserCapture capture(final File photo) {
        final UserCapture capture = new UserCapture(-1L, Optional.of(new Date()));
        capture.setOriginalPhoto(Optional.of(photo.getAbsolutePath()));
        capture.setFov(48f);
        capture.setCameraPosition(new FloatVector3(0f, 120f, 200f));
        capture.setCameraDirection(new FloatVector3(0f, -0.5f, -1f));
        capture.setCameraUp(new FloatVector3(0f, 1f, 0f));
        capture.setOriginalCameraPosition(new FloatVector3(0f, 120f, 200f));
        capture.setOriginalCameraDirection(new FloatVector3(0f, -0.5f, -1f));
        capture.setOriginalCameraUp(new FloatVector3(0f, 1f, 0f));
        return capture;
    }

    private static BufferedImage gradient() {
        final BufferedImage dark = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                dark.setRGB(x, y, (x / 5) << 16 | (y / 4 + 10) << 8 | (x + y) / 10);
            }
        }
        return dark;
    }

    private static File download(final String name) {
        return new File(Model.files().externalDirectoryFor(ExternalDirectoryType.DOWNLOADS), name);
    }

    private static Vector3 vector(final FloatVector3 vector) {
        return new Vector3(vector.x, vector.y, vector.z);
    }

    private String text(final int id) {
        return run.app.getString(id);
    }

    private boolean shown(final int id) {
        return UserRun.texts().contains(text(id));
    }

    private MainVisualizationFragment main() {
        return (MainVisualizationFragment) ((FragmentActivity) run.top()).getSupportFragmentManager()
                .findFragmentByTag("MainVisualizationFragmentTag");
    }

    private VisualizationFragment gl() {
        return (VisualizationFragment) main().getChildFragmentManager().findFragmentByTag("VisualizationFragmentTag");
    }

    /** The project button shown, whichever form it has (both open the project's menu). */
    private View projectButton() {
        for (final ControlButton button : new ControlButton[] {ControlButton.PROJECT_EDIT, ControlButton.PROJECT_CREATE_ROOM}) {
            if (control(button) != null && control(button).isShown()) {
                return control(button);
            }
        }
        return null;
    }

    /** The 3D screen's control of that kind. */
    private View control(final ControlButton button) {
        return main().views.getButtonView(button);
    }

    private static ProjectPresenter presenter() {
        return (ProjectPresenter) AppController.getPricingService();
    }

    private static Mode3d mode() {
        return AppController.getPricingService().getState().mode;
    }

    /** The furnitures of the project shown. */
    private static List<Long> furnitures() {
        final List<Long> ids = new ArrayList<>();
        for (final Configuration configuration : AppController.getPricingService().getState().currentState.project.allConfigurations()) {
            ids.add(configuration.furniture().id());
        }
        return ids;
    }

    /** The stored project with a white page, or with a capture; null if none. */
    private static Project stored(final boolean whitePage) {
        for (final Project project : DataLayerFactory.projects().searchProjects(Optional.absent()).toList().blockingGet()) {
            if (whitePage ? project.environment().whitePageCaptures().capture().isPresent()
                    : project.environment().userCaptures().first().isPresent()) {
                return project;
            }
        }
        return null;
    }
}
