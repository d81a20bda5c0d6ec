/*
 * Drives one furniture through the presenter and a headless engine under Robolectric. The test
 * opens a presenter with fixed answers and starts an engine in viewer mode. It then swaps the
 * model's file layer for a proxy that copies "downloads" from the test resources. Next it adds a
 * configuration whose structure names two documents, waits for the configurator to reach
 * DISPLAYED, and checks the downloads and the scene item. Finally it selects and removes that
 * item. The Model file layer, CommandFactory.instance and a presenter timer outlive the test, so
 * the @After method restores or clears each of them.
 */
package com.talrerel.osmose.visualization.gdxengine.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.chooser.config.ProjectPresenterActionsTest;
import com.talrerel.osmose.core.configurator.model.ConfiguratorModel;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.model.ModelFixtures;
import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A furniture added to the project through the presenter: its missing files are downloaded, it
 * is added to the running engine, then removed from it once selected.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectLoadingJobTest {

    /**
     * These are fields rather than locals so that stop() can undo them even when the test fails
     * part way; any still null was never reached, and stop() skips it.
     */
    private HeadlessEngine engine;
    private ProjectPresenter presenter;
    private FileApp files;

    @After
    public void stop() throws Exception {
        if (files != null) {
            // Puts back the file layer saved before the proxy was installed, keeping the current
            // model instance and controller.
            Model.initialize(Model.instance(), files, Model.controller());
        }
        // The camera scheduler's timer is cancelled so it does not keep running after the test; it
        // is checked for null first.
        if (presenter != null && presenter.cameraState.scheduler.timer != null) {
            presenter.cameraState.scheduler.timer.cancel();
        }
        if (engine != null) {
            engine.stop();
            // the engine's factory outlives it; later tests in this sandbox run without an engine
            CommandFactory.instance = null;
        }
    }

    /**
     * Every document built here belongs to structure 4, and only id, url and type vary. The cached
     * file name is derived from the type, the fileable type and that same 4.
     */
    private static Document document(final long id, final String url, final FileType type) {
        // the folder as the document table fills it in when syncing
        return new Document(id, url, 100L, 0L, 0L, type, 4L, FileableType.FILEABLE_TYPE_STRUCTURE,
                FileCache.cachedFileName(type, FileableType.FILEABLE_TYPE_STRUCTURE, 4L), false);
    }

    /** Waits until the configurator has settled, the engine rendering meanwhile. */
    private void settle() throws Exception {
        engine.framesUntil(() -> presenter.loader.state == ConfiguratorModel.ConfiguratorState.DISPLAYED);
    }

    @Test
    public void aFurnitureIsDownloadedShownAndRemoved() throws Exception {
        final Map<String, Object> answers = new HashMap<>();
        answers.put("getNumericSetting", java.math.BigDecimal.ONE);
        answers.put("getScreenOrigin", new Vector2());
        answers.put("getMaxRecentItems", 10);
        // The map is handed to the presenter fixture as it stands, together with true.
        presenter = ProjectPresenterActionsTest.openPresenter(answers, true);
        engine = new HeadlessEngine(RenderMode.RENDER_MODE_VIEWER, 1);

        // the files layer downloads from the test resources instead of the network
        final File resources = new File(getClass().getResource("/com/talrerel/osmose/visualization/gdxengine").toURI());
        // The real layer is kept both as the proxy's delegate and so stop() can reinstall it.
        files = Model.files();
        // A copy-on-write list lets the proxy record urls and the test read the count without
        // extra locking, whichever thread calls download.
        final List<String> downloaded = new CopyOnWriteArrayList<>();
        Model.initialize(Model.instance(), (FileApp) Proxy.newProxyInstance(FileApp.class.getClassLoader(),
                new Class<?>[] {FileApp.class}, (proxy, method, args) -> {
                    if (method.getName().equals("download")) {
                        final String url = (String) args[0];
                        downloaded.add(url);
                        Files.copy(new File(resources, url.substring(url.lastIndexOf('/') + 1)), new File((String) args[1]));
                        return null;
                    }
                    return method.invoke(files, args);
                }), Model.controller());

        final Structure.StructureTempData data = new Structure.StructureTempData();
        data.initAsEmpty();
        final Structure structure = new Structure(data);
        // Ids 1 and 2 are the keys checked later in the documents' exists cache; the urls only
        // need to end in a resource file name.
        structure.getTypedDatas().add(new TypedData(document(1L, "http://files.example/box.g3dj", FileType.MODEL), null));
        structure.getTypedDatas().add(new TypedData(document(2L, "http://files.example/cupboard.json", FileType.ANCHOR), null));
        // The furniture fixture gets its data (10L, "10", "1") from ModelFixtures, and the
        // structure above replaces the configuration's own.
        final Configuration configuration = ModelFixtures.configuration(ModelFixtures.furniture(10L, "10", "1"));
        configuration.setStructure(structure);

        // the view enables the scene (the engine is then ready), then the furniture is added
        presenter.setEnabled(true);
        presenter.addConfigurations(Lists.newArrayList(configuration));
        settle();
        // both missing files were fetched and their documents marked downloaded
        assertEquals(2, downloaded.size());
        // getIfPresent gives null when nothing is cached, so this needs an entry set to true for
        // each id.
        assertEquals(Boolean.TRUE, DataLayerFactory.documents().existsCache.getIfPresent(1L));
        assertEquals(Boolean.TRUE, DataLayerFactory.documents().existsCache.getIfPresent(2L));
        // The instance id comes from the project's first configuration, the only one added.
        final long instanceId = presenter.state.currentState.project.basicConfigurations().iterator().next().instanceId();
        assertNotNull(CommandFactory.instance.context.sceneModel.findItemById(instanceId));

        // selected, then removed
        presenter.state.currentState.configurationIds.add(instanceId);
        presenter.onAction(ActionListener.UiAction.REMOVE_FURNITURE);
        settle();
        // Three more frames are rendered after settling before the scene is checked for the item.
        engine.frames(3);
        assertNull(CommandFactory.instance.context.sceneModel.findItemById(instanceId));
        // Both the scene and the project must have dropped the furniture.
        assertTrue(presenter.state.currentState.project.basicConfigurations().isEmpty());
    }
}
