package com.talrerel.osmose.android.api.auth;

import java.io.IOException;

/**
 * Refusal of the sign-in service: no credentials, or the server answered with an OAuth error
 * (bad login, expired token).
 */
public final class OAuthException extends IOException {

    /** HTTP code of the refusal, 0 when no request was made. */
    public final int code;
    /** OAuth error code, e.g. invalid_grant. */
    public final String error;

    public OAuthException(final int code, final String error, final String description) {
        super(error + (description != null ? " : " + description : ""));
        this.code = code;
        this.error = error;
    }

    private static OAuthException find(Throwable t) {
        while (t != null && !(t instanceof OAuthException)) t = t.getCause();
        return (OAuthException) t;
    }

    /** Any sign-in refusal: retrying cannot help. */
    public static boolean isOAuthFailure(final Throwable t) {
        return find(t) != null;
    }

    /** A refusal from the server: the session is no longer valid. */
    public static boolean isOAuthError(final Throwable t) {
        final OAuthException e = find(t);
        return e != null && e.code != 0;
    }

    /** A wrong login or password. */
    public static boolean isBadLogin(final Throwable t) {
        final OAuthException e = find(t);
        return e != null && "invalid_grant".equals(e.error);
    }
}
