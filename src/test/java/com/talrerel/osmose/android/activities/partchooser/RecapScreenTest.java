/*
 * Robolectric tests of the recap fragment in its cart style, hosted in a CartActivity over a
 * project holding configurations 100 and 101. The catalogue is served from a temporary folder.
 * Setup turns price display on in both the served company data and the app preferences, empties
 * the cart, and loads both configurations into the current project state. Each test opens the
 * recap and waits until its list shows both rows. It then either unchecks rows, or hands the recap
 * a project photo as the add-to-cart path does and follows the name dialog through to the cart
 * repository.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CartActivity;
import com.talrerel.osmose.android.activities.catalog.CatalogueFixture;
import com.talrerel.osmose.android.adapters.RecapListAdapter;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.chooser.config.ScreenshotController;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.loader.ConfigurationLoader;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.loader.Screenshots;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.storage.Repositories;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.furniture;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.idle;
import static com.talrerel.osmose.android.activities.catalog.CatalogueFixture.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recap of the configurator (its cart style), over a project of a sofa and an armchair. The
 * 3D view is not run: the test plays its part, the project photo it hands to the recap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class)
public class RecapScreenTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueFixture catalogue;

    @Before
    public void sofaAndArmchairInTheProject() throws Exception {
        catalogue = new CatalogueFixture(folder.newFolder("server"));
        // The served companies.json gets "display_price": true right after the demo company name;
        // the replace changes nothing if that exact text is absent.
        catalogue.edit("companies.json", json -> json.replace("\"name\": \"Talrerel demo\",", "\"name\": \"Talrerel demo\", \"display_price\": true,"));
        catalogue.download();
        // The preference is keyed by the catalogue of furniture 100; invalidatePriceDisplay is
        // called only after it is written.
        AppPreferences.setBooleanPreference(catalogue.app, AppPreferences.getPriceDisplayKey(furniture(100).catalog()), true);
        Model.invalidatePriceDisplay();
        // Emptied so that cart() counts only the items added within this test.
        Repositories.cart().deleteAll().blockingAwait();
        final ProjectState state = AppController.getPricingService().getState().currentState;
        state.reset();
        // Gives the two configurations distinct instance ids, 1 and 2, in load order.
        long instanceId = 1;
        for (final long id : new long[] {100L, 101L}) {
            final List<Configuration> loaded = new ArrayList<>();
            final List<Throwable> errors = new ArrayList<>();
            // Results arrive through the callbacks, which collect loaded configurations and errors
            // in separate lists.
            ConfigurationLoader.loadConfiguration(id, Optional.absent(), new DisposableMap(), loaded::add, errors::add);
            // Stops waiting on either outcome, so a failed load ends the wait as soon as its error
            // arrives.
            runUntil(() -> !loaded.isEmpty() || !errors.isEmpty());
            // The assertion message lists the errors, if any.
            assertTrue(errors.toString(), errors.isEmpty());
            loaded.get(0).setInstanceId(instanceId++);
            state.project.addConfiguration(loaded.get(0));
        }
    }

    @After
    public void stopServer() {
        catalogue.stop();
    }

    /** The recap as the configurator's cart button shows it. */
    private static RecapFragment openRecap(final CartActivity host) {
        final RecapFragment recap = RecapFragment.newInstance(ActivityScreen.ScreenDestination.RECAP_CART);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, recap, "tooladdtocart_fragment_tag").commitNow();
        // idle() lets the recap start loading before the list is read.
        idle();
        return recap;
    }

    /** What the 3D view does for the add to cart button: the project photo goes to the recap. */
    private void photoTaken(final RecapFragment recap) throws Exception {
        final File photo = folder.newFile("project.jpg");
        // Four bytes written to project.jpg; the recap receives the file through export.
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // A PROJECT screenshot with the ADD_TO_CART action, passing null as the second argument.
        recap.export(photo, new ScreenshotController.ScreenshotRequest(
                Screenshots.ScreenshotType.PROJECT, null, ActionListener.UiAction.ADD_TO_CART));
        idle();
    }

    @Test
    public void theRecapListsBothConfigurationsWithTheirTotalAndAsksTheProjectName() throws Exception {
        final CartActivity host = Robolectric.buildActivity(CartActivity.class).setup().get();
        final RecapFragment recap = openRecap(host);
        final RecyclerView list = recap.getView().findViewById(R.id.recycler);
        // names() sorts its result, so the expected order is alphabetical.
        runUntil(() -> names(list).size() == 2);
        assertEquals(Arrays.asList("Canapé Lina", "Fauteuil Mia"), names(list));
        // The total of both
        assertFalse("-".equals(((TextView) recap.getView().findViewById(R.id.fragment_recap_price)).getText().toString()));
        // With both rows checked, the second button is enabled.
        assertTrue(recap.getView().findViewById(R.id.fragment_recap_second_button).isEnabled());

        photoTaken(recap);
        // Two items in a new project: its name is asked first, in a name field
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // editText searches the dialog's whole view tree for a name field.
        assertTrue(editText(dialog.getWindow().getDecorView()) != null);
    }

    @Test
    public void withNothingCheckedOnlyTheOpenCartButtonIsEnabled() throws Exception {
        final CartActivity host = Robolectric.buildActivity(CartActivity.class).setup().get();
        final RecapFragment recap = openRecap(host);
        final RecyclerView list = recap.getView().findViewById(R.id.recycler);
        runUntil(() -> names(list).size() == 2);
        for (final String name : new String[] {"Canapé Lina", "Fauteuil Mia"}) {
            // Each row's check box is cleared, and the looper idled, before the next row is looked
            // up.
            row(list, name).<CheckBox>findViewById(R.id.item_recap_configuration_check).setChecked(false);
            idle();
        }
        assertFalse(recap.getView().findViewById(R.id.fragment_recap_second_button).isEnabled());
        assertTrue(recap.getView().findViewById(R.id.fragment_recap_first_button).isEnabled());
        recap.getView().findViewById(R.id.fragment_recap_first_button).performClick();
        // The first button is read as starting CartActivity, through the next intent recorded on
        // the host's shadow.
        assertEquals(CartActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bothConfigurationsGoToTheCartUnderTheNameGiven() throws Exception {
        final CartActivity host = Robolectric.buildActivity(CartActivity.class).setup().get();
        final RecapFragment recap = openRecap(host);
        final RecyclerView list = recap.getView().findViewById(R.id.recycler);
        runUntil(() -> names(list).size() == 2);
        photoTaken(recap);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name typed here is the project name the cart entries are expected to carry.
        editText(dialog.getWindow().getDecorView()).setText("Salon Durand");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // Once in the cart, the saved project is loaded back into the 3D view, which is not run here
        final long end = System.currentTimeMillis() + 30_000;
        while (cart().size() < 2 && System.currentTimeMillis() < end) {
            try {
                // The exception is swallowed so that polling goes on.
                idle();
            } catch (final NullPointerException noScene) {
                // the 3D view's loader
            }
            Thread.sleep(50);
        }
        assertEquals(2, cart().size());
        assertEquals("Salon Durand", cart().get(0).project().name());
        assertFalse(dialog.isShowing());
    }

    // -----------------------------------------------------------------------------------------------

    private static List<ProjectRecapView> cart() {
        // Collects every cart entry, blocking until the observable completes.
        return Repositories.cart().contentAsObservable().toList().blockingGet();
    }

    /** The names of the configurations the recap list shows, sorted. */
    private static List<String> names(final RecyclerView list) {
        final List<String> names = new ArrayList<>();
        // A null list or adapter gives an empty result, so runUntil can call names() before the
        // recycler exists.
        final RecapListAdapter adapter = list == null ? null : (RecapListAdapter) list.getAdapter();
        for (int position = 0; adapter != null && position < adapter.getItemCount(); position++) {
            final TypedItem item = adapter.getItem(position);
            // Only OTHER items hold configurations; other item types in the adapter are skipped.
            if (item.getType() == TypedItem.ItemType.OTHER) {
                names.add(((Configuration) item.getValue()).furniture().name());
            }
        }
        Collections.sort(names);
        return names;
    }

    private static View row(final RecyclerView list, final String name) {
        // Laid out at 1080 by 1920 so that view holders exist for
        // findViewHolderForAdapterPosition.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        final RecapListAdapter adapter = (RecapListAdapter) list.getAdapter();
        // Rows are matched by furniture name among OTHER items; an AssertionError is thrown when
        // none matches.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            final TypedItem item = adapter.getItem(position);
            if (item.getType() == TypedItem.ItemType.OTHER && name.equals(((Configuration) item.getValue()).furniture().name())) {
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError("No row " + name);
    }

    /**
     * Depth-first search of the view tree, returning the first EditText it meets, or null when
     * there is none.
     */
    private static EditText editText(final View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
