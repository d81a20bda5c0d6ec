package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.exceptions.WrappedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {
    /** A screen that keeps the messages it is asked to show. */
    public static class Host extends CatalogActivityHost {
        final List<CroutonBuilder.CroutonConfig> croutons = new ArrayList<>();

        @Override
        public void showCrouton(final CroutonBuilder.CroutonConfig config) {
            croutons.add(config);
        }
    }

    @Test
    public void asksForAPermissionAndHandsItOnOrShowsTheRefusal() {
        final Host host = Robolectric.buildActivity(Host.class).setup().get();
        final AtomicBoolean granted = new AtomicBoolean();
        final Runnable onGranted = () -> granted.set(true);

        assertFalse(PermissionRequester.requestReadProjectPermission(host, onGranted));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        final int code = shadowOf(host).getLastRequestedPermission().requestCode;
        assertTrue(PermissionRequester.onRequestPermissionsResult(host, code,
                new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(granted.get());

        assertTrue(PermissionRequester.onRequestPermissionsResult(host, code,
                new int[]{PackageManager.PERMISSION_DENIED}));
        final CroutonBuilder.CroutonConfig refusal = host.croutons.get(0);
        assertEquals(R.layout.crouton_error, refusal.layoutId);
        assertEquals(host.getString(R.string.permission_denied_read_project), refusal.text);

        assertFalse(PermissionRequester.onRequestPermissionsResult(host, 99, new int[0]));
    }

    @Test
    public void errorMessagesGiveTheMessageToShow() {
        final android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.error_cache_please_retry),
                ErrorMessages.getErrorMessage(new UnknownHostException(), context).message);
        assertEquals(context.getString(R.string.error_forbidden_access),
                ErrorMessages.getErrorMessage(new WrappedException(new IllegalStateException()), context).message);
    }
}
