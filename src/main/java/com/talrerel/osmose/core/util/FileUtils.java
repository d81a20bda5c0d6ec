/*
 * Static helpers for file paths: one prefixes a path with the file scheme, one replaces every
 * character outside letters, digits, space, underscore, hyphen and dot with an underscore, and one
 * finds where the extension dot sits.
 */
package com.talrerel.osmose.core.util;

public final class FileUtils {

    public static String toFileUri(final String path) {
        return "file:" + path;
    }

    public static String sanitizeFileName(final String fileName) {
        final String result;
        if (fileName == null) {
            result = fileName;
        } else {
            result = fileName.replaceAll("[^a-zA-Z0-9 _\\-\\.]", "_");
        }
        return result;
    }

    public static int extensionIndex(final String path) {
        final int dot;
        if (path != null) {
            final int lastPointIndex = path.lastIndexOf('.');
            final int lastPathSlashIndex = path == null ? -1 : Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            // A dot counts only if it comes after the last forward or back slash, so "a/b.txt"
            // gives 3 while "dir.v2/readme" gives -1.
            dot = lastPathSlashIndex < lastPointIndex ? lastPointIndex : -1;
        } else {
            dot = -1;
        }
        return dot;
    }

}
