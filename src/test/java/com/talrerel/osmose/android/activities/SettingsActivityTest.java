/*
 * Robolectric tests of SettingsActivity and AboutActivity, written in two styles. The first tests
 * build the activity directly with open() and reach rows with row(), which scrolls the
 * RecyclerView to each position and lays it out at a fixed 480 x 4000 px. The later tests sign in
 * through a UserRun, which taps, types and drags as a user would, and they reach the settings from
 * the drawer through settingsRow. Confirmation dialogs are found among the activity's fragments by
 * shownDialog and accepted by confirm. Each test gets a CatalogueFixture in a temporary folder,
 * with store mode reset to off beforehand; the fixture is stopped after each test.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.UserRun;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.stubs.server.CatalogueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class SettingsActivityTest {

    /**
     * Fresh per test; the fixture uses its "server" subfolder, and the UserRun tests use a "run"
     * subfolder.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueFixture catalogue;

    @Before
    public void serveTheCatalogue() throws Exception {
        // The catalogue is only prepared here; open() downloads it later, so a test can edit the
        // served files first.
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        // The preferences outlive a test in this JVM
        AppPreferences.setBooleanPreference(catalogue.app, "STORE_MODE", false);
    }

    @After
    public void stopServer() {
        // The fixture is always created in @Before, so no null check is needed here.
        catalogue.stop();
    }

    @Test
    public void aSliderShowsItsNewValueAndTheResetBringsTheDefaultsBack() throws Exception {
        // Adds display_advanced_settings true to the object that starts with "id": 1 in the served
        // version.json, before open() downloads it; the luminosity and reset rows used below are
        // looked up after this edit.
        catalogue.edit("version.json", json -> json.replace("{\"id\": 1,", "{\"id\": 1, \"display_advanced_settings\": true,"));
        final SettingsActivity settings = open();

        ((SeekBar) row(settings, settings.getString(R.string.settings_renderer_luminosity)).findViewById(R.id.item_settings_slider)).setProgress(100);
        idle();

        // Progress 100 reads back as a luminosity of 0.7 and is shown with two decimals as "0.70";
        // after the reset the default reads 0.5, shown as "0.50".
        assertEquals(0.7, AppPreferences.getColorAdjustment(settings, "LUMINOSITY_VALUE"), 1e-6);
        assertEquals("0.70", value(row(settings, settings.getString(R.string.settings_renderer_luminosity))));

        // Rows are fetched again after each idle, because binding can give the row a new view.
        row(settings, settings.getString(R.string.settings_renderer_reset)).findViewById(R.id.item_settings_button).performClick();
        idle();

        assertEquals(0.5, AppPreferences.getColorAdjustment(settings, "LUMINOSITY_VALUE"), 1e-6);
        assertEquals("0.50", value(row(settings, settings.getString(R.string.settings_renderer_luminosity))));
    }

    @Test
    public void logoutAndUpdateRestartTheLauncherOnceConfirmed() throws Exception {
        final SettingsActivity settings = open();

        // The update row has two buttons; the left one starts the cache update, which needs the
        // dialog's confirmation.
        row(settings, settings.getString(R.string.settings_general_cache_update_button)).findViewById(R.id.item_settings_button_left).performClick();
        confirm(settings);
        // Each confirmed action is read at once, because getNextStartedActivity removes the intent
        // from the queue.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SplashScreenActivity.SplashscreenDownloadMode.FORCE_UPDATE.name(), started.getStringExtra("SplashscreenDownloadModeKey"));

        row(settings, settings.getString(R.string.settings_general_logoff_button)).findViewById(R.id.item_settings_button).performClick();
        confirm(settings);
        started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("SplashscreenLogoutKey", false));
        // Checked after both actions: the settings screen finishes on logout.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void downloadAllRestartsTheLauncherOffline() throws Exception {
        final SettingsActivity settings = open();

        // The download-all row is found by its "not ready" label and clicked as a whole row, not
        // through a button inside it.
        row(settings, settings.getString(R.string.settings_general_cache_download_all_text_notready)).performClick();
        confirm(settings);

        final Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashScreenActivity.SplashscreenDownloadMode.OFFLINE_MODE.name(), started.getStringExtra("SplashscreenDownloadModeKey"));
    }

    @Test
    public void storeModeLocksTheSettingsUntilThePasswordIsGiven() throws Exception {
        // Overrides the reset done in @Before, so the settings open locked.
        AppPreferences.setBooleanPreference(catalogue.app, "STORE_MODE", true);
        final SettingsActivity settings = open();
        final RecyclerView list = settings.findViewById(R.id.fragment_settings_recycler);
        // While locked, the adapter holds no rows at all.
        assertEquals(0, list.getAdapter().getItemCount());

        final AlertDialog dialog = shownDialog(settings);
        ((EditText) dialog.findViewById(R.id.fragment_password_dialog_input)).setText("wrong");
        // A wrong password keeps the dialog open and the list empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(0, list.getAdapter().getItemCount());

        ((EditText) dialog.findViewById(R.id.fragment_password_dialog_input)).setText(CatalogueServer.PASSWORD);
        // The fixture server's own password unlocks the list and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void leavingTheLockedSettingsLeavesTheScreen() throws Exception {
        AppPreferences.setBooleanPreference(catalogue.app, "STORE_MODE", true);
        final SettingsActivity settings = open();

        // The negative button leaves the locked screen instead of unlocking it.
        shownDialog(settings).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndTheCredits() {
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        idle();
        final RecyclerView list = about.findViewById(R.id.fragment_about_recycler);
        // Lays the list out so its rows exist as children; textNextTo only reads rows that are
        // attached.
        layout(list);

        assertEquals("11275-direct", textNextTo(list, about.getString(R.string.about_version)));
        assertNotNull(textNextTo(list, about.getString(R.string.about_who_did_this_beauty)));
    }

    @Test
    public void aPriceCoefficientOfTwoDoublesTheListsPrices() throws Exception {
        // From here the tests drive a signed-in app through UserRun and stop it in finally,
        // whatever the outcome.
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            // Salon's coefficient, the first of the price settings, down the list
            final EditText coefficient = settingsRow(run, run.app.getString(R.string.settings_price_management_coeff))
                .findViewById(R.id.item_settings_decimal);
            // The coefficient field shows "1" before the change.
            assertEquals("1", coefficient.getText().toString());
            run.typeKeys(coefficient, "2");
            // The field's action commits the typed "2" before the test goes back.
            run.pressAction(coefficient);
            run.back();

            // Expected price: 2 x 899.9 = 1799.8, plus the 6.5 ecotax, gives 1806.3; the ecotax is
            // not multiplied by the coefficient.
            CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_catalog));
            run.tap("Salon");
            run.tap("Canapés");
            run.tap("Canapés");
            // 2 x 899.9 EUR, and its 6.5 EUR ecotax
            run.waitFor(() -> UserRun.texts().contains("1806.3 EUR"));
        } finally {
            // Back to the catalogue's coefficient: the preferences' cache outlives a test in this JVM
            TextUtils2.setPriceCoefficient(run.app, CatalogueFixture.furniture(100).catalog(), null);
            // The price coefficient is restored first, so it is reset even if stopping the run
            // fails.
            run.stop();
        }
    }

    @Test
    public void everySettingsRowReadsClearlyOnTheList() throws Exception {
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_settings));
            final RecyclerView list = CatalogueFixture.shown(run, R.id.fragment_settings_recycler);
            // The contrast is measured against the colour of the ColorDrawable on the list's
            // parent.
            final int background = ((ColorDrawable) ((View) list.getParent()).getBackground()).getColor();
            // Down to the list's last row
            final int last = list.getAdapter().getItemCount() - 1;
            // Each pass checks every attached row, then stops once the last attached child is the
            // adapter's last position; rows seen in two passes are checked twice.
            while (true) {
                for (int i = 0; i < list.getChildCount(); i++) {
                    assertReadable(list.getChildAt(i), background);
                }
                if (list.getChildAdapterPosition(list.getChildAt(list.getChildCount() - 1)) == last) break;
                // A negative vertical drag of half the list's height moves the content up, which
                // scrolls the list down.
                run.drag(list, 0, -list.getHeight() / 2f);
            }
        } finally {
            run.stop();
        }
    }

    @Test
    public void aQualityPickedInItsListIsStoredAndShownAgain() throws Exception {
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            final String quality = run.app.getString(R.string.settings_general_renderer_quality);
            // Tapping the spinner opens its choices; picking "Basse" stores 0 under
            // RENDERER_QUALITY.
            run.tap(settingsRow(run, quality).findViewById(R.id.item_settings_spinner));
            run.tap("Basse");
            assertEquals(0, AppPreferences.getIntegerPreference(run.app, "RENDERER_QUALITY"));

            // Going back and reopening the settings through settingsRow shows that the choice is
            // read back from the preference, not kept in the old view.
            run.back();
            assertEquals("Basse", ((Spinner) settingsRow(run, quality).findViewById(R.id.item_settings_spinner)).getSelectedItem());
        } finally {
            run.stop();
        }
    }

    /**
     * About's licences, opened from the settings: each says in French what its licence grants; About's up
     * button goes back to the settings, which start right below the toolbar (drawn as on a device: with this
     * host's own text sizes, the list comes back scrolled past its top).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutsLicencesSayInFrenchWhatTheyGrant() throws Exception {
        final UserRun run = CatalogueFixture.signIn(CatalogueFixture.runData(folder.newFolder("run")));
        try {
            final String about = run.app.getString(R.string.settings_general_about_button);
            // Scrolls until the About button text is shown, so that run.tap can find it by text.
            settingsRow(run, about);
            run.tap(about);
            final View list = CatalogueFixture.shown(run, R.id.fragment_about_recycler);
            // For each entry, the list is dragged until a text exactly equal to it is shown; the
            // entry is tapped, its licence is checked, and the test goes back.
            for (final String part : new String[] {"Apache Commons IO", "Glide", run.app.getString(R.string.about_font_licences), "Vuforia"}) {
                while (UserRun.texts().stream().noneMatch(part::equals)) {
                    run.drag(list, 0, -list.getHeight() / 2f);
                }
                run.tap(part);
                final TextView licence = CatalogueFixture.shown(run, R.id.fragment_about_file_text);
                // The licence text fills in after the screen shows, so the test waits for it to be
                // non-empty.
                run.waitFor(() -> licence.length() > 0);
                assertTrue(licence.getText().toString(), licence.getText().toString().contains("permet"));
                run.back();
            }
            // The up button is the ImageButton placed directly in the Toolbar.
            run.tap(run.find(v -> v instanceof ImageButton && v.getParent() instanceof Toolbar));
            assertTrue(run.top() instanceof SettingsActivity);
            // The "settings_general" header is the view checked to sit right below the toolbar.
            CatalogueFixture.assertRightBelowTheToolbar(run, run.find(v -> v instanceof TextView
                && run.app.getString(R.string.settings_general).contentEquals(((TextView) v).getText())));
        } finally {
            run.stop();
        }
    }

    /** The store mode's dialog asks for the account's password, which turns the store mode on. */
    @Test
    public void theStoreModeTakesTheAccountsPasswordAsItsDialogSays() throws Exception {
        // Same edit as in the luminosity test: the store-mode switch is found only after this flag
        // is added.
        catalogue.edit("version.json", json -> json.replace("{\"id\": 1,", "{\"id\": 1, \"display_advanced_settings\": true,"));
        // Signs in against the fixture's edited data, so the downloaded catalogue carries the
        // flag.
        final UserRun run = CatalogueFixture.signIn(catalogue.data);
        try {
            run.tap(settingsRow(run, run.app.getString(R.string.settings_advanced_store_mode)).findViewById(R.id.item_settings_switch));
            assertTrue(UserRun.texts().stream().anyMatch(text -> text.contains("mot de passe du compte")));

            final EditText password = CatalogueFixture.shown(run, R.id.fragment_password_dialog_input);
            run.type(password, CatalogueServer.PASSWORD);
            // what is typed is hidden, as in the launcher's password field
            assertFalse(password.getLayout().getText().toString().contains(CatalogueServer.PASSWORD));
            run.tap(run.app.getString(R.string.settings_password_check_storemode_dialog_positive));
            // Confirming with the account's password turns STORE_MODE on.
            assertTrue(AppPreferences.getBooleanPreference(run.app, "STORE_MODE"));
        } finally {
            run.stop();
        }
    }

    /** Opens the settings from the drawer and scrolls their list down to the row that shows that text. */
    private static View settingsRow(final UserRun run, final String text) throws Exception {
        // Each call reopens the settings from the drawer before scrolling.
        CatalogueFixture.drawer(run, run.app.getString(R.string.title_activity_settings));
        final View list = CatalogueFixture.shown(run, R.id.fragment_settings_recycler);
        // Drags by half the list's height until a shown text equals the target exactly.
        while (UserRun.texts().stream().noneMatch(text::equals)) {
            run.drag(list, 0, -list.getHeight() / 2f);
        }
        // The row is the parent of the first TextView whose text matches.
        return (View) run.find(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).getParent();
    }

    /** The texts of a row that lie on the list's background (its buttons have their own) read clearly on it. */
    private static void assertReadable(final View view, final int background) {
        // Buttons and empty texts are skipped; 4.5 is the WCAG minimum contrast ratio for normal
        // text.
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).length() > 0) {
            final TextView text = (TextView) view;
            // The failure message gives the text and its colour in hex.
            assertTrue(text.getText() + " " + Integer.toHexString(text.getCurrentTextColor()),
                ColorUtils.calculateContrast(text.getCurrentTextColor(), background) >= 4.5);
        }
        // Recurses through view groups, so nested labels in a row are checked too.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertReadable(((ViewGroup) view).getChildAt(i), background);
        }
    }

    private SettingsActivity open() throws Exception {
        // Downloads only while the fixture's server() is null, which lets tests edit the served
        // files before the first open.
        if (catalogue.server() == null) {
            catalogue.download();
        }
        // createIntent needs an activity to start from; a bare Activity built here serves for
        // that.
        final Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        final Intent intent = SettingsActivity.createIntent(from, Optional.absent());
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    /** The settings row whose label or button shows that text. */
    private static View row(final SettingsActivity settings, final String text) {
        final RecyclerView list = settings.findViewById(R.id.fragment_settings_recycler);
        // Scrolling to each position and laying out makes the holder for position i bound, so the
        // label and both buttons can be compared.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            layout(list);
            final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && (hasText(holder.itemView, R.id.item_settings_label, text)
                || hasText(holder.itemView, R.id.item_settings_button, text)
                || hasText(holder.itemView, R.id.item_settings_button_left, text))) {
                return holder.itemView;
            }
        }
        // On failure, the message lists the labels of the rows still attached, "-" for rows
        // without one, separated by "|".
        final StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View label = list.getChildAt(i).findViewById(R.id.item_settings_label);
            seen.append(label instanceof TextView ? ((TextView) label).getText() : "-").append('|');
        }
        // The message also gives the adapter's row count, which is 0 when the settings are locked.
        throw new AssertionError("No row " + text + " in " + list.getAdapter().getItemCount() + ": " + seen);
    }

    private static String value(final View row) {
        return ((TextView) row.findViewById(R.id.item_settings_value)).getText().toString();
    }

    private static boolean hasText(final View row, final int id, final String text) {
        final View view = row.findViewById(id);
        // Compares the whole text exactly, so a label that only contains the text does not match.
        return view instanceof TextView && text.equals(((TextView) view).getText().toString());
    }

    private static String textNextTo(final RecyclerView list, final String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            final View labelView = row.findViewById(R.id.item_about_label);
            if (labelView instanceof TextView && label.equals(((TextView) labelView).getText().toString())) {
                final TextView text = row.findViewById(R.id.item_about_text);
                // Returns null when the label's row has no text view next to it; the about test
                // asserts that the credits row has one.
                return text == null ? null : text.getText().toString();
            }
        }
        return null;
    }

    private static void layout(final RecyclerView list) {
        // The fixed 480 x 4000 px size lets the list attach many rows at once without a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private static AlertDialog shownDialog(final SettingsActivity settings) {
        // Returns the first DialogFragment whose dialog is showing, cast to the support
        // AlertDialog.
        for (final Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                final Dialog dialog = ((DialogFragment) fragment).getDialog();
                if (dialog != null && dialog.isShowing()) {
                    return (AlertDialog) dialog;
                }
            }
        }
        throw new AssertionError("No dialog shown");
    }

    private static void confirm(final SettingsActivity settings) {
        // Idling first lets the dialog fragment be committed and shown before it is looked up.
        idle();
        final AlertDialog dialog = shownDialog(settings);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Passing the dialog rather than a boolean puts the dialog itself in the failure message.
        assertNull(dialog.isShowing() ? dialog : null);
    }
}
