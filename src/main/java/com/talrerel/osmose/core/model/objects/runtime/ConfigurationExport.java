/*
 * Turns one configuration into a flat list of export items that describe a folder tree: the
 * structure first, then each accessory or shade attached to it, nested below. exportDataFor
 * creates a one-shot instance that only carries the configuration through the recursion.
 * exportData picks a root folder under the downloads directory and starts generateItems at the
 * structure with relationship id -1. Each visited node adds one item listing its typed-data
 * documents. For each attached part and each of that part's 3D targets, it writes a "filename ->
 * target" line into the parent's item and recurses into a subfolder of that name.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.objects.server.BasePart;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.core.util.PriceFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Utility class used to generate files for the export of a configuration. */
public class ConfigurationExport implements Serializable {

    /**
     * The folder-name prefixes keep accessory and shade subfolders apart when they point at the
     * same target reference.
     */
    private static final String ACCESSORY_PREFIX = "accessory_";
    private static final String SHADE_PREFIX = "shade_";

    /** Export items for the given configuration. */
    public static List<ExportItem> exportDataFor(Configuration configuration) {
        return new ConfigurationExport(configuration).exportData();
    }

    private final Configuration configuration;

    private ConfigurationExport(Configuration configuration) {
        this.configuration = configuration;
    }

    private List<ExportItem> exportData() {
        // An empty reference falls back to "noref", so the root folder always has a name.
        String rootFolderName =
                configuration.reference().isEmpty()
                        ? "noref"
                        : configuration.reference();
        String rootFolder =
                Model.files()
                        .externalFileFor(
                                ExternalDirectoryType.DOWNLOADS,
                                rootFolderName);
        List<ExportItem> exported = Lists.newArrayList();
        // The structure is visited with relationship id -1, which is passed as the parent key to
        // accessoriesOnParent and shadesOnParent to find the parts at the top level.
        generateItems(
                exported,
                configuration.structure().getReference(),
                configuration.structure(),
                Optional.of(-1L),
                rootFolder);
        return exported;
    }

    private void generateItems(
            List<ExportItem> exported,
            String itemReference,
            TypedDataable item,
            Optional<Long> partRelationshipId,
            String folder) {
        List<BasePart> genericParts = Lists.newArrayList();
        // Children are collected only when a relationship id is given. Shades are recursed into
        // with an absent id, so a shade gets its own item but never any children.
        if (partRelationshipId.isPresent()) {
            genericParts.addAll(
                    configuration.accessoriesOnParent(partRelationshipId.get()));
            genericParts.addAll(
                    configuration.shadesOnParent(partRelationshipId.get()));
        }
        // The item is added to the list before its children are visited, so a parent always comes
        // before its descendants. Its matching lines are appended to the same object afterwards,
        // while the loop below runs.
        ExportItem item3dData = new ExportItem(folder, itemReference);
        for (TypedData data : item.getTypedDatas()) {
            item3dData.files.add(Model.files().fileNoDownload(data.document()));
        }
        exported.add(item3dData);
        for (BasePart part : genericParts) {
            List<String> targets;
            String partPrefix;
            Optional<Long> partRelationshipIdOpt;

            targets = part.relationship().location().targetsFor3D;
            // Any part type other than accessory is handled as a shade.
            if (part.partType().equals(ModelType.accessory)) {
                partPrefix = ACCESSORY_PREFIX;
                partRelationshipIdOpt =
                        Optional.of(part.relationship().id());
            } else {
                partPrefix = SHADE_PREFIX;
                partRelationshipIdOpt = Optional.absent();
            }
            // One subtree is produced per target, so a part with two targets is exported twice,
            // once in each target's folder.
            for (String targetReference : targets) {
                // For an accessory targeting "T1", the subfolder and the matching line both use
                // sanitizeName("accessory_T1").
                String filename =
                        PriceFormat.sanitizeName(
                                partPrefix + targetReference);
                item3dData.addMatchingFor(filename, targetReference);
                generateItems(
                        exported,
                        part.reference(),
                        part,
                        partRelationshipIdOpt,
                        Model.files().file(folder, filename));
            }
        }
    }

    /** All data items needed to export an object of the 3D editor. */
    public static class ExportItem {

        /**
         * The folder that holds this item's text file and its documents.
         */
        public final String folder;
        /**
         * The name of the text file that describes the item.
         */
        public final String fileName;
        /**
         * A set, so a document referenced twice by the same item is listed once.
         */
        public final Set<String> files = Sets.newHashSet();
        /**
         * The content starts with an item_reference line; addMatchingFor then adds one line per
         * child folder.
         */
        private final StringBuilder fileContent =
                new StringBuilder(/* Optimization. */ 150);

        private ExportItem(String parentFolder, String itemReference) {
            this.folder = parentFolder;
            // For reference "R" the file name is "__" + sanitizeName("R") + ".txt".
            this.fileName = "__" + PriceFormat.sanitizeName(itemReference) + ".txt";
            this.fileContent.append("item_reference : ")
                    .append(itemReference)
                    .append('\n');
        }

        /**
         * Adds a "filename -> target" line that links a child subfolder to the target it was built
         * for.
         */
        private void addMatchingFor(String filename, String target) {
            fileContent.append(filename)
                    .append(" -> ")
                    .append(target)
                    .append('\n');
        }

        public final String fileContent() {
            return fileContent.toString();
        }
    }
}
