package com.talrerel.osmose.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.core.project.quote.QuoteGenerator;
import com.talrerel.osmose.core.storage.Repositories;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class LinkActivityTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards; downloadTheCatalogue keeps the
     * fixture's data in its "server" subfolder.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by downloadTheCatalogue, so it stays null in the tests that never download.
     */
    private CatalogueFixture catalogue;

    @After
    public void stopServer() {
        // Guards the video, chat, web form and no-catalogue tests, which never create a fixture.
        if (catalogue != null) {
            catalogue.stop();
        }
    }

    @Test
    public void aFurnitureLinkOpensItsDatasheet() throws Exception {
        downloadTheCatalogue();

        final LinkActivity link = openLink("acovapro://furniture/100");

        // getNextStartedActivity takes the intent off the shadow's queue, so each started intent
        // can be read only once.
        final Intent started = shadowOf(link).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), started.getComponent().getClassName());
        final CatalogDisplayState state = (CatalogDisplayState) started.getSerializableExtra("CATALOG_ITEM_KEY");
        assertEquals(Long.valueOf(100), state.selectedConfiguration.get().first);
        // A link from outside the app starts its screen in a task of its own
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aCategoryLinkOpensTheCatalogueOnIt() throws Exception {
        downloadTheCatalogue();

        final LinkActivity link = openLink("acovapro://category/11");
        // Unlike the furniture link, this hand-over is polled for with runUntil; peek leaves the
        // intent queued so the next line can still take it.
        CatalogueFixture.runUntil(() -> shadowOf(link).peekNextStartedActivity() != null);

        final Intent started = shadowOf(link).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), started.getComponent().getClassName());
        final CatalogDisplayState state = (CatalogDisplayState) started.getSerializableExtra("CATALOG_ITEM_KEY");
        assertEquals(11L, state.category.get().id());
    }

    @Test
    public void aNewLinkToTheOpenActivityIsFollowedOnce() throws Exception {
        downloadTheCatalogue();
        // This first intent points at an unknown link, which starts HomeActivity; that start is
        // cleared at setup so only what the second link starts is counted.
        final Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse("acovapro://nothing"));
        first.setClass(RuntimeEnvironment.getApplication(), LinkActivity.class);
        final ActivityController<LinkActivity> controller = Robolectric.buildActivity(LinkActivity.class, first).setup();
        idle();
        shadowOf(controller.get()).clearNextStartedActivities();

        // As on a device: paused, given the new intent, then resumed
        controller.pause().newIntent(new Intent(first).setData(Uri.parse("acovapro://furniture/100"))).resume();
        // Runs the work posted by the new intent and by resume before the started activities are
        // read.
        idle();

        assertEquals(CatalogActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // The second read is null: the new link started CatalogActivity exactly once, not again on
        // resume.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void anUnknownLinkOpensHome() throws Exception {
        downloadTheCatalogue();

        final LinkActivity link = openLink("acovapro://nothing");

        assertEquals(HomeActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutACatalogueTheLinkGoesToTheLauncher() {
        // Nothing stored: no session to open the link in
        Repositories.instance.cache.refreshAsync(Optional.absent(), error -> { throw new AssertionError(error); });

        // Same URI as the furniture test; only the empty store changes where it leads.
        final LinkActivity link = openLink("acovapro://furniture/100");

        assertEquals(SplashScreenActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theHelpVideoClosesAndIsNotOfferedAgain() {
        AppPreferences.enableAllHelp();
        final VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        idle();
        assertTrue(video.findViewById(R.id.video_background) != null);

        video.dismiss();

        assertTrue(video.isFinishing());
        assertFalse(AppPreferences.shouldShowHelp("AR_SCREEN_VIDEO_ID"));
    }

    @Test
    public void theChatPageLoadsAndTheBackgroundClosesIt() {
        final WebViewActivity chat = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        idle();
        final WebView page = chat.findViewById(R.id.webview);
        // The WebView shadow records the URL last passed to loadUrl, which here must be the
        // chat_url resource.
        assertEquals(chat.getString(R.string.chat_url), shadowOf(page).getLastLoadedUrl());

        chat.findViewById(R.id.webview_background).performClick();

        assertTrue(chat.isFinishing());
    }

    @Test
    public void theWebFormShowsWhatIsSentAndItsButtonCloses() {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewFormActivity.class);
        // The first argument is appended to the sender_webview_main_url resource to form the
        // loaded URL, and the two texts are joined with " - " into the title, as the asserts below
        // trace.
        intent.putExtra("WebFormParametersKey", new QuoteGenerator.WebFormParameters("?ref=SOF-01", "Canapé Lina", "Bleu"));
        final WebViewFormActivity form = Robolectric.buildActivity(WebViewFormActivity.class, intent).setup().get();
        idle();

        assertEquals("Canapé Lina - Bleu", ((TextView) form.findViewById(R.id.webviewform_title)).getText().toString());
        final WebView page = form.findViewById(R.id.webview);
        assertEquals(form.getString(R.string.sender_webview_main_url) + "?ref=SOF-01", shadowOf(page).getLastLoadedUrl());

        form.findViewById(R.id.webviewform_button_main_button).performClick();
        assertTrue(form.isFinishing());
    }

    private void downloadTheCatalogue() throws Exception {
        // newFolder throws if "server" already exists, so this can run only once per test.
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        catalogue.download();
    }

    private static LinkActivity openLink(final String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClass(RuntimeEnvironment.getApplication(), LinkActivity.class);
        // setup creates, starts and resumes the activity; idle then runs the main looper's queued
        // work so the start of the next screen is recorded.
        final LinkActivity link = Robolectric.buildActivity(LinkActivity.class, intent).setup().get();
        idle();
        return link;
    }
}
