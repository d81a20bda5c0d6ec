/*
 * Runs the quote-sending chain against a local catalogue server serving the stubs/server files.
 * Before each test the API URL property points at that server and ApiManager's entries are loaded;
 * after each test both are undone. One test checks that a quote sent with good credentials is
 * stored and its id answered. The other checks that a wrong password fails as a bad login before
 * any cart request is made.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.api.auth.OAuthException;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.stubs.server.CatalogueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.Single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class QuoteSendingTest {

    private CatalogueServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; baseUrl reports the one it got.
        server = new CatalogueServer(0, new File("stubs/server")).start();
        System.setProperty("talrerel.api.url", server.baseUrl());
        // The entries are loaded only after the URL property is set.
        ApiManager.loadEntries(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps this server's address from reaching later tests.
        System.clearProperty("talrerel.api.url");
    }

    /** As SenderController sends it: the signed-in service, the cart connector, the id of the answer. */
    private static Single<String> send(final Map<String, Object> quote) {
        return ApiManager.getService(ApiManager.ApiMode.DIRECT)
            .flatMap(service -> ApiObjectLoader.sendQuote(quote, service))
            .map(ResponseResultFunction.getInstance());
    }

    @Test
    public void aQuoteIsStoredByTheServerWhichAnswersItsId() throws Exception {
        AppPreferences.saveCredentials(CatalogueServer.LOGIN, CatalogueServer.PASSWORD);
        // With no signed-in user, getting the service has to sign in with the credentials just
        // saved.
        ApiManager.getSession().user = null;
        final Map<String, Object> quote = new LinkedHashMap<>();
        quote.put("store_code", "S42");
        quote.put("configuration_reference", "SOF-01 / cushion");
        // blockingGet waits for the sign-in, send and id mapping to finish.
        final String id = send(quote).blockingGet();

        // The server looks up the stored quote by the answered id and keeps the fields as sent.
        assertEquals("S42", server.quote(id).get("store_code").getAsString());
        assertEquals("SOF-01 / cushion", server.quote(id).get("configuration_reference").getAsString());
    }

    @Test
    public void aQuoteIsNotSentWithAWrongLogin() throws Exception {
        AppPreferences.saveCredentials(CatalogueServer.LOGIN, "wrong");
        ApiManager.getSession().user = null;
        try {
            send(new LinkedHashMap<>()).blockingGet();
            fail();
        } catch (final RuntimeException e) {
            assertTrue(String.valueOf(e), OAuthException.isBadLogin(e));
        }
        // No request reached the cart connector, so the failed sign-in stopped the chain before
        // the quote was sent.
        assertTrue(server.requests.toString(), server.requests.stream().noneMatch(r -> r.contains("cart_connector")));
    }
}
