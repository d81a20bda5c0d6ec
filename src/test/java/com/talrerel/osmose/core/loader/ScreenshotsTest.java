/*
 * Tests Screenshots. fillOverlay builds the info text drawn over a project screenshot, and
 * saveScreenshot names a captured pixmap and saves it through the settings. A proxy AppSettings
 * returns the overlay kind from getCameraZoomLevel and records the arguments of each save call. A
 * proxy FileApp maps each directory type to dir/ plus its name. Tests can therefore read which
 * overlay kind was used and which file names and folders were chosen.
 */
package com.talrerel.osmose.core.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.chooser.config.ScreenshotController;
import com.talrerel.osmose.core.model.ModelFixtures;
import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.report.AppFixtures;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.visualization.gdxengine.geometry.InfoText;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScreenshotsTest {

    /**
     * Overlay kind handed out by the settings proxy; a test sets it before calling overlay().
     */
    private int overlayKind;
    /**
     * Argument arrays of the saveScreenshot and saveImage calls, in call order.
     */
    private final List<Object[]> saved = new ArrayList<>();

    @Before
    public void start() {
        final AppSettings settings = (AppSettings) Proxy.newProxyInstance(
                AppSettings.class.getClassLoader(), new Class<?>[] {AppSettings.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCameraZoomLevel":
                            return overlayKind;
                        case "saveScreenshot":
                            saved.add(args);
                            // The returned file is named by the third argument, inside a fixed
                            // screens folder.
                            return new File("screens", (String) args[2]);
                        case "saveImage":
                            saved.add(args);
                            // Here the second argument is the folder and the third is the name.
                            return new File((File) args[1], (String) args[2]);
                        default:
                            // false for primitive boolean methods, since a null would fail on
                            // unboxing; null for the rest.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        final FileApp files = (FileApp) Proxy.newProxyInstance(FileApp.class.getClassLoader(),
                new Class<?>[] {FileApp.class},
                (proxy, method, args) -> method.getName().equals("directoryFor") ? "dir/" + args[0] : null);
        AppFixtures.init(new ModelFixtures.TestModelApp(), files, settings);
    }

    private InfoText overlay(final Project project) {
        // fillOverlay pushes onto the emitter, and blockingFirst waits for its first InfoText and
        // returns it.
        return Flowable.<InfoText>create(emitter -> Screenshots.fillOverlay(project, emitter),
                BackpressureStrategy.BUFFER).blockingFirst();
    }

    @Test
    public void theOverlayKindChosenInTheSettingsDecidesWhatIsWritten() {
        final Project project = new Project();
        project.addConfiguration(ModelFixtures.configuration(ModelFixtures.furniture(7L, "10", "1")));
        project.addConfiguration(ModelFixtures.configuration(ModelFixtures.furniture(8L, "10", "1")));

        // ZONE_THREE lists the furnitures: a visible overlay with a title for each configuration.
        overlayKind = Screenshots.OverlayKind.ZONE_THREE;
        final InfoText furnitures = overlay(project);
        assertTrue(furnitures.visible);
        assertEquals("SCREENSHOT_OVERLAY", furnitures.heading);
        final List<String> titles = new ArrayList<>();
        for (final List<String> line : furnitures.sections.get(InfoText.Section.TITLE).values()) {
            titles.addAll(line);
        }
        // Titles come from the values of a section map whose order the test does not rely on, so
        // they are sorted first.
        titles.sort(null);
        assertEquals(Arrays.asList("Sofa 7", "Sofa 8"), titles);
        // One description entry per configuration.
        assertEquals(2, furnitures.sections.get(InfoText.Section.DESCRIPTION).size());

        overlayKind = Screenshots.OverlayKind.ZONE_SIX;
        final InfoText simple = overlay(project);
        // ZONE_SIX hides the overlay and leaves the titles empty, while the heading is still
        // filled.
        assertFalse(simple.visible);
        assertEquals("SCREENSHOT_OVERLAY", simple.heading);
        assertTrue(simple.sections.get(InfoText.Section.TITLE).isEmpty());
    }

    @Test
    public void screenshotsAreSavedUnderTheNameAndFolderOfTheirType() throws Exception {
        // Pixmap relies on libGDX native code, which must be loaded before the first Pixmap is
        // created.
        GdxNativesLoader.load();
        final Configuration configuration = ModelFixtures.configuration(ModelFixtures.furniture(7L, "10", "1"));

        final Screenshots.ScreenshotRequest automatic = new Screenshots.ScreenshotRequest(new Pixmap(1, 1, Pixmap.Format.RGBA8888));
        automatic.configuration = configuration;
        automatic.options = new ScreenshotController.ScreenshotRequest(Screenshots.ScreenshotType.AUTOMATIC_CONFIGURATION, null, null);
        final Pair<File, ScreenshotController.ScreenshotRequest> result = Screenshots.saveScreenshot(automatic);
        // The name joins values from the furniture fixture with id 7 and the configuration's
        // hashCode, ending in .jpg.
        assertEquals("REF7_7_" + configuration.hashCode() + ".jpg", result.first.getName());
        // The first save call received Optional.absent() as its second argument.
        assertEquals(Optional.absent(), saved.get(0)[1]);
        assertEquals(Screenshots.ScreenshotType.AUTOMATIC_CONFIGURATION, result.second.type);

        final Screenshots.ScreenshotRequest project = new Screenshots.ScreenshotRequest(new Pixmap(1, 1, Pixmap.Format.RGBA8888));
        project.options = new ScreenshotController.ScreenshotRequest(Screenshots.ScreenshotType.PROJECT, null, null);
        // A PROJECT screenshot goes to the folder the FileApp gives for PROJECT_SCREENSHOT.
        assertEquals(new File("dir/PROJECT_SCREENSHOT"), Screenshots.saveScreenshot(project).first.getParentFile());
        // One save call per request.
        assertEquals(2, saved.size());
    }
}
