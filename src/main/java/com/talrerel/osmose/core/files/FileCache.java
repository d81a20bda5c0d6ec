/*
 * Computes where server documents live in the on-disk cache, downloads them on demand and deletes
 * cache files. Cache directories come from the application file handler through a per-type cache
 * and are recreated when missing. A cacheable document goes either into a named subfolder under
 * the URL's lowercased last segment, or directly into the cache directory as an MD5 of the URL
 * plus its extension. Other documents use the last segment directly. resolveFile only computes
 * paths, and resolveAndDownload adds the download.
 */
package com.talrerel.osmose.core.files;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.core.util.FileUtils;
import com.talrerel.osmose.core.util.UrlUtils;
import com.talrerel.osmose.core.util.functions.Function2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public final class FileCache {

    /**
     * Also the default filter of loadCachedFiles when no types are requested, so changing this
     * public set changes that default.
     */
    public static final Set<FileType> cacheableTypes = Sets.newHashSet(
            FileType.ANCHOR, FileType.MODEL, FileType.PARAM, FileType.TEXTURE
    );

    /**
     * Bounded by the number of DirectoryType constants so every type fits at once.
     */
    private static final Cache<DirectoryType, File> directoryCache = CacheBuilder.newBuilder().maximumSize(DirectoryType.values().length).build();

    /**
     * Computes the cached file name for a given {@link Document}.
     *
     * @param fileType File Typology.
     * @param fileableType Owner's object.
     * @param fileableId Owner's Id.
     * @return If the file is cacheable :
     *              > hash of fileableType + fileableId;
     *         If not :
     *              > Optional.absent();
     */
    public static Optional<String> cachedFileName(final FileType fileType, final FileableType fileableType, final long fileableId) {
        if (cacheableTypes.contains(fileType)) {
            // Example: serverValue "s" and id 42 hash the string "s42"; loadCachedFiles uses the
            // result as a subfolder name.
            return Optional.of(hashName(fileableType.serverValue() + Long.toString(fileableId)));
        }
        return Optional.absent();
    }

    public static Map<FileType, List<CachedFile>> loadCachedFiles(final Function2<Document, Boolean> isExistingCacheable, final Collection<TypedData> typedData, FileType... wantedFileTypes) {
        final Map<FileType, List<CachedFile>> files = Maps.newHashMapWithExpectedSize(wantedFileTypes.length);
        // With no wanted types every cacheable type is enabled; each enabled type gets an empty
        // list first, so the get below never returns null.
        final Set<FileType> enabledFileTypes = wantedFileTypes.length > 0 ? Sets.newHashSet(wantedFileTypes) : cacheableTypes;
        for (final FileType fileType : enabledFileTypes) {
            files.put(fileType, Lists.newArrayList());
        }
        for (final TypedData component : typedData) {
            final Document document = component.document();
            final Optional<String> cacheName = cachedFileName(document.fileType(), document.fileableType(), document.fileableId());
            if (enabledFileTypes.contains(document.fileType())) {
                // The hashed name serves as the folder, giving <cache>/<hash>/<lowercased last
                // segment>. For an enabled type outside cacheableTypes the name is absent and the
                // URL hash names the file instead. Entries are listed whether or not the file
                // exists yet.
                final Optional<File> fileOptional = resolveFile(cacheName, document.url(), true);
                if (fileOptional.isPresent()) {
                    files.get(document.fileType()).add(new CachedFile(isExistingCacheable, fileOptional.get(), document));
                }
            }
        }
        return files;
    }

    public static Optional<File> existingFile(final Optional<String> filePath) {
        if (filePath.isPresent()) {
            final File file = new File(filePath.get());
            if (file.exists()) {
                return Optional.of(file);
            }
        }
        return Optional.absent();
    }

    public static void deleteFile(final Optional<String> filePath) {
        if (filePath.isPresent()) {
            // The delete result is ignored, so a missing file passes silently.
            new File(filePath.get()).delete();
        }
    }

    public static void deleteCachedFile(final Optional<File> file) {
        if (file.isPresent()) {
            file.get().delete();
        }
    }

    public static void clearCache() {
        // The cache directory is resolved, and created if missing, before the file handler deletes
        // it.
        Model.files().delete(cacheDirectory(DirectoryType.CACHE).getAbsolutePath());
    }

    public static void deleteRecursively(final File file) {
        if (file != null) {
            // Children go first because File.delete fails on a non-empty directory; listFiles
            // gives null when the directory cannot be listed, and then only the directory itself
            // is tried.
            if (file.isDirectory()) {
                final File[] files = file.listFiles();
                if (files != null) {
                    for (final File child : files) {
                        deleteRecursively(child);
                    }
                }
                file.delete();
            } else {
                file.delete();
            }
        }
    }

    private static String hashName(final String value) {
        // MD5 over the bytes in the platform default charset, returned as 32 lowercase hex
        // characters.
        final Hasher hasher = Hashing.md5().newHasher();
        hasher.putString(value, Charset.defaultCharset());
        return hasher.hash().toString();
    }

    public static File cacheDirectory(final DirectoryType directoryType) {
        try {
            // On a miss, DirectoryCallable asks the file handler for the path.
            final File directory = directoryCache.get(directoryType, DirectoryCallable.of(directoryType));
            // A cached File can outlive its folder, for instance after clearCache, so existence is
            // checked on every call.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            return directory;
        } catch (ExecutionException e) {
            throw new IllegalArgumentException("Error during directory retrieving", e);
        }
    }


    // ---------------------------------------------------
    //
    // Cache
    //
    // ---------------------------------------------------


    private static boolean isCacheable(final Document document) {
        // marker set files are not cacheable
        final FileType fileType = document == null ? null : document.fileType();
        // A null document or a missing file type counts as not cacheable.
        return fileType != null && fileType != FileType.MARKERSET_DAT && fileType != FileType.MARKSET_XML;
    }

    public static FileInfo toFileInfo(final Document document) {
        return new FileInfo(document.id(), document.url(), document.size(), isCacheable(document), document.directory());
    }

    public static Optional<File> documentCacheFile(final Document document) {
        // The document's directory acts as the subfolder; without one, a cacheable document is
        // named by the URL hash.
        return resolveFile(document.directory(), document.url(), isCacheable(document));
    }

    /**
     * Returns the path of the cached file for a given remote {@code filePathOrUrl}.
     * If the {@code filePathOrUrl} passed in parameter is local or/and the distant file is not yet cached (not
     * downloaded), the method returns the {@code filePathOrUrl} instead.
     * @param filePathOrUrl a file path or url.
     * @return Returns the path of the cached file for a given remote {@code filePathOrUrl}.
     */
    public static String resolvePath(final String filePathOrUrl) {
        // Optional.of throws NullPointerException for a null input.
        final Optional<String> opPath = Optional.of(filePathOrUrl);
        final Optional<File> file = resolveFile(Optional.absent(), opPath, true);
        if (file.isPresent() && file.get().exists()) {
            // Example: for ".../Tex.PNG" the lookup is <cache>/<md5 of the whole string>.png; its
            // file URI is returned if that file exists, and the input otherwise.
            return FileUtils.toFileUri(file.get().getAbsolutePath());
        }
        return opPath.orNull();
    }

    /**
     * Resolves the file of the given url or path within the <strong>cache</strong> directory, and downloads it
     * if it does not exist yet.
     *
     * @param filePath url or path to resolve the file from.
     * @param isCacheable whether the file name is derived from a hash of {@code filePath}.
     * @return the resolved file, or {@link Optional#absent()} if {@code filePath} is absent.
     * @throws IOException If a file IO exception occurs.
     */
    public static Optional<File> cacheFile(final Optional<String> filePath, final boolean isCacheable) throws IOException {
        return resolveAndDownload(Optional.absent(), filePath, isCacheable, false);
    }


    // ---------------------------------------------------
    //
    // Helpers
    //
    // ---------------------------------------------------

    private static Optional<File> resolveFile(final Optional<String> folderName, final Optional<String> urlOrPath, final boolean isCacheable) {
        final File targetFile;
        if (isCacheable) {
            if (urlOrPath.isPresent()) {
                final String targetFilePath;
                if (folderName.isPresent()) {
                    // With a folder, the name is only the lowercased last segment, not a hash.
                    targetFilePath = UrlUtils.lastPathSegment(urlOrPath.get()).toLowerCase();
                } else {
                    final String url = urlOrPath.get();
                    final String md5 = hashName(url);
                    final String fileName = UrlUtils.lastPathSegment(url);
                    final int extensionIndex = fileName.lastIndexOf(".");
                    // Example: the segment "scene.Model.OBJ" gives ".obj"; a segment without a dot
                    // adds no extension.
                    targetFilePath = md5 + (extensionIndex >= 0 ? fileName.substring(extensionIndex).toLowerCase() : "");
                }
                File cacheDirectory = cacheDirectory(DirectoryType.CACHE);
                if (folderName.isPresent()) {
                    // then it's a subfolder of the cache directory
                    cacheDirectory = new File(cacheDirectory(DirectoryType.CACHE), folderName.get());
                }
                if (!cacheDirectory.exists()) {
                    cacheDirectory.mkdirs();
                }
                targetFile = new File(cacheDirectory, targetFilePath);
            } else {
                return Optional.absent();
            }
        } else if (urlOrPath.isPresent()) {
            // Here only the last segment names the file, so two URLs with the same last segment
            // resolve to one path.
            final String targetFilePath = UrlUtils.lastPathSegment(urlOrPath.get()).toLowerCase();
            targetFile = new File(cacheDirectory(DirectoryType.CACHE), targetFilePath);
        } else {
            return Optional.absent();
        }
        return Optional.of(targetFile);
    }

    public static Optional<File> resolveAndDownload(final Optional<String> folderName, final Optional<String> urlOrPath,
                                                    final boolean isCacheable, final boolean forceDownload)
            throws IOException {
        Optional<File> file = resolveFile(folderName, urlOrPath, isCacheable);
        if (file.isPresent()) {
            if (forceDownload || !file.get().exists()) {
                // get() is safe because resolveFile only returns a file when urlOrPath is present;
                // forceDownload downloads even when the file already exists.
                Model.files().download(urlOrPath.get(), file.get().getAbsolutePath());
            }
        }
        return file;
    }

    public static String copyFileTo(final String src, final String dst) {
        try {
            // An IOException makes the result null instead of propagating; on success dst is
            // returned.
            org.apache.commons.io.FileUtils.copyFile(new File(src), new File(dst));
        } catch (final IOException e) {
            return null;
        }
        return dst;
    }
}
