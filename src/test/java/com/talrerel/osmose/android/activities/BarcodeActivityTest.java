/*
 * Drives the barcode scanner screen under Robolectric against a catalogue that a CatalogueFixture
 * downloads into a temporary folder before each test and stops after it. One test shows that
 * starting the scanner without camera permission only asks for the permission, and that the grant
 * relayed through PermissionRequester then starts BarcodeActivity. The other builds the scanner,
 * passes a scanned code through its detector, and follows the started intents from BarcodeActivity
 * to LinkActivity to CatalogActivity. Between steps it idles so that queued work runs.
 */
package com.talrerel.osmose.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.activities.fragments.BarcodeFragment;
import com.talrerel.osmose.android.util.PermissionRequester;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class BarcodeActivityTest {

    /**
     * Each test gets a fresh directory that JUnit deletes afterwards, so the fixture's server
     * files are never shared between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueFixture catalogue;

    @Before
    public void downloadTheCatalogue() throws Exception {
        // The catalogue is cached before any screen is built, because the link screen later
        // resolves the scanned code against it.
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        catalogue.download();
    }

    @After
    public void stopServer() {
        // Stopping here lets the next test's fixture start from nothing.
        catalogue.stop();
    }

    @Test
    public void theScannerAsksForTheCameraFirst() {
        // The permission is denied on the application's shadow, so the check made when the scanner
        // starts finds the camera missing.
        shadowOf(catalogue.app).denyPermissions(Manifest.permission.CAMERA);
        // A bare host activity whose shadow records the permission requests and started intents
        // that BarcodeActivity.start makes from it.
        final Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        BarcodeActivity.start(from);

        // The system asks for the camera; the scanner is not open yet
        assertEquals(Manifest.permission.CAMERA, shadowOf(from).getLastRequestedPermission().requestedPermissions[0]);
        final Intent asked = shadowOf(from).getNextStartedActivity();
        // Either no intent was started, or the one started is not the scanner. A component may be
        // absent, so its class name is compared only when the component is present.
        assertTrue(asked == null || !BarcodeActivity.class.getName().equals(asked.getComponent() == null ? null : asked.getComponent().getClassName()));

        // Granted: the scanner opens
        shadowOf(catalogue.app).grantPermissions(Manifest.permission.CAMERA);
        // Reports the grant under the request code the start recorded. The next started intent
        // must then be the scanner.
        PermissionRequester.onRequestPermissionsResult(null, shadowOf(from).getLastRequestedPermission().requestCode,
            new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(BarcodeActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScannedCodeOpensItsFurniture() throws Exception {
        // Granted up front, so start can open the scanner without a permission round.
        shadowOf(catalogue.app).grantPermissions(Manifest.permission.CAMERA);
        final Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeActivity.start(from);
        final Intent scanner = shadowOf(from).getNextStartedActivity();
        // The scanner is built from the exact intent that start produced, so whatever the intent
        // carries reaches the activity.
        final BarcodeActivity scanning = Robolectric.buildActivity(BarcodeActivity.class, scanner).setup().get();
        // Lets the scanner's setup work finish before its fragment and detector are read.
        idle();

        // Feeds the detector one code, as if the camera had read it.
        detectorOf(scanning).hand("acovapro://furniture/100");
        idle();

        // The code goes through the link screen, which opens the datasheet
        final Intent link = shadowOf(scanning).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("acovapro://furniture/100", link.getDataString());
        // The link screen is built from the intent the scanner started, so the scanned URI is its
        // data.
        final LinkActivity linking = Robolectric.buildActivity(LinkActivity.class, link).setup().get();
        idle();
        assertEquals(CatalogActivity.class.getName(), shadowOf(linking).getNextStartedActivity().getComponent().getClassName());
    }

    /** The detector stand-in behind the scanner's camera. */
    static BarcodeDetector detectorOf(final BarcodeActivity scanning) throws Exception {
        // The fragment is looked up by the tag the scanner adds it under.
        final BarcodeFragment fragment = (BarcodeFragment) scanning.getSupportFragmentManager().findFragmentByTag("barcode_fragment_tag");
        // Neither field is public, so both are read by reflection with setAccessible. Renaming
        // either field makes getDeclaredField throw NoSuchFieldException, and the test fails.
        final Field source = BarcodeFragment.class.getDeclaredField("cameraSource");
        source.setAccessible(true);
        final Field detector = CameraSource.class.getDeclaredField("detector");
        detector.setAccessible(true);
        // The cameraSource of the fragment, then that source's detector.
        return (BarcodeDetector) detector.get(source.get(fragment));
    }
}
