/*
 * Checks how OAuthException's static predicates classify errors. A wrong password wrapped in a
 * RuntimeException still counts as a bad login and an OAuth error. An expired token with code 401
 * is an OAuth error but not a bad login. Missing credentials with code 0 count as an OAuth failure
 * but not an OAuth error, and a plain IOException is not an OAuth failure.
 */
package com.talrerel.osmose.android.api.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OAuthExceptionTest {

    @Test
    public void wrongPasswordIsABadLoginEvenWrapped() {
        final Throwable wrapped = new RuntimeException(new OAuthException(401, "invalid_grant", "Bad credentials"));
        assertTrue(OAuthException.isBadLogin(wrapped));
        assertTrue(OAuthException.isOAuthError(wrapped));
    }

    @Test
    public void expiredSessionLogsOutButIsNoBadLogin() {
        final OAuthException expired = new OAuthException(401, "invalid_token", null);
        assertTrue(OAuthException.isOAuthError(expired));
        assertFalse(OAuthException.isBadLogin(expired));
    }

    @Test
    public void missingCredentialsFailWithoutServerRefusal() {
        final OAuthException missing = new OAuthException(0, "invalid_request", "No credentials");
        assertTrue(OAuthException.isOAuthFailure(missing));
        assertFalse(OAuthException.isOAuthError(missing));
        assertFalse(OAuthException.isOAuthFailure(new java.io.IOException("offline")));
    }
}
