/*
 * Tests of the cart screen and of each way it sends a cart, against a catalogue served from a
 * temporary folder with price display switched on for the company. Some tests fill the cart
 * through the recap service, build CartActivity with Robolectric and read CartAdapter rows. Others
 * sign a UserRun in, add furniture through the catalogue, then drive the cart, its dialogs, the
 * store form and the web form with taps, typed keys and drags. Which send path runs depends on the
 * style cached in SenderStyles. Tests set that style by reflection, and the @After method clears
 * it so later tests read it afresh. Effects on the server side are checked through the recorded
 * requests, forms and quotes of the CatalogueServer.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CartActivity;
import com.talrerel.osmose.android.activities.WebViewFormActivity;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.activities.partchooser.DiningRoom;
import com.talrerel.osmose.android.adapters.CartAdapter;
import com.talrerel.osmose.android.cart.process.rows.ConfigRow;
import com.talrerel.osmose.android.cart.process.rows.ProjectRow;
import com.talrerel.osmose.android.cart.process.rows.SortableRow;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.SenderStyles;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.stubs.server.CatalogueServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.furniture;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class CartScreenTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueFixture catalogue;

    @Before
    public void serveTheCatalogue() throws Exception {
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        // String.replace inserts "display_price": true right after the company's name entry, and
        // only when that exact text is found.
        catalogue.edit("companies.json", json -> json.replace("\"name\": \"Talrerel demo\",", "\"name\": \"Talrerel demo\", \"display_price\": true,"));
    }

    /** The sofa and the armchair in the "Salon" project, the armchair again in "Bureau". */
    private void fillTheCart() throws Exception {
        catalogue.download();
        // Emptying the cart first means only the two puts below count. Together they make the
        // three configurations that openCart waits for.
        Repositories.cart().deleteAll().blockingAwait();
        // The prices of the catalogue are shown
        AppPreferences.setBooleanPreference(catalogue.app, AppPreferences.getPriceDisplayKey(furniture(100).catalog()), true);
        Model.invalidatePriceDisplay();
        put("Salon", Optional.of(photo("salon.jpg")), furniture(100), furniture(101));
        put("Bureau", Optional.<String>absent(), furniture(101));
    }

    /** A picture in the project pictures' folder, as the recap's screenshot is. */
    private static String photo(final String name) throws Exception {
        // The file goes under the PROJECT_SCREENSHOT directory, and mkdirs creates that directory
        // when missing. The absolute path is what Project.setPhoto receives.
        final File file = new File(Model.files().directoryFor(DirectoryType.PROJECT_SCREENSHOT), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        return file.getAbsolutePath();
    }

    @After
    public void stopServer() throws Exception {
        catalogue.stop();
        // Clearing the cached style makes the next test's app read it from its resources again.
        senderStyle(null);
    }

    /** As the recap adds to the cart: the configurations of one project, with the project. */
    private static void put(final String projectName, final Optional<String> photo, final Furniture... furnitures)
            throws InterruptedException {
        final Configuration[] configurations = new Configuration[furnitures.length];
        // Each furniture is wrapped in its own new configuration, and all of them go to the same
        // project.
        for (int i = 0; i < furnitures.length; i++) {
            configurations[i] = configuration(furnitures[i]);
        }
        put(projectName, photo, configurations);
    }

    private static Configuration configuration(final Furniture furniture) {
        final Configuration configuration = new Configuration(-1L, new Date());
        configuration.setFurniture(furniture);
        return configuration;
    }

    private static void put(final String projectName, final Optional<String> photo, final Configuration... configurations)
            throws InterruptedException {
        final Project project = new Project();
        project.setName(projectName);
        project.setPhoto(photo);
        final List<ProjectRecapView> views = new ArrayList<>();
        for (final Configuration configuration : configurations) {
            // addConfiguration returns the instance id, which is used to read back the project's
            // copy of the configuration for the recap view.
            final long instanceId = project.addConfiguration(configuration);
            views.add(new ProjectRecapView(project.getConfiguration(instanceId, false).get(), project));
        }
        final boolean[] sent = new boolean[1];
        // Completion is asynchronous. Success sets the flag that runUntil polls, and an error
        // fails the test by throwing an AssertionError from the error callback.
        AppController.getRecapService().sendRecapViews(new DisposableMap(), () -> sent[0] = true,
            error -> { throw new AssertionError(error); }, views, Optional.of(project), false);
        runUntil(() -> sent[0]);
    }

    /** The sender style the app reads once from its resources. */
    private static void senderStyle(final SenderStyles.SenderStyle style) throws Exception {
        // The private static field is read by reflection. The null target is used because it is
        // static, and a null style empties the cache.
        final Field cached = SenderStyles.class.getDeclaredField("cachedStyle");
        cached.setAccessible(true);
        cached.set(null, style);
    }

    private CartActivity openCart() throws Exception {
        fillTheCart();
        final CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        // Three configuration rows mean both puts have been listed.
        runUntil(() -> configNames(activity).size() == 3);
        return activity;
    }

    @Test
    public void theCartListsTheConfigurationsByProjectWithTheirTotals() throws Exception {
        final CartActivity activity = openCart();
        // Sorting checks the contents without depending on the order the cart lists them in.
        assertEquals(Arrays.asList("Canapé Lina", "Fauteuil Mia", "Fauteuil Mia"), sorted(configNames(activity)));

        // Only "Salon" has several items, so only it has a project row, with its count
        final List<ProjectRow> projects = rows(activity, ProjectRow.class);
        assertEquals(1, projects.size());
        assertEquals("Salon", projects.get(0).project.name());
        assertEquals(2, projects.get(0).position);

        final TextView total = activity.findViewById(R.id.fragment_cart_total);
        assertEquals(View.VISIBLE, total.getVisibility());
        assertTrue(total.getText().toString(), total.getText().toString().contains("1"));
    }

    @Test
    public void aLineShowsItsReferenceAndMeasuresInBoldWithTheirLineBreaks() throws Exception {
        catalogue.download();
        Repositories.cart().deleteAll().blockingAwait();
        // The sofa made to measure: 150 wide, 90 high, three doors
        final Configuration sofa = configuration(furniture(100));
        sofa.setParametricInformation(Optional.of(new ParametricInformation(0f, 90f, 150f, 3)));
        put("Salon", Optional.<String>absent(), sofa);
        final CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        runUntil(() -> configNames(activity).size() == 1);

        final View row = configRow(activity, "Canapé Lina");
        for (final int id : new int[] {R.id.item_cart_details_main_reference, R.id.item_cart_description}) {
            final CharSequence shown = ((TextView) row.findViewById(id)).getText();
            // The raw "<b>" and "<br" markup must not show as text. At least one StyleSpan must
            // exist, which proves the markup was turned into styled text. The cast to Spanned
            // fails if plain text was set.
            assertFalse(shown.toString(), shown.toString().contains("<b>") || shown.toString().contains("<br"));
            assertTrue(shown.toString(), ((Spanned) shown).getSpans(0, shown.length(), StyleSpan.class).length > 0);
        }
        // The door count on its own line
        assertTrue(((TextView) row.findViewById(R.id.item_cart_description)).getText().toString().contains("\n"));
    }

    @Test
    public void theQuantityOfAnItemIsChanged() throws Exception {
        final CartActivity activity = openCart();
        final View row = configRow(activity, "Canapé Lina");
        final EditText quantity = row.findViewById(R.id.item_cart_quantity);
        // The field gets focus before the text changes. The validator button then commits the
        // value, and the test polls the stored quantity rather than the field.
        quantity.requestFocus();
        quantity.setText("3");
        row.findViewById(R.id.item_cart_quantity_validator).performClick();
        runUntil(() -> storedQuantity("Canapé Lina") == 3);
    }

    @Test
    public void anItemIsDeletedOnceConfirmed() throws Exception {
        final CartActivity activity = openCart();
        configRow(activity, "Canapé Lina").findViewById(R.id.item_cart_button_remove).performClick();
        idle();
        // Deleting asks for confirmation first. positive() clicks the latest dialog's positive
        // button, and only then is the line removed.
        positive();
        runUntil(() -> configNames(activity).size() == 2);
        // Removing the sofa leaves the two armchair lines, one from each project.
        assertEquals(Arrays.asList("Fauteuil Mia", "Fauteuil Mia"), configNames(activity));
    }

    @Test
    public void theMenuEmptiesTheCart() throws Exception {
        final CartActivity activity = openCart();
        // The menu item is passed directly to the activity with the empty-cart id, so no menu has
        // to be inflated.
        activity.onMenuItemClicked(new org.robolectric.fakes.RoboMenuItem(R.id.menu_empty_cart));
        idle();
        // the confirmation asks whether to empty the cart, which holds lines
        assertTrue(dialogTexts().toString(), dialogTexts().stream().anyMatch(text -> text.endsWith("?") && text.contains("panier")));
        positive();
        runUntil(() -> configNames(activity).isEmpty());
        // The repository is checked as well as the screen, so the lines are really gone from
        // storage.
        assertTrue(Repositories.cart().contentAsObservable().toList().blockingGet().isEmpty());
    }

    @Test
    public void sendingByMailOpensTheMailAppWithTheCartAttached() throws Exception {
        senderStyle(SenderStyles.SenderStyle.MAIL);
        final CartActivity activity = openCart();
        activity.findViewById(R.id.fragment_cart_button_send).performClick();
        idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragment_email_dialog_input)).setText("client@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        final Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The typed address is the only recipient. There is one attachment because only the Salon
        // project has a photo.
        assertEquals(Collections.singletonList("client@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        final ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attachments.size());
        assertTrue(attachments.get(0).toString(), attachments.get(0).toString().endsWith("salon.jpg"));
    }

    @Test
    public void aWrongMailAddressIsRefused() throws Exception {
        senderStyle(SenderStyles.SenderStyle.MAIL);
        final CartActivity activity = openCart();
        activity.findViewById(R.id.fragment_cart_button_send).performClick();
        idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragment_email_dialog_input)).setText("client");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Text without an address shape keeps the dialog open, and no intent to another app is
        // started.
        assertTrue(dialog.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theConnectorSendsTheQuoteToTheServerAndEmptiesTheCart() throws Exception {
        senderStyle(SenderStyles.SenderStyle.CONNECTOR);
        // The connector account (login, password and store code) is stored before the cart opens,
        // so the send can read it.
        AppPreferences.setStringPreference(catalogue.app, "ECOLIX_LOGIN", "ecolix");
        AppPreferences.setStringPreference(catalogue.app, "ECOLIX_PASSWORD", "secret");
        AppPreferences.setStringPreference(catalogue.app, "ECOLIX_STORE_CODE", "S42");
        final CartActivity activity = openCart();
        activity.findViewById(R.id.fragment_cart_button_send).performClick();
        idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The positive button of the confirmation panel starts sending to the server.
        dialog.findViewById(R.id.dialog_processing_confirm_positive).performClick();
        final CatalogueServer server = catalogue.server();
        runUntil(() -> {
            // the stand-in adds to its list on its own thread
            synchronized (server.requests) {
                return server.requests.stream().anyMatch(r -> r.contains("cart_connector"));
            }
        });
        // Once the send succeeds, the cart is emptied, so the screen lists no rows.
        runUntil(() -> configNames(activity).isEmpty());
        // The first quote the stand-in stores, with the store's account
        assertEquals("S42", server.quote("1001").get("ecolix_storecode").getAsString());
        assertEquals("ecolix", server.quote("1001").get("ecolix_login").getAsString());
    }

    @Test
    public void theAddedMessageShowsItsButtonWhichOpensTheCart() throws Exception {
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            putInTheCart(run, "Salon", "Canapés", "Canapés");
            // The test waits for the added message, taps its go-to-cart button label, then waits
            // for the cart to be on top and listing the sofa.
            run.waitFor(() -> UserRun.texts().contains(CartResources.getCartString(run.app, CartResources.CartMessage.recapAddedMessage)));
            run.tap(CartResources.getCartString(run.app, CartResources.CartMessage.recapGoToCartButton));
            run.waitFor(() -> run.top() instanceof CartActivity && UserRun.texts().contains("Canapé Lina"));
        } finally {
            run.stop();
        }
    }

    /**
     * From the launcher: the chair, which has two variants, then the table put in the cart. The cart starts right
     * below the toolbar with the table's line, which has no drop-down; the chair's line offers its variants.
     */
    @Test
    public void theCartStartsBelowTheToolbarAndOnlyALineWithVariantsOffersThem() throws Exception {
        final File data = DiningRoom.serverData(folder.newFolder("run"));
        // Two variants are linked to furniture 111, and the first is its default. The chair's line
        // therefore reads with the default variant's name in parentheses.
        DiningRoom.add(data, "furniture_variants.json", "{\"id\": 1, \"name\": \"Chêne\", \"reference\": \"CHA-01-C\", \"position\": 1}",
            "{\"id\": 2, \"name\": \"Noyer\", \"reference\": \"CHA-01-N\", \"position\": 2}");
        DiningRoom.add(data, "furniture_variant_links.json", "{\"id\": 1, \"furniture_id\": 111, \"furniture_variant_id\": 1, \"is_default\": true}",
            "{\"id\": 2, \"furniture_id\": 111, \"furniture_variant_id\": 2}");
        final UserRun run = CatalogueFixture.signIn(data);
        try {
            putInTheCart(run, "Salle à manger", "Repas", "Chaises");
            // Waiting for the first added message to disappear makes the next tap on that message
            // hit the table's message.
            run.waitFor(() -> !UserRun.texts().contains(CartResources.getCartString(run.app, CartResources.CartMessage.recapAddedMessage)));
            putInTheCartAndOpenIt(run, "Salle à manger", "Repas", "Tables");
            final View table = line(run, "Table Oslo");
            CatalogueFixture.assertRightBelowTheToolbar(run, table);
            assertFalse(table.findViewById(R.id.item_cart_furniture_variant_spinner).isShown());
            while (!UserRun.texts().contains("Chaise Nora (Chêne)")) {
                // Each drag scrolls up by half a line until the chair's line comes into view.
                run.drag((View) table.getParent(), 0, -table.getHeight() / 2f);
            }
            final Spinner variants = line(run, "Chaise Nora (Chêne)").findViewById(R.id.item_cart_furniture_variant_spinner);
            // The chair's spinner is shown and offers exactly its two variants.
            assertTrue(variants.isShown() && variants.getCount() == 2);
        } finally {
            run.stop();
        }
    }

    @Test
    public void theValidateButtonCommitsTheQuantityTyped() throws Exception {
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            putTheSofaInTheCartAndOpenIt(run);
            run.typeKeys(CatalogueFixture.shown(run, R.id.item_cart_quantity), "3");
            run.tap(CatalogueFixture.<View>shown(run, R.id.item_cart_quantity_validator));

            run.waitFor(() -> storedQuantity("Canapé Lina") == 3);
            // Three sofas at 899.9 EUR plus 6.5 EUR each give 3 × 906.4 = 2719.2 EUR.
            run.waitFor(() -> UserRun.texts().stream().anyMatch(text -> text.contains("2719.2 EUR")));
        } finally {
            run.stop();
        }
    }

    @Test
    public void theStoreFormRefusesAnEmptyCityThenSendsTheCartToTheStore() throws Exception {
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            putTheSofaInTheCartAndOpenIt(run);
            run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_cart_button_send));
            run.typeKeys(CatalogueFixture.shown(run, R.id.fragment_store_form_phone), "0612345678");
            run.typeKeys(CatalogueFixture.shown(run, R.id.fragment_store_form_first_name), "Anne");
            run.typeKeys(CatalogueFixture.shown(run, R.id.fragment_store_form_last_name), "Martin");
            // The rest of the form is further down
            View form = CatalogueFixture.shown(run, R.id.fragment_store_form_phone);
            // This climbs from a field to its enclosing ScrollView, which is the view to drag.
            while (!(form instanceof ScrollView)) {
                form = (View) form.getParent();
            }
            // Dragging by the full height of the form brings the lower fields into view.
            run.drag(form, 0, -form.getHeight());
            run.typeKeys(CatalogueFixture.shown(run, R.id.fragment_store_form_address_street), "1 rue Haute");
            run.typeKeys(CatalogueFixture.shown(run, R.id.fragment_store_form_address_zipcode), "75001");
            run.drag(form, 0, -form.getHeight());
            run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_store_form_store));
            // The first store name in the resources is chosen from the opened list.
            run.tap(run.app.getResources().getStringArray(R.array.store_names)[0]);

            // The city is left empty: the form says so and stays
            run.tap(CatalogueFixture.<View>shown(run, android.R.id.button1));
            final EditText city = CatalogueFixture.shown(run, R.id.fragment_store_form_address_city);
            assertEquals(run.app.getString(R.string.error_bad_address_city), String.valueOf(city.getError()));
            // othersStarted holds the intents sent to other apps, so an empty list means nothing
            // was sent.
            assertTrue(run.othersStarted.isEmpty());

            run.typeKeys(city, "Paris");
            run.tap(CatalogueFixture.<View>shown(run, android.R.id.button1));
            assertEquals(1, run.othersStarted.size());
            final Intent mail = run.othersStarted.get(0);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
            // The recipients are exactly the store mail addresses from the resources.
            assertEquals(Arrays.asList(run.app.getResources().getStringArray(R.array.store_mail_address)),
                Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
            // The store reads who the customer is and how to reach them
            final String body = String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
            // The typed first and last names come joined by a space, and the zip code is followed
            // by the city.
            for (final String typed : Arrays.asList("Anne Martin", "0612345678", "1 rue Haute", "75001 Paris")) {
                assertTrue(body, body.contains(typed));
            }
        } finally {
            run.stop();
        }
    }

    @Test
    public void theConnectorsDialogShowsOneStepAtATimeAndSendsTheCataloguesPrice() throws Exception {
        senderStyle(SenderStyles.SenderStyle.CONNECTOR);
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            // The store's connector account, set in the settings beforehand
            AppPreferences.setStringPreference(run.app, "ECOLIX_LOGIN", "ecolix");
            AppPreferences.setStringPreference(run.app, "ECOLIX_PASSWORD", "secret");
            AppPreferences.setStringPreference(run.app, "ECOLIX_STORE_CODE", "S42");
            putTheSofaInTheCartAndOpenIt(run);
            run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_cart_button_send));
            // dialogTexts keeps view order, so this pins the confirmation step: title, message,
            // then the negative and positive buttons. No other text is shown.
            assertEquals(Arrays.asList(run.app.getString(R.string.sender_connector_title),
                run.app.getString(R.string.sender_connector_confirmation_message),
                run.app.getString(R.string.sender_connector_confirmation_negative),
                run.app.getString(R.string.sender_connector_confirmation_positive)), dialogTexts());

            run.tap(CatalogueFixture.<View>shown(run, R.id.dialog_processing_confirm_positive));
            // The result step replaces the confirmation, keeping the title and showing the result
            // message with its two close buttons.
            run.waitFor(() -> dialogTexts().contains(run.app.getString(R.string.sender_connector_result_message)));
            assertEquals(Arrays.asList(run.app.getString(R.string.sender_connector_title),
                run.app.getString(R.string.sender_connector_result_message),
                run.app.getString(R.string.sender_connector_result_close_positive),
                run.app.getString(R.string.sender_connector_result_close_dismiss)), dialogTexts());
            // The sofa at 899.9 EUR with its 6.5 EUR ecotax, not a double's binary digits
            final Matcher price = Pattern.compile("price=([0-9.]+)")
                .matcher(run.server.quote("1001").get("furnitures").getAsString());
            assertTrue(price.find());
            assertEquals(0, new BigDecimal("906.4").compareTo(new BigDecimal(price.group(1))));
        } finally {
            run.stop();
        }
    }

    @Test
    public void theWebFormSendsTheTableOnceFilledAndShowsItsSuccess() throws Exception {
        final UserRun run = sendTheTableByTheWebForm();
        try {
            final WebView page = CatalogueFixture.shown(run, R.id.webview);
            // The form shows the table's query; its shade, which the cart's table has none of, is typed in
            submit(run, page, load(run, page, shadowOf(page).getLastLoadedUrl()), "color_ref", "Noyer");
            // The server records requests and forms on its own thread, so reading them locks the
            // same list.
            synchronized (run.server.requests) {
                assertTrue(run.server.requests.toString(),
                    run.server.requests.contains("GET /webform?product_ref=6+places+-+TAB-01+-+Table+Oslo&color_ref="));
                assertEquals("{\"product_ref\":\"6 places - TAB-01 - Table Oslo\",\"color_ref\":\"Noyer\"}",
                    run.server.forms.get(0).toString());
            }
            // The success step shows the title line and the main button, and tapping that button
            // returns to the cart.
            assertEquals(Arrays.asList("Table Oslo - ", run.app.getString(R.string.sender_webview_success_main_button)), dialogTexts());
            run.tap(CatalogueFixture.<View>shown(run, R.id.webviewform_button_main_button));
            assertTrue(run.top() instanceof CartActivity);
        } finally {
            run.stop();
        }
    }

    @Test
    public void anEmptyFieldOfTheWebFormOffersARetryThatLoadsTheFormAgain() throws Exception {
        final UserRun run = sendTheTableByTheWebForm();
        try {
            final WebView page = CatalogueFixture.shown(run, R.id.webview);
            final String form = shadowOf(page).getLastLoadedUrl();
            // Submitting an empty color_ref leads to the failure step with two buttons.
            submit(run, page, load(run, page, form), "color_ref", "");
            assertEquals(Arrays.asList("Table Oslo - ", run.app.getString(R.string.sender_webview_failure_main_button),
                run.app.getString(R.string.sender_webview_failure_secondary_button)), dialogTexts());
            run.tap(CatalogueFixture.<View>shown(run, R.id.webviewform_button_main_button));
            // The main button retries by loading the same form URL again, and the dialog goes back
            // to its first step.
            assertEquals(form, shadowOf(page).getLastLoadedUrl());
            assertEquals(Arrays.asList("Table Oslo - ", run.app.getString(R.string.sender_webview_main_button)), dialogTexts());
        } finally {
            run.stop();
        }
    }

    /** The web form's page in the cart's style, for the table alone in the cart: "send" touched. */
    private UserRun sendTheTableByTheWebForm() throws Exception {
        // The web-form style is set before signing in, so the send button opens
        // WebViewFormActivity.
        senderStyle(SenderStyles.SenderStyle.WEBVIEW_FORM);
        final UserRun run = CatalogueFixture.signIn(DiningRoom.serverData(folder.newFolder("run")));
        putInTheCartAndOpenIt(run, "Salle à manger", "Repas", "Tables");
        run.tap(CatalogueFixture.<View>shown(run, R.id.fragment_cart_button_send));
        run.waitFor(() -> run.top() instanceof WebViewFormActivity);
        return run;
    }

    /**
     * The browser's part, which Robolectric's WebView doesn't play: the page fetched from the stand-in,
     * the app's client told that it started and finished.
     */
    private static String load(final UserRun run, final WebView page, final String url) throws Exception {
        final WebViewClient client = shadowOf(page).getWebViewClient();
        // The page is fetched over HTTP between the onPageStarted and onPageFinished calls. Idling
        // then lets the app react to the finished page.
        client.onPageStarted(page, url, null);
        final String html = IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
        client.onPageFinished(page, url);
        run.idle();
        return html;
    }

    /**
     * The browser sends the page's form with its fields, that one typed in, and goes where the answer
     * redirects once the app's client lets it (Robolectric's WebView records it as loaded).
     */
    private static void submit(final UserRun run, final WebView page, final String html, final String typedField, final String typed) throws Exception {
        final StringBuilder fields = new StringBuilder();
        // The regex picks input names and values in document order, and the typed field takes the
        // given value instead of its own. For example, product_ref="A B" and color_ref="" with
        // "Noyer" typed give product_ref=A+B&color_ref=Noyer.
        final Matcher field = Pattern.compile("<input name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(html);
        while (field.find()) {
            fields.append(fields.length() > 0 ? "&" : "").append(field.group(1)).append('=')
                .append(URLEncoder.encode(field.group(1).equals(typedField) ? typed : field.group(2), "UTF-8"));
        }
        final Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        assertTrue(html, action.find());
        // The form action is resolved against the page's URL, so a relative action reaches the
        // same server.
        final HttpURLConnection post = (HttpURLConnection) new URL(new URL(page.getUrl()), action.group(1)).openConnection();
        // Redirects are not followed, so the Location header can be read. Reading it sends the
        // request and receives the answer.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(fields.toString().getBytes(StandardCharsets.UTF_8));
        final String next = new URL(post.getURL(), post.getHeaderField("Location")).toString();
        // The proxy answers getUrl with the redirect target and null for every other method, which
        // is all the client's check reads.
        final WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(next) : null);
        // A false return means the WebView would load the target itself, so the test records that
        // load and plays the page.
        if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request)) {
            page.loadUrl(next);
            load(run, page, next);
        }
    }

    /** From home: the sofa's list row's cart button, then the cart, from the message telling it was added. */
    private static void putTheSofaInTheCartAndOpenIt(final UserRun run) throws Exception {
        putInTheCartAndOpenIt(run, "Salon", "Canapés", "Canapés");
    }

    /** From home: the catalogue, the rows tapped in turn, then the first furniture's cart button. */
    private static void putInTheCart(final UserRun run, final String... rows) throws Exception {
        CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_catalog));
        for (final String row : rows) {
            run.tap(row);
        }
        run.tap(CatalogueFixture.<View>shown(run, R.id.item_furniture_add_to_cart));
    }

    /** From home: the catalogue, the rows tapped in turn, the first furniture's cart button, then the cart. */
    private static void putInTheCartAndOpenIt(final UserRun run, final String... rows) throws Exception {
        putInTheCart(run, rows);
        // Tapping the added message opens the cart.
        run.tap(CartResources.getCartString(run.app, CartResources.CartMessage.recapAddedMessage));
        // The cart lists its rows again a second after it opens (BaseFragment.scheduleRefresh)
        final long listedAgain = SystemClock.uptimeMillis() + 1500;
        run.waitFor(() -> SystemClock.uptimeMillis() > listedAgain);
        // After the wait, idling runs whatever the relisting posted.
        run.idle();
    }

    /** The shown line of the cart whose name reads so. */
    private static View line(final UserRun run, final String name) throws Exception {
        // This climbs from the name label to the line held directly by the RecyclerView.
        View line = run.find(v -> v.getId() == R.id.item_cart_name && name.contentEquals(((TextView) v).getText()));
        while (!(line.getParent() instanceof RecyclerView)) {
            line = (View) line.getParent();
        }
        return line;
    }

    /** The texts the top window (the dialog) shows. */
    private static List<String> dialogTexts() {
        final List<View> windows = UserRun.windows();
        final List<String> texts = new ArrayList<>();
        // The walk starts from the last window, which is the one on top.
        final List<View> views = new ArrayList<>(Collections.singletonList(windows.get(windows.size() - 1)));
        while (!views.isEmpty()) {
            final View view = views.remove(0);
            // A hidden view is skipped before its children are queued, so its whole subtree is
            // left out.
            if (!view.isShown()) {
                continue;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                // Children are inserted at the front in reverse order, which gives a depth-first
                // walk in reading order. For example, a layout holding a title and then a message
                // yields [title, message].
                for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                    views.add(0, ((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return texts;
    }

    private static void positive() {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int storedQuantity(final String name) {
        for (final ProjectRecapView view : Repositories.cart().contentAsObservable().toList().blockingGet()) {
            if (name.equals(view.getConfiguration().furniture().name())) {
                return view.getQuantity();
            }
        }
        // -1 matches no quantity asked for, so a wait on a missing line keeps polling.
        return -1;
    }

    private static RecyclerView recycler(final CartActivity activity) {
        return activity.findViewById(R.id.fragment_cart_recycler);
    }

    /** The rows of that kind the cart shows, in order. */
    private static <T extends SortableRow> List<T> rows(final CartActivity activity, final Class<T> kind) {
        final List<T> rows = new ArrayList<>();
        final RecyclerView recycler = recycler(activity);
        // A missing recycler or adapter gives an empty list, which lets runUntil poll before the
        // cart is set up.
        final CartAdapter adapter = recycler == null ? null : (CartAdapter) recycler.getAdapter();
        for (int position = 0; adapter != null && position < adapter.getItemCount(); position++) {
            final TypedItem item = adapter.getItem(position);
            if (item.getType() == TypedItem.ItemType.OTHER && kind.isInstance(item.getValue())) {
                rows.add(kind.cast(item.getValue()));
            }
        }
        return rows;
    }

    private static List<String> configNames(final CartActivity activity) {
        final List<String> names = new ArrayList<>();
        for (final ConfigRow row : rows(activity, ConfigRow.class)) {
            names.add(row.recap.getConfiguration().furniture().name());
        }
        return names;
    }

    private static List<String> sorted(final List<String> names) {
        final List<String> copy = new ArrayList<>(names);
        Collections.sort(copy);
        return copy;
    }

    /** The laid out row of the first configuration of that furniture. */
    private static View configRow(final CartActivity activity, final String name) {
        final RecyclerView recycler = recycler(activity);
        // Measuring and laying out at 1080×4000 creates view holders for the rows, so
        // findViewHolderForAdapterPosition can return them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        final CartAdapter adapter = (CartAdapter) recycler.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            final TypedItem item = adapter.getItem(position);
            if (item.getType() == TypedItem.ItemType.OTHER && item.getValue() instanceof ConfigRow
                && name.equals(((ConfigRow) item.getValue()).recap.getConfiguration().furniture().name())) {
                return recycler.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError("No row " + name);
    }
}
