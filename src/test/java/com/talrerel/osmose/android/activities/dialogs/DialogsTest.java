/*
 * Robolectric tests that drive three dialog fragments inside a themed AppCompat host. Each test
 * builds its dialog with newInstance and plugs a listener into the public listener field. It then
 * shows the dialog through the host's support fragment manager and advances the main looper so the
 * fragment transaction runs and the AlertDialog exists. Finally it clicks the dialog's views and
 * checks what the listener received and which views are still shown. After showing the dialog and
 * after each click, the looper has to be advanced again, because that work runs on the main
 * thread.
 */
package com.talrerel.osmose.android.activities.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.listeners.result.PasswordResultListener;
import com.talrerel.osmose.android.listeners.result.SortListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * setup() takes ThemedActivity through create, start and resume. Each test therefore gets a
     * live host whose fragment manager can show dialogs.
     */
    private AppCompatActivity started() {
        return Robolectric.buildActivity(ThemedActivity.class).setup().get();
    }

    public static class ThemedActivity extends AppCompatActivity {
        @Override
        protected void onCreate(final android.os.Bundle savedInstanceState) {
            // AppCompatActivity needs a Theme.AppCompat descendant before its decor is built.
            // Setting it after super.onCreate would be too late.
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /** The store code is checked: a wrong one keeps the dialog open with an error. */
    @Test
    public void passwordDialog_refusesWrongCode_thenReportsTheKey() {
        final AppCompatActivity host = started();
        // A one-element array lets the anonymous listener hand the reported key back to the test,
        // because captured locals must be effectively final.
        final Object[] result = new Object[1];
        final PasswordDialogFragment dialog =
            PasswordDialogFragment.newInstance("Store", "Code?", "OK", "SEND_STORE");
        dialog.listener = new PasswordResultListener() {
            @Override public boolean checkPassword(final CharSequence password) {
                // Only "1234" passes the check. Any other text makes the dialog refuse it.
                return "1234".contentEquals(password);
            }

            @Override public void onResult(final Object key) {
                result[0] = key;
            }
        };
        dialog.show(host.getSupportFragmentManager(), "password");
        // Runs the pending show transaction so that getDialog returns the created AlertDialog and
        // not null.
        ShadowLooper.idleMainLooper();
        final AlertDialog alert = (AlertDialog) dialog.getDialog();
        final EditText input = alert.findViewById(R.id.fragment_password_dialog_input);

        input.setText("0000");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With "0000" checkPassword returns false, so onResult never runs, the dialog stays up and
        // the input shows the bad-password error text.
        assertNull(result[0]);
        assertTrue(alert.isShowing());
        assertEquals(host.getString(R.string.error_bad_password), input.getError().toString());

        input.setText("1234");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With the right code, the key given to newInstance comes back unchanged through onResult,
        // and the dialog closes.
        assertEquals("SEND_STORE", result[0]);
        assertFalse(alert.isShowing());
    }

    /** The review sort: the chosen row is reported when the dialog is confirmed. */
    @Test
    public void sortDialog_reportsTheChosenRow() {
        final AppCompatActivity host = started();
        final String[] sorted = new String[1];
        final SortDialog dialog = SortDialog.newInstance("SORT", "Sort", "OK",
            new ArrayList<>(Arrays.asList("Rating", "Date")), "Rating");
        dialog.listener = new SortListener() {
            @Override public void onSort(final String sortMethod) {
                sorted[0] = sortMethod;
            }
        };
        dialog.show(host.getSupportFragmentManager(), "sort");
        ShadowLooper.idleMainLooper();
        final AlertDialog alert = (AlertDialog) dialog.getDialog();
        // Position 1 is "Date", the second of the two choices, while "Rating" was preselected. The
        // reported value therefore proves that the click changed the choice.
        alert.getListView().performItemClick(null, 1, 1);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Date", sorted[0]);
    }

    /** A result that comes back while the panels still fade (a fast server) is shown, not left hidden. */
    @Test
    public void processingDialog_showsAResultThatComesWhileItsPanelsFade() {
        final AppCompatActivity host = started();
        final ProcessingDialogFragment dialog = ProcessingDialogFragment.newInstance("SEND", "CONNECTOR", "Devis",
            "Envoyer ?", "Envoyer", "Annuler", "Envoi", "Fermer", "Voir");
        dialog.listener = new ProcessingDialogFragment.ProcessingListener() {
            @Override public void dismissResult(final Object data) { }

            @Override public void startProcessing(final Object data, final String identifier) {
                // the answer comes 0.1 s after the tap, as the panels fade
                host.getWindow().getDecorView().postDelayed(() -> {
                    dialog.state = ProcessingDialogFragment.ProcessingState.RESULTS;
                    dialog.resultMessage = "Le devis a été créé.";
                    RefreshStateRunnable.create(dialog).run();
                }, 100);
            }

            @Override public void stopProcessing(final Object data, final String identifier) { }
        };
        dialog.show(host.getSupportFragmentManager(), "processing");
        // One second of idling lets the dialog finish appearing before its confirm button is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final AlertDialog alert = (AlertDialog) dialog.getDialog();
        alert.findViewById(R.id.dialog_processing_confirm_positive).performClick();
        // a second of the screen's frames
        for (int frame = 0; frame < 60; frame++) {
            // Sixty steps of 16 ms advance the clock by 960 ms one step at a time. The answer
            // posted at 100 ms therefore lands while the fade is running, and the fade still has
            // time to end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // isShown is true only when the view and every ancestor are visible, so any panel left
        // hidden fails the check.
        assertTrue(alert.findViewById(R.id.dialog_processing_result_message).isShown());
    }
}
