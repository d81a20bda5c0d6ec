/*
 * Runs PartLoader.loadFurniture over a catalogue filled by CatalogLoadersTest.fillCatalogue. The
 * BaseFileApp used writes each URL into the target file and records it, so no network is used. The
 * call returns the pending size and a download job; the job downloads one photo and reports that
 * size once as progress.
 */
package com.talrerel.osmose.core.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.android.data.CatalogCacheFixture;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.files.BaseFileApp;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.loaders.CatalogLoadersTest;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.report.AppFixtures;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartLoaderTest {

    @Test
    public void theFurnitureDocumentsAreDownloadedThroughTheFileApp() throws Exception {
        // The cache database is filled first so there are documents for the loader to find.
        CatalogLoadersTest.fillCatalogue(new CatalogCacheFixture().open());
        final File base = RuntimeEnvironment.getApplication().getFilesDir();
        final List<String> downloads = new ArrayList<>();
        // The anonymous app records each download URL and stores the URL itself as the file
        // content.
        AppFixtures.init(new PlainModelApp(), new BaseFileApp(base) {
            @Override
            public void clearFileCache() {
                FileCache.clearCache();
            }

            @Override
            public String externalDirectoryFor(final ExternalDirectoryType directory) {
                return new File(base, directory.name().toLowerCase()).getAbsolutePath();
            }

            @Override
            public void download(final String urlString, final String newPath) throws IOException {
                downloads.add(urlString);
                Files.write(new File(newPath).toPath(), urlString.getBytes(StandardCharsets.UTF_8));
            }
        });
        final List<Long> progress = new ArrayList<>();

        // first is available at once; second is the download job, which reports progress through
        // progress::add.
        final Pair<Long, Single<Boolean>> load =
                PartLoader.loadFurniture(PhotoRequirement.REQUIRED_WITH_PHOTOS, progress::add);

        // 1200 is the pending size from the fixture catalogue, and the same value is the only
        // progress report.
        assertEquals(Long.valueOf(1200L), load.first);
        assertTrue(load.second.blockingGet());
        assertEquals(1, downloads.size());
        assertEquals("http://files.example/oslo.jpg", downloads.get(0));
        assertEquals(1, progress.size());
        assertEquals(Long.valueOf(1200L), progress.get(0));
        // After the download, the documents layer caches that document 70 exists.
        assertEquals(Boolean.TRUE, DataLayerFactory.documents().existsCache.getIfPresent(70L));
        // Once marked downloaded, the document is no longer pending.
        assertEquals(Long.valueOf(0L), PartLoader.loadFurniture(PhotoRequirement.REQUIRED_WITH_PHOTOS, progress::add).first);
    }
}
