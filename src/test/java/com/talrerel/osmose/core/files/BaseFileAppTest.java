/*
 * Tests BaseFileApp's folder layout, download cache, cached-file naming and file replacement
 * inside a TemporaryFolder. LocalFileApp supplies the platform hooks: it writes text derived from
 * each downloaded URL into the target file and records the URL. A test can then check both the
 * cached content and how many downloads really happened. Each test gets a new LocalFileApp over a
 * fresh folder, installed through Model.initialize.
 */
package com.talrerel.osmose.core.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class BaseFileAppTest {

    /** The app's file layer as the Android provider has it, with downloads served locally. */
    static final class LocalFileApp extends BaseFileApp {
        final File base;
        /**
         * URLs in call order; its size counts real downloads, since cache hits do not reach
         * download().
         */
        final List<String> downloads = new ArrayList<>();

        LocalFileApp(final File base) {
            super(base);
            this.base = base;
        }

        @Override
        public void clearFileCache() {
            FileCache.clearCache();
        }

        @Override
        public String externalDirectoryFor(final ExternalDirectoryType directory) {
            // External folders are children of the base folder named after the lower-cased enum
            // constant, e.g. DOWNLOADS becomes downloads.
            return new File(base, directory.name().toLowerCase()).getAbsolutePath();
        }

        @Override
        public void download(final String urlString, final String newPath) throws IOException {
            downloads.add(urlString);
            // The content is derived from the URL so a test can tell which download produced a
            // file.
            Files.write(new File(newPath).toPath(), ("content of " + urlString).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalFileApp app;

    @Before
    public void setUp() {
        app = new LocalFileApp(folder.getRoot());
        Model.initialize(null, app, null);
    }

    private static String md5(final String value) throws Exception {
        final byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(Charset.defaultCharset()));
        // Signum 1 makes the digest a positive number, and %032x pads with leading zeros, so a
        // digest starting with a zero byte still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void downloadsAnUrlOnceIntoTheCacheFolderUnderItsHashedName() throws Exception {
        final String url = "http://cdn.example/models/Chair.OBJ";

        final Optional<String> path = app.file(url);

        // The cached name is the MD5 of the whole URL plus its extension in lower case: Chair.OBJ
        // is stored as the hash followed by .obj in the CACHE folder.
        final File expected = new File(FileCache.cacheDirectory(DirectoryType.CACHE), md5(url) + ".obj");
        assertEquals(expected.getAbsolutePath(), path.get());
        assertEquals("content of " + url, new String(Files.readAllBytes(expected.toPath()), StandardCharsets.UTF_8));
        // Already cached: no second download, and the cached path is what filePathOrUrl gives.
        assertEquals(path, app.file(url));
        assertEquals(1, app.downloads.size());
        // For a cached file, filePathOrUrl returns the local path with a file: prefix instead of
        // the URL.
        assertEquals("file:" + expected.getAbsolutePath(), app.filePathOrUrl(url));
    }

    @Test
    public void laysOutTheAppFolders() {
        // DirectoryType names differ from folder names: CACHE maps to serverdata and
        // USER_CAPTURE_MASK to roomMasks.
        assertEquals(new File(folder.getRoot(), "serverdata").getAbsolutePath(), app.directoryFor(DirectoryType.CACHE));
        assertEquals(new File(folder.getRoot(), "roomMasks").getAbsolutePath(), app.directoryFor(DirectoryType.USER_CAPTURE_MASK));
        assertEquals(new File(new File(folder.getRoot(), "roomCaptures"), "a.jpg").getAbsolutePath(),
                app.fileFor(DirectoryType.USER_CAPTURE, "a.jpg"));
        assertTrue(new File(folder.getRoot(), "project_screenshots").getAbsolutePath()
                .equals(app.directoryFor(DirectoryType.PROJECT_SCREENSHOT)));
        // roomCaptures exists on disk here although nothing was written to it, so the layer
        // creates its folders itself.
        assertTrue(new File(folder.getRoot(), "roomCaptures").isDirectory());
    }

    @Test
    public void namesCachedFilesByOwnerOnlyForCacheableTypes() throws Exception {
        // For a cacheable type the name is the MD5 of the owner type text followed by its id, here
        // accessory and 42.
        assertEquals(Optional.of(md5("accessory42")),
                FileCache.cachedFileName(FileType.MODEL, FileableType.FILEABLE_TYPE_ACCESSORY, 42L));
        // PHOTO is not cached under an owner name, so no name is produced.
        assertFalse(FileCache.cachedFileName(FileType.PHOTO, FileableType.FILEABLE_TYPE_ACCESSORY, 42L).isPresent());
    }

    @Test
    public void externalFileNamesAreSanitized() {
        // The slash and the question mark are each replaced by an underscore, while the space and
        // the dot are kept.
        assertEquals(new File(new File(folder.getRoot(), "downloads"), "Salon _1_.proj").getAbsolutePath(),
                app.externalFileFor(ExternalDirectoryType.DOWNLOADS, "Salon /1?.proj"));
    }

    @Test
    public void updateUniqueFileReplacesTheOldFileWithTheTemporaryOne() throws Exception {
        final File old = folder.newFile("old.jpg");
        final File temporary = folder.newFile("temp.jpg");
        final File target = new File(folder.getRoot(), "final.jpg");

        // Both an old and a temporary path are given, so the temporary file becomes the target and
        // the old one is removed.
        final Optional<String> result = app.updateUniqueFile(
                Optional.of(old.getAbsolutePath()), Optional.of(temporary.getAbsolutePath()), target.getAbsolutePath());

        assertEquals(Optional.of(target.getAbsolutePath()), result);
        assertFalse(old.exists());
        assertFalse(temporary.exists());
        assertTrue(target.exists());
    }
}
