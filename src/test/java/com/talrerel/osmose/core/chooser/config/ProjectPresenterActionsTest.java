/*
 * Drives the project presenter through UI actions, mode changes, view-state timeouts and renderer
 * settings. openPresenter, public so other tests can reuse it, fills a catalogue and initialises
 * fixtures. It then wraps the fixture settings in a proxy that answers some calls itself and
 * rebuilds the app controller from an ApplicationContext proxy, before restoring and resuming the
 * presenter. Each test here gets a presenter with no extra answers. close cancels the camera
 * scheduler's timer when one exists, so no pending timeout outlives the test.
 */
package com.talrerel.osmose.core.chooser.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.android.data.CatalogCacheFixture;
import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.core.analytics.AnalyticsSink;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.analytics.ApplicationContext;
import com.talrerel.osmose.core.configurator.model.ArStateMachine;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.loaders.CatalogLoadersTest;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.report.AppFixtures;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandQueue;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetContrastCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetLuminosityCommand;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.SetSaturationCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProjectPresenterActionsTest {

    private ProjectPresenter presenter;

    /**
     * The presenter the app controller builds over the test catalogue, restored and resumed as the
     * platform does, with settings answering from the given values (by method name) else as
     * AppFixtures' settings do.
     */
    public static ProjectPresenter openPresenter(final Map<String, Object> answers) {
        // Delegates with projects set to false, so only a standalone catalogue cache is filled and
        // no project database is opened.
        return openPresenter(answers, false);
    }

    /** The same, with the local database of projects opened too when asked. */
    public static ProjectPresenter openPresenter(final Map<String, Object> answers, final boolean projects) {
        // With projects, the local database is opened and its cache database filled. Otherwise a
        // separate catalogue cache fixture is filled.
        if (projects) {
            new LocalDatabaseFixture().open();
            CatalogLoadersTest.fillCatalogue(StorageProvider.instance.cacheDatabase);
        } else {
            CatalogLoadersTest.fillCatalogue(new CatalogCacheFixture().open());
        }
        AppFixtures.init(new PlainModelApp(), Model.files());
        // Kept so that calls the proxy does not answer are forwarded to the settings AppFixtures
        // installed.
        final AppSettings recording = AppController.getSettings();
        final AppSettings settings = (AppSettings) Proxy.newProxyInstance(AppSettings.class.getClassLoader(),
                new Class<?>[] {AppSettings.class}, (proxy, method, args) -> {
                    // This check runs before the answers lookup, so getPriceConfig always returns
                    // REQUIRED, even if the answers map holds an entry for it.
                    if (method.getName().equals("getPriceConfig")) {
                        return PhotoRequirement.REQUIRED;
                    }
                    if (answers.containsKey(method.getName())) {
                        return answers.get(method.getName());
                    }
                    // The call is forwarded by reflection, which wraps any exception thrown by the
                    // recorded settings in InvocationTargetException.
                    return method.invoke(recording, args);
                });
        // getAction returns the settings proxy, getModels and getFiles return the model and the
        // files, and getAnalytics returns a sink proxy that returns null for every call. Any other
        // method returns null.
        AppController.init((ApplicationContext) Proxy.newProxyInstance(ApplicationContext.class.getClassLoader(),
                new Class<?>[] {ApplicationContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAction":
                            return settings;
                        case "getModels":
                            return Model.instance();
                        case "getFiles":
                            return Model.files();
                        case "getAnalytics":
                            return Proxy.newProxyInstance(AnalyticsSink.class.getClassLoader(),
                                    new Class<?>[] {AnalyticsSink.class}, (sink, call, values) -> null);
                        default:
                            return null;
                    }
                }));
        // The same presenter instance is restored from an empty state map, resumed and returned.
        final ProjectPresenter presenter = (ProjectPresenter) AppController.getPricingService();
        presenter.restoreState(new HashMap<Enum, Serializable>());
        presenter.resume();
        return presenter;
    }

    @Before
    public void open() {
        presenter = openPresenter(new HashMap<String, Object>());
    }

    @After
    public void close() {
        // The timer is null when none was created, so it is cancelled only when present.
        if (presenter.cameraState.scheduler.timer != null) {
            presenter.cameraState.scheduler.timer.cancel();
        }
    }

    @Test
    public void actionsReachTheToolboxAndSwitchModes() {
        // ADD_FURNITURE toggles the toolbox: the first call opens CATALOG and the second closes it
        // to NO_TOOLBOX.
        presenter.onAction(ActionListener.UiAction.ADD_FURNITURE);
        assertEquals(Toolbox.ToolboxMode.CATALOG, presenter.toolbox.mode);
        presenter.onAction(ActionListener.UiAction.ADD_FURNITURE);
        assertEquals(Toolbox.ToolboxMode.NO_TOOLBOX, presenter.toolbox.mode);
        // The synced version does not license the cart: CART closes the toolbox.
        presenter.onAction(ActionListener.UiAction.SETTINGS);
        presenter.onAction(ActionListener.UiAction.CART);
        assertEquals(Toolbox.ToolboxMode.NO_TOOLBOX, presenter.toolbox.mode);

        assertEquals(Mode3d.VIEWER, presenter.state.mode);
        // SWITCH_3D toggles between VIEWER and AR.
        presenter.onAction(ActionListener.UiAction.SWITCH_3D);
        assertEquals(Mode3d.AR, presenter.state.mode);
        presenter.onAction(ActionListener.UiAction.SWITCH_3D);
        assertEquals(Mode3d.VIEWER, presenter.state.mode);
        // Verticality is entered from the frozen photo only.
        presenter.onAction(ActionListener.UiAction.VERTICALITY_BEGIN);
        assertEquals(Mode3d.VIEWER, presenter.state.mode);
        // setMode returns true when the mode changes and false when it is already that mode, as
        // the second FREEZE call shows.
        assertTrue(presenter.setMode(Mode3d.FREEZE));
        assertFalse(presenter.setMode(Mode3d.FREEZE));
        presenter.onAction(ActionListener.UiAction.VERTICALITY_BEGIN);
        assertEquals(Mode3d.VERTICALITY, presenter.state.mode);
        // Without AR, the frozen photo switches back to the 360 viewer.
        presenter.setMode(Mode3d.FREEZE);
        presenter.onAction(ActionListener.UiAction.SWITCH_3D);
        assertEquals(Mode3d.VIEWER, presenter.state.mode);
    }

    @Test
    public void anOpen360ViewTimesOutToIdle() {
        final ArStateMachine machine = presenter.cameraState;
        // Entering VIEW_360_OPENED is expected to schedule exactly one timeout task in the
        // scheduler's task map.
        machine.setViewState(ArStateMachine.ViewState.VIEW_360_OPENED);
        assertEquals(ArStateMachine.ViewState.VIEW_360_OPENED, presenter.state.loadingState);
        assertEquals(1, machine.scheduler.tasks.size());

        // The timer's task, run as it would be after 16 seconds.
        machine.scheduler.tasks.values().iterator().next().run();
        // Running the task sets the state to IDLE and leaves the task map empty.
        assertEquals(ArStateMachine.ViewState.IDLE, presenter.state.loadingState);
        assertTrue(machine.scheduler.tasks.isEmpty());

        // Tracking states map onto view states; another view state cancels the timeout.
        machine.setViewState(ArStateMachine.ViewState.VIEW_360_OPENED);
        presenter.onTrackingStateChanged(com.talrerel.osmose.tracking.TrackingObservables.ArState.AR_FOLLOWING);
        assertEquals(ArStateMachine.ViewState.AR_STABILIZED, presenter.state.loadingState);
        assertTrue(machine.scheduler.tasks.isEmpty());
        // In the AR_STABILIZED state, capture is expected to be allowed.
        assertTrue(presenter.captureHandlers.captureAllowed);
    }

    @Test
    public void theRendererSettingsReachTheRenderer() {
        final CommandQueue queue = new CommandQueue();
        // The commands are captured by installing a factory over a local queue. The finally block
        // resets the static instance, so later code does not keep using this test's factory.
        CommandFactory.instance = new CommandFactory(queue);
        try {
            // What the settings' contrast, luminosity and saturation sliders call.
            presenter.reset();
            presenter.save();
            presenter.close();
        } finally {
            CommandFactory.instance = null;
        }
        // removeFirst reads the queue in insertion order: contrast first, then luminosity, then
        // saturation.
        assertTrue(queue.pending.removeFirst() instanceof SetContrastCommand);
        assertTrue(queue.pending.removeFirst() instanceof SetLuminosityCommand);
        assertTrue(queue.pending.removeFirst() instanceof SetSaturationCommand);
    }
}
