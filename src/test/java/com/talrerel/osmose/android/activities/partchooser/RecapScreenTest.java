package com.talrerel.osmose.android.activities.partchooser;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CartActivity;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.adapters.RecapListAdapter;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.configurator.model.ConfiguratorModel;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.loader.ConfiguratorOpener;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.stubs.server.CatalogueServer;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.screen.HeadlessEngine;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recap of the 3D configurator, as its cart button opens it over the scene of a sofa and an
 * armchair (VisualizationActivity, its renderer on libGDX's headless backend).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TalrerelApplication.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
        shadows = VisualizationScreenTest.ShadowAndroidGraphics.class)
public class RecapScreenTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private CatalogueServer server;
    private Application app;
    private HeadlessEngine engine;

    @Before
    public void startServer() throws Exception {
        final File data = folder.newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server"), data);
        // Only the slides on the home screen
        edit(data, "version.json", "{\"id\": 1,", "{\"id\": 1, \"display_primary_button\": false,");
        // The sofa's 3D structure, also the armchair's
        edit(data, "furnitures.json", "{\"id\": 100,", "{\"id\": 100, \"structure_id\": 7,");
        edit(data, "furnitures.json", "{\"id\": 101,", "{\"id\": 101, \"structure_id\": 8,");
        FileUtils.writeStringToFile(new File(data, "catalogue/structures.json"),
                "[{\"id\": 7, \"name\": \"Sofa\", \"price\": 0, \"catalog_id\": 1},"
                + " {\"id\": 8, \"name\": \"Armchair\", \"price\": 0, \"catalog_id\": 1}]", StandardCharsets.UTF_8);
        edit(data, "documents.json", "\n]", ",\n  {\"id\": 706, \"type\": \"model\", \"fileable_type\": \"structure\","
                + " \"fileable_id\": 7, \"file_url\": \"{base}/files/sofa.g3dj\", \"file_size\": 444, \"position\": 1},"
                + "\n  {\"id\": 707, \"type\": \"model\", \"fileable_type\": \"structure\","
                + " \"fileable_id\": 8, \"file_url\": \"{base}/files/sofa.g3dj\", \"file_size\": 444, \"position\": 1}\n]");
        server = new CatalogueServer(0, data).start();
        System.setProperty("talrerel.api.url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        final CacheService service = Robolectric.setupService(CacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class), service.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Repositories.instance.cache.refreshAsync(Optional.absent(), error -> { throw new AssertionError(error); });
    }

    @After
    public void stop() throws Exception {
        if (engine != null) {
            engine.stop();
            CommandFactory.instance = null;
        }
        final ProjectPresenter presenter = (ProjectPresenter) AppController.getPricingService();
        if (presenter != null && presenter.cameraState.scheduler.timer != null) {
            presenter.cameraState.scheduler.timer.cancel();
        }
        server.stop();
        System.clearProperty("talrerel.api.url");
    }

    @Test
    public void bothConfigurationsAreAddedToTheCartUnderTheNameAsked() throws Exception {
        final MainVisualizationFragment main = openSofaAndArmchair();
        final RecapFragment recap = openRecap(main);
        final RecyclerView list = recap.getView().findViewById(R.id.recycler);
        runUntil(() -> names(list).size() == 2);

        // Both checked: the project is named before it goes to the cart
        recap.getView().findViewById(R.id.fragment_recap_second_button).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.findViewById(android.R.id.content)).setText("Salon Durand");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        runUntil(() -> cart().size() == 2);
        assertEquals("Salon Durand", cart().get(0).project().name());
        runUntil(() -> startedActivity(CartActivity.class) != null);
    }

    @Test
    public void anUncheckedConfigurationStaysOutOfTheCartAndNeedsNoName() throws Exception {
        final MainVisualizationFragment main = openSofaAndArmchair();
        final RecapFragment recap = openRecap(main);
        final RecyclerView list = recap.getView().findViewById(R.id.recycler);
        runUntil(() -> names(list).size() == 2);

        row(list, "Fauteuil Mia").<CheckBox>findViewById(R.id.item_recap_configuration_check).setChecked(false);
        idle();
        recap.getView().findViewById(R.id.fragment_recap_second_button).performClick();
        runUntil(() -> cart().size() == 1);
        assertEquals("Canapé Lina", cart().get(0).getConfiguration().furniture().name());
    }

    @Test
    public void withNothingCheckedTheCartButtonIsDisabled() throws Exception {
        final MainVisualizationFragment main = openSofaAndArmchair();
        final RecapFragment recap = openRecap(main);
        final RecyclerView list = recap.getView().findViewById(R.id.recycler);
        runUntil(() -> names(list).size() == 2);
        for (final String name : new String[] {"Canapé Lina", "Fauteuil Mia"}) {
            row(list, name).<CheckBox>findViewById(R.id.item_recap_configuration_check).setChecked(false);
            idle();
        }
        assertFalse(recap.getView().findViewById(R.id.fragment_recap_second_button).isEnabled());
        // The open cart button stays
        assertTrue(recap.getView().findViewById(R.id.fragment_recap_first_button).isEnabled());
    }

    // -----------------------------------------------------------------------------------------------

    private static List<ProjectRecapView> cart() {
        return Repositories.cart().contentAsObservable().toList().blockingGet();
    }

    private RecapFragment openRecap(final MainVisualizationFragment main) throws InterruptedException {
        AppController.getPricingService().onAction(ActionListener.UiAction.CART);
        runUntil(() -> main.getChildFragmentManager().findFragmentByTag("tooladdtocart_fragment_tag") != null
                && main.getChildFragmentManager().findFragmentByTag("tooladdtocart_fragment_tag").getView() != null);
        return (RecapFragment) main.getChildFragmentManager().findFragmentByTag("tooladdtocart_fragment_tag");
    }

    private Intent startedActivity(final Class<?> type) {
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Signs in on the launcher, opens the sofa as its datasheet's visualize button does, then adds
     * the armchair to its scene.
     */
    private MainVisualizationFragment openSofaAndArmchair() throws Exception {
        final SplashScreenActivity launcher = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        runUntil(() -> launcher.findViewById(R.id.splashscreen_login_container).getVisibility() == View.VISIBLE);
        ((EditText) launcher.findViewById(R.id.splashscreen_login)).setText(CatalogueServer.LOGIN);
        ((EditText) launcher.findViewById(R.id.splashscreen_password)).setText(CatalogueServer.PASSWORD);
        launcher.findViewById(R.id.splashscreen_login_button).performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // the home screen's help is someone else's
        AppPreferences.setHelpEnabled(false);
        final Intent homeIntent = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        idle();

        final List<Throwable> errors = new ArrayList<>();
        ConfiguratorOpener.openConfigurationById(new DisposableMap(), 100L, Optional.absent(),
                ProjectState.LoadMode.CLEAN_LOAD_CONFIG, Optional.absent(), errors::add);
        runUntil(() -> !errors.isEmpty() || shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(errors.toString(), errors.isEmpty());
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VisualizationActivity.class.getName(), intent.getComponent().getClassName());

        final VisualizationActivity activity = Robolectric.buildActivity(VisualizationActivity.class, intent).setup().get();
        idle();
        final MainVisualizationFragment main = (MainVisualizationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("MainVisualizationFragmentTag");
        final VisualizationFragment gl = (VisualizationFragment) main.getChildFragmentManager()
                .findFragmentByTag("VisualizationFragmentTag");
        final Field renderer = VisualizationFragment.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        engine = new HeadlessEngine((VisualizationListener) renderer.get(gl), null);
        final ProjectPresenter presenter = (ProjectPresenter) AppController.getPricingService();
        runUntil(() -> presenter.loader.state == ConfiguratorModel.ConfiguratorState.DISPLAYED
                && main.displayedMode != null);

        runUntil(() -> presenter.getState().currentState.project.basicConfigurations().size() == 1);
        // The armchair joins the sofa in the project the scene shows
        final List<Configuration> armchair = new ArrayList<>();
        com.talrerel.osmose.core.loader.ConfigurationLoader.loadConfiguration(101L, Optional.absent(), new DisposableMap(),
                armchair::add, errors::add);
        runUntil(() -> !armchair.isEmpty() || !errors.isEmpty());
        if (!errors.isEmpty()) {
            throw new AssertionError(errors.get(0));
        }
        armchair.get(0).setInstanceId(1000L);
        presenter.getState().currentState.project.addConfiguration(armchair.get(0));
        assertEquals(2, presenter.getState().currentState.project.basicConfigurations().size());
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    /** The names of the configurations the recap list shows. */
    private static List<String> names(final RecyclerView list) {
        final List<String> names = new ArrayList<>();
        final RecapListAdapter adapter = list == null ? null : (RecapListAdapter) list.getAdapter();
        for (int position = 0; adapter != null && position < adapter.getItemCount(); position++) {
            final TypedItem item = adapter.getItem(position);
            if (item.getType() == TypedItem.ItemType.OTHER) {
                names.add(((Configuration) item.getValue()).furniture().name());
            }
        }
        Collections.sort(names);
        return names;
    }

    private static View row(final RecyclerView list, final String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        final RecapListAdapter adapter = (RecapListAdapter) list.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            final TypedItem item = adapter.getItem(position);
            if (item.getType() == TypedItem.ItemType.OTHER && name.equals(((Configuration) item.getValue()).furniture().name())) {
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError("No row " + name);
    }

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

    private static void edit(final File data, final String name, final String from, final String to) throws Exception {
        final File file = new File(data, "catalogue/" + name);
        final String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        if (!text.contains(from)) {
            throw new AssertionError(from + " not in " + name);
        }
        FileUtils.writeStringToFile(file, text.replace(from, to), StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the engine and the loads go on on other threads, for at most 60 s. */
    private void runUntil(final BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (engine != null) {
                engine.frames(1);
            }
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
