/*
 * Covers two helpers under Robolectric: PermissionRequester, which asks for the storage read
 * permission and then either runs a callback or shows a refusal on a catalogue screen, and
 * ErrorMessages, which turns exceptions into text for the user. Before each test a
 * CatalogueFixture serving from a temporary folder downloads the catalogue, so the Host screen
 * opens as it would after sign-in. After each test its server is stopped. The permission test
 * passes back the request code the shadow recorded, so each result is matched to the request.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.exceptions.WrappedException;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {
    /** A catalogue screen with no content of its own. */
    public static class Host extends CatalogActivityHost {
    }

    /**
     * Holds the fixture's server files; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueFixture catalogue;

    /** A catalogue screen opens once the catalogue is downloaded, as after the launcher's sign-in. */
    @Before
    public void downloadTheCatalogue() throws Exception {
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        catalogue.download();
    }

    @After
    public void stopServer() {
        // Runs after every test, failing ones included, so the fixture's server does not outlive
        // the test.
        catalogue.stop();
    }

    @Test
    public void asksForAPermissionAndHandsItOnOrShowsTheRefusal() {
        final Host host = Robolectric.buildActivity(Host.class).setup().get();
        final AtomicBoolean granted = new AtomicBoolean();
        final Runnable onGranted = () -> granted.set(true);

        // false means the permission was not yet held, so a request went out and onGranted has not
        // run yet.
        assertFalse(PermissionRequester.requestReadProjectPermission(host, onGranted));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        // This code must be passed back for the result to be handled; an unknown code such as 99
        // below returns false.
        final int code = shadowOf(host).getLastRequestedPermission().requestCode;
        assertTrue(PermissionRequester.onRequestPermissionsResult(host, code,
                new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(granted.get());

        // A denial for the same code is still handled (true) but shows the refusal instead of
        // running onGranted.
        assertTrue(PermissionRequester.onRequestPermissionsResult(host, code,
                new int[]{PackageManager.PERMISSION_DENIED}));
        // The refusal is shown on the screen
        shadowOf(Looper.getMainLooper()).idle();
        final ViewGroup content = host.findViewById(R.id.activity_catalog_host_messages);
        // The refusal is the newest message, so it is the last child of the messages container.
        final TextView refusal = (TextView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(host.getString(R.string.permission_denied_read_project), refusal.getText().toString());

        assertFalse(PermissionRequester.onRequestPermissionsResult(host, 99, new int[0]));
    }

    @Test
    public void errorMessagesGiveTheMessageToShow() {
        final android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // A missing host maps to the retry message, and a WrappedException around an
        // IllegalStateException maps to the forbidden-access message.
        assertEquals(context.getString(R.string.error_cache_please_retry),
                ErrorMessages.getErrorMessage(new UnknownHostException(), context).message);
        assertEquals(context.getString(R.string.error_forbidden_access),
                ErrorMessages.getErrorMessage(new WrappedException(new IllegalStateException()), context).message);
        // A server of another API version says why in its own words
        assertEquals("Mettez l'application à jour",
                ErrorMessages.getErrorMessage(new BadVersionException("Mettez l'application à jour"), context).message);
    }
}
