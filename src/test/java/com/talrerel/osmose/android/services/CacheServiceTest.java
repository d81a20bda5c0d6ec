package com.talrerel.osmose.android.services;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.activities.SplashScreenActivity.SplashscreenDownloadMode;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.core.cache2.RefreshStatus;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.stubs.server.CatalogueServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class CacheServiceTest {

    private static CatalogueServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CatalogueServer(0, new File("stubs/server")).start();
        System.setProperty("talrerel.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("talrerel.api.url");
    }

    @Test
    public void boundServiceSyncsEveryTableThenReportsTheEnd() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final CacheService service = Robolectric.setupService(CacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class), service.onBind(null));
        AppPreferences.saveCredentials(CatalogueServer.LOGIN, CatalogueServer.PASSWORD);

        final List<String> events = new ArrayList<>();
        final DownloadServiceConnection connection = new DownloadServiceConnection();
        connection.listener = new DownloadServiceConnection.DownloadListener() {
            @Override public void onReady() { events.add("ready"); }
            @Override public void onStopped() { events.add("done"); }
            @Override public void onComplete() { events.add("logged out"); }
            @Override public void onFileFailed(final String fileName, final int progress) {}
            @Override public void onFileFailedDetailed(final String fileName, final String message, final int progress) {}
            @Override public void onFailure(final Throwable error) { events.add("failed " + error); }
        };
        connection.bound = app.bindService(new Intent(app, CacheService.class), connection.connection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ready", events.get(0));

        assertTrue(connection.startDownload(SplashscreenDownloadMode.DEFAULT, report -> { throw new AssertionError(report.cause); }));
        final long end = System.currentTimeMillis() + 60_000;
        while (events.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("done", events.get(1));
        assertEquals(RefreshStatus.OK, Repositories.instance.cache.getRefreshStatus(PhotoRequirement.REQUIRED, false));
        assertNotNull(AppPreferences.getLastCacheUpdate());
        connection.disconnect(app);
    }
}
