/*
 * String checks on URLs: the text after the last slash, and whether a URL starts with one of a few
 * known schemes.
 */
package com.talrerel.osmose.core.util;

public final class UrlUtils {
    public static String lastPathSegment(final String url) {
        final int lastSlash = url.lastIndexOf('/');
        return url.substring(lastSlash + 1);
    }

    public static boolean hasUrlScheme(final String url) {
        return url != null &&
                !url.isEmpty() &&
                (url.startsWith("file://") ||
                        url.startsWith("about:") ||
                        (url.length() > 6 && url.substring(0, 7).equalsIgnoreCase("http://")) ||
                        (url.length() > 7 && url.substring(0, 8).equalsIgnoreCase("https://")) ||
                        url.startsWith("javascript:")
                );
    }
}
