/*
 * Tests that SceneBuilder turns one configuration into a single 3D model and queues its files for
 * download. The configuration's structure holds a model, an anchor and a photo document, and an
 * extra texture document is passed alongside. The test checks the model count and the queued
 * downloads with their total size.
 */
package com.talrerel.osmose.core.configurator.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.data.LocalDatabaseFixture;
import com.talrerel.osmose.android.data.PlainModelApp;
import com.talrerel.osmose.core.model.ModelFixtures;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.core.report.AppFixtures;
import com.talrerel.osmose.core.scene.changes.SceneChanges;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SceneBuilderTest {

    @Before
    public void open() {
        new LocalDatabaseFixture().open();
        AppFixtures.init(new ModelFixtures.TestModelApp(), Model.files());
        PlainModelApp.install();
    }

    /**
     * Every document gets a URL built from its id and is filed under the structure type. Only the
     * id, file type and size vary between calls.
     */
    private static Document document(final long id, final FileType type, final long size) {
        return new Document(id, "http://files.example/" + id + ".bin", size, 0L, 0L, type, 4L,
                FileableType.FILEABLE_TYPE_STRUCTURE, Optional.<String>absent(), false);
    }

    @Test
    public void aConfigurationBecomesAModelAndItsMissingFilesAreQueued() {
        final Structure.StructureTempData data = new Structure.StructureTempData();
        data.initAsEmpty();
        final Structure structure = new Structure(data);
        structure.getTypedDatas().add(new TypedData(document(1L, FileType.MODEL, 100L), null));
        structure.getTypedDatas().add(new TypedData(document(2L, FileType.ANCHOR, 50L), null));
        // Photos are not part of the 3D model.
        structure.getTypedDatas().add(new TypedData(document(3L, FileType.PHOTO, 999L), null));
        // Furniture 4 gets a default configuration, and the structure is then attached to it by
        // hand.
        final Configuration configuration = ModelFixtures.configuration(ModelFixtures.furniture(4L, "10", "1"));
        configuration.setStructure(structure);

        // Only the configuration list and the trailing extra documents are filled. The other
        // collections are empty, and the final flag is true.
        final SceneChanges changes = SceneBuilder.buildScene(
                Lists.newArrayList(configuration), Collections.emptyMap(), Collections.emptyMap(),
                Collections.<Configuration>emptyList(), Collections.emptyMap(), Collections.emptyMap(),
                Lists.newArrayList(document(5L, FileType.TEXTURE, 25L)), true);

        assertTrue(changes.hasModels());
        assertEquals(1, changes.models.size());
        // A configuration with a plain structure yields a regular model and no extended one.
        assertEquals(0, changes.extendedModels.size());
        // Model and anchor of the structure plus the extra document are still to download.
        assertEquals(3, changes.downloads.size());
        // 100 (model) + 50 (anchor) + 25 (texture) = 175. The photo's 999 is not counted.
        assertEquals(175L, changes.totalSize());
    }
}
