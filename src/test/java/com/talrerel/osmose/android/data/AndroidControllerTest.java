/*
 * Runs the real application under Robolectric and checks what AndroidController provides to the
 * shared core through AppController. Texts and settings come from Android resources and
 * preferences, and messages become toasts on the screen in front. HTTP failures map to retry
 * actions by status code, and analytics events and error reports reach the FirebaseAnalytics
 * instance and the Crashlytics log tag. Building a catalogue screen loads OpenCV for exposure
 * correction. Before each test a fresh catalogue is downloaded from files in a temporary folder,
 * and the fixture is stopped after the test.
 */
package com.talrerel.osmose.android.data;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.api.auth.OAuthException;
import com.talrerel.osmose.android.exceptions.WrappedException;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.core.analytics.AnalyticsSink;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.loader.RetryHandler;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.stubs.opencv.OpenCVManagerStandIn;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class AndroidControllerTest {

    /** A catalogue screen with no content of its own. */
    public static class Host extends CatalogActivityHost {
    }

    /**
     * JUnit creates a new temporary folder before each test and deletes it afterwards, so served
     * files and photos never carry over from one test to the next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private CatalogueFixture catalogue;

    /** A catalogue screen opens once the catalogue is downloaded, as after the launcher's sign-in. */
    @Before
    public void downloadTheCatalogue() throws Exception {
        // The fixture's server files live under this test's own folder; download fetches them
        // before the test body runs.
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        catalogue.download();
    }

    @After
    public void stopServer() {
        // Runs after every test, whether it passed or failed.
        catalogue.stop();
    }

    @Test
    public void theCoreReadsTheAppsTextsAndSettingsThroughTheApplication() {
        // Identity with AndroidController.instance shows that the controller the core reads is the
        // application's single AndroidController.
        assertSame(AndroidController.instance, AppController.getSettings());
        // A text the core asks for by key resolves to an Android string resource; CURRENCY_DEFAULT
        // maps to money_symbol.
        assertEquals(app.getString(R.string.money_symbol), Model.instance().text(Strings.CURRENCY_DEFAULT));
        // BOLD_EMAIL wraps the text in b tags, so the result is HTML markup rather than plain
        // text.
        assertEquals("<b>Lina</b>", Model.instance().formatText(FormatType.BOLD_EMAIL, "Lina"));

        // Store mode starts off and follows the STORE_MODE preference; the second read sees the
        // change, so the value is not fixed by the first read.
        assertFalse(AppController.getSettings().getBooleanSetting(AppSettings.BooleanSetting.ENABLE_STORE_MODE));
        AppPreferences.setBooleanPreference(app, "STORE_MODE", true);
        assertTrue(AppController.getSettings().getBooleanSetting(AppSettings.BooleanSetting.ENABLE_STORE_MODE));
        // Magnetism is not set through a preference here; its expected value is the
        // enable_magnetism boolean resource.
        assertEquals(app.getResources().getBoolean(R.bool.enable_magnetism),
            AppController.getSettings().getBooleanSetting(AppSettings.BooleanSetting.ENABLE_MAGNETISM));

        // Messages go to the screen on top, and only while it is there
        final ActivityController<Host> screen = Robolectric.buildActivity(Host.class).setup();
        // The toast is posted to the main looper, so it only appears after idle runs the queued
        // work.
        AppController.getSettings().showMessage("Saved", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After pause and stop no screen is in front; the latest toast text staying Saved shows
        // that the second message made no toast.
        screen.pause().stop();
        AppController.getSettings().showMessage("Too late", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadsAreSkippedOrRetriedByTheirStatus() {
        final AppSettings settings = AppController.getSettings();
        final HttpException notFound = httpError(404), forbidden = httpError(403);
        // failureFor chooses an action from the failure's class and, for HTTP errors, from the
        // status code. A 404 is logged and skipped, and the same exception object is passed on.
        final Pair<RetryHandler.ErrorAction, Throwable> skipped = settings.failureFor(HttpException.class, notFound);
        assertEquals(RetryHandler.ErrorAction.LOG_AND_CONTINUE, skipped.first);
        assertSame(notFound, skipped.second);
        // A 403 is skipped too, but the cause passed on is a WrappedException instead of the
        // original.
        final Pair<RetryHandler.ErrorAction, Throwable> refused = settings.failureFor(HttpException.class, forbidden);
        assertEquals(RetryHandler.ErrorAction.LOG_AND_CONTINUE, refused.first);
        assertTrue(refused.second instanceof WrappedException);
        // A 500 asks for a retry rather than a skip.
        assertEquals(RetryHandler.ErrorAction.RETRY, settings.failureFor(HttpException.class, httpError(500)).first);
        // An OAuthException, here a 401 invalid_grant, maps to ERROR.
        assertEquals(RetryHandler.ErrorAction.ERROR,
            settings.failureFor(OAuthException.class, new OAuthException(401, "invalid_grant", "Bad credentials")).first);
    }

    @Test
    public void analyticsEventsAndCrashReportsReachTheirServices() {
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        // Counting first means the check only looks at what this call adds, whatever was logged
        // before.
        final int before = analytics.events.size();
        AnalyticsTracker.trackApplicationAction(AnalyticsSink.ApplicationAction.SEND_QUOTE);
        assertEquals(before + 1, analytics.events.size());
        // SEND_QUOTE is logged as an event named application, with the action's name, sendQuote,
        // as the mode parameter.
        final FirebaseAnalytics.LoggedEvent event = analytics.events.get(before);
        assertEquals("application", event.name);
        assertEquals("sendQuote", event.params.getString("mode"));

        // Clearing the log first means the loop below only gathers lines from this report.
        ShadowLog.clear();
        ReportBuilder.error(new IllegalStateException("Lost the sofa")).withNote("while saving").report.send();
        final List<String> lines = new ArrayList<>();
        Throwable sent = null;
        // The loop keeps every message under the Crashlytics tag and, in sent, the last throwable
        // attached to any item.
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            lines.add(item.msg);
            if (item.throwable != null) sent = item.throwable;
        }
        // Passing the gathered lines as the assertion message shows all of them when the check
        // fails.
        assertTrue(lines.toString(), lines.contains("Autre(s) message(s)") && lines.contains("while saving"));
        assertEquals("Lost the sofa", sent.getMessage());
    }

    @Test
    public void aCatalogueScreenStartsTheExposureCorrection() throws Exception {
        // Registers OpenCVManagerStandIn as the service answering the OpenCV engine bind intent,
        // so the loader started by the screen gets a binder back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("org.opencv.engine.BIND").setPackage("org.opencv.engine"),
            new ComponentName("org.opencv.engine", "org.opencv.engine.OpenCVEngineService"),
            new OpenCVManagerStandIn());
        ShadowLog.clear();
        // Setting up the screen starts the OpenCV load. Idling the main looper delivers the bind
        // and the loader's answer, which must log OpenCV loaded at debug level under the
        // AndroidController tag.
        Robolectric.buildActivity(Host.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        boolean loaded = false;
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidController")) {
            loaded |= item.type == Log.DEBUG && item.msg.equals("OpenCV loaded");
        }
        assertTrue(loaded);

        // A dark 32 by 24 gradient: red x runs 0 to 31, green y + 10 runs 10 to 33, and blue (x +
        // y) / 2 runs 0 to 27. The corner (31, 23), for example, gives red 31, green 33, blue 27.
        final BufferedImage dark = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) dark.setRGB(x, y, x << 16 | (y + 10) << 8 | (x + y) / 2);
        }
        // The output file is only named, not created; the correction writes it.
        final File in = folder.newFile("room.jpg"), out = new File(folder.getRoot(), "room-corrected.jpg");
        ImageIO.write(dark, "jpg", in);
        assertTrue(AppController.getSettings().correctExposure(in.getAbsolutePath(), out.getAbsolutePath()));
        // The baseline is the in-memory picture, not the JPEG written from it, and the corrected
        // file must beat it by more than 40 in mean luminance.
        assertTrue(luminance(ImageIO.read(out)) > luminance(dark) + 40);
    }

    /**
     * Builds the exception Retrofit raises for a failed call, with the given status code and an
     * empty plain-text body.
     */
    private static HttpException httpError(final int code) {
        return new HttpException(Response.error(code, ResponseBody.create(MediaType.get("text/plain"), "")));
    }

    /**
     * Mean luminance weighted 0.299, 0.587 and 0.114 for red, green and blue. A pixel of red 31,
     * green 33, blue 27 gives 9.269 + 19.371 + 3.078, about 31.7.
     */
    private static double luminance(final BufferedImage image) {
        double sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                final int rgb = image.getRGB(x, y);
                // Shifting by 16 and 8 and masking with 0xff picks the red, green and blue bytes
                // out of the packed int, dropping alpha.
                sum += 0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff);
            }
        }
        // A picture with no pixels would give 0.0 / 0, which is NaN.
        return sum / (image.getWidth() * image.getHeight());
    }
}
