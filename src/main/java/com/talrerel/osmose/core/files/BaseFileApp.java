/*
 * Resolves the application's files as absolute path strings. Each internal directory type maps to
 * a fixed subfolder of one base directory, and that folder is created on each lookup. Cache
 * lookups, downloads, copies and deletes are handed to FileCache. updateUniqueFile swaps a
 * temporary file into a fixed location. file(String) downloads into the cache, while
 * fileNoDownload only computes where the cached copy would be.
 */
package com.talrerel.osmose.core.files;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public abstract class BaseFileApp implements FileApp {

    private final File baseDirectory;

    public BaseFileApp(final File baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    @Override
    public final String fileFor(final DirectoryType directoryType, final String name) {
        // Goes through directoryFor, so the parent folder exists afterwards; for example, CACHE
        // and "a.bin" give <base>/serverdata/a.bin.
        final File directory = new File(directoryFor(directoryType), name);
        return directory.getAbsolutePath();
    }

    @Override
    public final String directoryFor(final DirectoryType directoryType) {
        final File directory;
        switch (directoryType) {
            case CACHE:
                directory = new File(baseDirectory, "serverdata");
                break;
            case USER_CAPTURE:
                directory = new File(baseDirectory, "roomCaptures");
                break;
            case USER_CAPTURE_MASK:
                directory = new File(baseDirectory, "roomMasks");
                break;
            case PROJECT_SCREENSHOT:
                directory = new File(baseDirectory, "project_screenshots");
                break;
            default:
                // A null type throws earlier, when the switch reads it.
                throw new IllegalArgumentException("Unkown directory type : " + directoryType);
        }
        // The mkdirs result is ignored, so the path is returned whether the folder already
        // existed, was created or could not be made.
        directory.mkdirs();
        return directory.getAbsolutePath();
    }

    @Override
    public final String externalFileFor(final ExternalDirectoryType externalDirectoryType, final String fileName) {
        // Only the file name is sanitized; the directory path is used as returned.
        return new File(externalDirectoryFor(externalDirectoryType), FileUtils.sanitizeFileName(fileName)).getAbsolutePath();
    }

    @Override
    public String file(final String folder, final String fileName) {
        return new File(folder, fileName).getAbsolutePath();
    }

    @Override
    public final String filePathOrUrl(final String filePathOrUrl) {
        return FileCache.resolvePath(filePathOrUrl);
    }

    @Override
    public String fileNoDownload(final Document document) {
        // Only computes the cache location, without checking that the file exists or downloading
        // it; the result is null when no location can be resolved.
        return (String) FileCache.documentCacheFile(document).transform(AbsolutePathFunction.getInstance()).orNull();
    }

    @Override
    public Optional<String> file(final String filePath) {
        try {
            // Downloads into the cache under a hash of filePath when the file is missing; an
            // IOException gives an absent result.
            return absolutePathOf(FileCache.cacheFile(Optional.of(filePath), true));
        } catch (IOException ignored) {
            return Optional.absent();
        }
    }

    @Override
    public final String copyFile(final String fileName, final String newFileName) {
        return FileCache.copyFileTo(fileName, newFileName);
    }

    @Override
    public final void writeStringToFile(final String path, final String text) throws IOException {
        // FileOutputStream truncates an existing file, and closing in finally releases it even
        // when write throws.
        final OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(path), Charsets.UTF_8
        );
        try {
            writer.write(text);
            writer.flush();
        } finally {
            writer.close();
        }
    }

    @Override
    public final Optional<String> fileIfExist(final Optional<String> projectDetailsPath) {
        return absolutePathOf(FileCache.existingFile(projectDetailsPath));
    }

    @Override
    public final Optional<String> updateUniqueFile(final Optional<String> previousFile,
                                                   final Optional<String> temporaryFile,
                                                   final String localFile) {
        // previousFile is deleted before anything else, even when the rest fails.
        FileCache.deleteFile(previousFile);
        if (temporaryFile.isPresent()) {
            final File target = new File(localFile);
            // The target is removed first because File.renameTo may not replace an existing file
            // on every platform; if that delete or the rename fails, the result is absent and the
            // target may already be gone.
            if (!target.exists() || target.delete()) {
                if (new File(temporaryFile.get()).renameTo(target)) {
                    return Optional.of(target.getAbsolutePath());
                }
            }
        }
        return Optional.absent();
    }

    @Override
    public final void deleteIfExist(final Optional<String> projectDetailsPath) {
        FileCache.deleteFile(projectDetailsPath);
    }

    @Override
    public void delete(final String path) {
        FileCache.deleteRecursively(new File(path));
    }

    private static Optional<String> absolutePathOf(final Optional<File> fileOptional) {
        return fileOptional.isPresent() ?
                Optional.of(fileOptional.get().getAbsolutePath()) : Optional.<String>absent();
    }
}
