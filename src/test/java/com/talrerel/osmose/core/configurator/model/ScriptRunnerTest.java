/*
 * Tests the presenter's scripted actions: a CSV report of possibilities, a JSON project export and
 * batch furniture screenshots. open builds a presenter whose settings answers come from a map,
 * including a debug switch, and makes sure the Downloads folder exists. Scripts run in the
 * background, so awaitScriptEnd polls until no script is current. After each test, the camera
 * scheduler's timer is cancelled if one was started.
 */
package com.talrerel.osmose.core.configurator.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.chooser.config.ProjectPresenterActionsTest;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScriptRunnerTest {

    /**
     * Set by open and read by close, so every test must call open before it ends.
     */
    private ProjectPresenter presenter;

    private ProjectPresenter open(final boolean debug) {
        // Each key names a settings query and maps to the answer the presenter will get.
        // isDebugMode decides whether scripts run at all, and the numeric setting 30 is later
        // expected as the screenshot view angle.
        final Map<String, Object> answers = new HashMap<>();
        answers.put("isDebugMode", debug);
        answers.put("isReportEnabled", true);
        answers.put("isExportEnabled", true);
        answers.put("isScreenshotEnabled", true);
        answers.put("getNumericSetting", new BigDecimal(30));
        presenter = ProjectPresenterActionsTest.openPresenter(answers);
        // The device's Downloads folder exists already.
        new File(Model.files().externalDirectoryFor(ExternalDirectoryType.DOWNLOADS)).mkdirs();
        return presenter;
    }

    @After
    public void close() {
        // A timer exists only if the camera scheduler started one. Cancelling it stops it from
        // running on after the test.
        if (presenter.cameraState.scheduler.timer != null) {
            presenter.cameraState.scheduler.timer.cancel();
        }
    }

    private static File download(final String name) {
        return new File(Model.files().externalFileFor(ExternalDirectoryType.DOWNLOADS, name));
    }

    /**
     * Polls at most 200 times, 25 ms apart (about 5 s), then fails if a script is still current.
     */
    private void awaitScriptEnd() throws InterruptedException {
        for (int i = 0; i < 200 && presenter.reports.currentScript.isPresent(); i++) {
            Thread.sleep(25);
        }
        assertFalse(presenter.reports.currentScript.isPresent());
    }

    @Test
    public void scriptsRunOnlyInDebugMode() {
        // With debug off, none of the three actions starts a script or writes any file.
        open(false);
        presenter.onAction(ActionListener.UiAction.SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL);
        presenter.onAction(ActionListener.UiAction.SCREENSHOTATOR_EXPORT_JSON);
        presenter.onAction(ActionListener.UiAction.SCREENSHOTATOR_SCREENSHOTS_FURNITURES);
        assertFalse(presenter.reports.currentScript.isPresent());
        assertFalse(download("report.txt").exists());
        assertFalse(download("project.proj").exists());
    }

    @Test
    public void theCsvReportAndTheProjectExportAreWrittenToDownloads() throws Exception {
        open(true);
        presenter.onAction(ActionListener.UiAction.SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL);
        awaitScriptEnd();
        // Read as UTF-8 and trimmed, so a trailing line break does not affect the comparison with
        // the header.
        final String csv = new String(Files.readAllBytes(download("report.txt").toPath()), StandardCharsets.UTF_8);
        // The test catalogue's furnitures have no options, so the report holds its header alone.
        assertEquals("\"opt_type\",\"furniture_reference\",\"furniture_id\",\"location\"", csv.trim());

        presenter.onAction(ActionListener.UiAction.SCREENSHOTATOR_EXPORT_JSON);
        awaitScriptEnd();
        final String proj = new String(Files.readAllBytes(download("project.proj").toPath()), StandardCharsets.UTF_8);
        // The file's contents serve as the failure message.
        assertTrue(proj, proj.contains("\"project_export_version\""));
    }

    @Test
    public void batchScreenshotsSkipFurnituresAlreadyShot() throws Exception {
        open(true);
        final File screenshots = new File(Model.files().externalDirectoryFor(ExternalDirectoryType.SCREENSHOTS));
        screenshots.mkdirs();
        // An existing "Oslo_10.png" marks furniture 10 as already shot, so the batch is expected
        // to skip it.
        Files.write(new File(screenshots, "Oslo_10.png").toPath(), new byte[] {1});

        presenter.onAction(ActionListener.UiAction.SCREENSHOTATOR_SCREENSHOTS_FURNITURES);

        // An exact comparison: the numeric setting of 30 must become the view angle unchanged.
        assertEquals(30f, presenter.state.screenshotViewAngle, 0f);
        // Only Bergen (11) was queued, and it is the one being loaded now (its load may end at once).
        assertTrue(presenter.reports.furnituresToLoad.isEmpty());
        // Once the last furniture is loaded, its screenshot ends the script.
        awaitScriptEnd();
    }
}
