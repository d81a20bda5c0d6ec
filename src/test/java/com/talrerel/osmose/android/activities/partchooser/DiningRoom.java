package com.talrerel.osmose.android.activities.partchooser;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Server data for runs from the launcher to the 3D screen: the stand-in's catalogue (stubs/server)
 * with a dining room added. The catalogue "Salle à manger" has the category "Repas", with "Tables"
 * (the table "Table Oslo", which has a 3D model, the one of its 3D structure, and a theme, "Noyer")
 * and "Chaises" (the chair "Chaise Nora"). Hand the folder to UserRun; add rows with {@link #add},
 * change a file with {@link #edit}, the table's accessory with {@link #glassTop}, the chair's 3D with
 * {@link #chairIn3D}.
 */
public final class DiningRoom {

    public static final long CATALOG = 3, MEALS = 30, TABLES = 31, CHAIRS = 32, TABLE = 110, CHAIR = 111,
            TABLE_STRUCTURE = 9;

    private DiningRoom() {
    }

    /** Copies stubs/server into the folder and adds the dining room; returns the folder. */
    public static File serverData(final File folder) throws IOException {
        FileUtils.copyDirectory(new File("stubs/server"), folder);
        // The table's model, in millimetres as the engine's scene: a box of 1 m (x and y from 0 to 1000,
        // z from -1000 to 0), which the camera frames (it frames only a model with volume); its points
        // are on its front face, z = 0
        FileUtils.writeStringToFile(new File(folder, "files/table.g3dj"), "{\"version\": [0, 1], \"id\": \"\","
                + " \"meshes\": [{\"attributes\": [\"POSITION\", \"NORMAL\"], \"vertices\": ["
                + " 0, 0, -1000, -0.58, -0.58, -0.58, 1000, 0, -1000, 0.58, -0.58, -0.58,"
                + " 1000, 1000, -1000, 0.58, 0.58, -0.58, 0, 1000, -1000, -0.58, 0.58, -0.58,"
                + " 0, 0, 0, -0.58, -0.58, 0.58, 1000, 0, 0, 0.58, -0.58, 0.58, 1000, 1000, 0, 0.58, 0.58, 0.58, 0, 1000, 0, -0.58, 0.58, 0.58],"
                + " \"parts\": [{\"id\": \"part1\", \"type\": \"TRIANGLES\", \"indices\": [4, 5, 6, 6, 7, 4, 1, 0, 3, 3, 2, 1,"
                + " 0, 4, 7, 7, 3, 0, 5, 1, 2, 2, 6, 5, 7, 6, 2, 2, 3, 7, 0, 1, 5, 5, 4, 0]}]}],"
                + " \"materials\": [{\"id\": \"mat1\", \"diffuse\": [0.8, 0.7, 0.6]}],"
                + " \"nodes\": [{\"id\": \"node1\", \"parts\": [{\"meshpartid\": \"part1\", \"materialid\": \"mat1\"}]}],"
                + " \"animations\": []}", StandardCharsets.UTF_8);
        add(folder, "catalogs.json", "{\"id\": 3, \"name\": \"Salle à manger\", \"short_name\": \"SAM\","
                + " \"description\": \"Dining room\", \"company_id\": 1, \"currency\": \"EUR\", \"price_coefficient\": 1,"
                + " \"measurement_system\": \"metric\", \"primary_category_id\": 30}");
        add(folder, "categories.json",
                "{\"id\": 30, \"parent_id\": -1, \"name\": \"Repas\", \"has_furnitures\": false, \"main_category\": true,"
                        + " \"catalog_id\": 3, \"position2\": 1}",
                "{\"id\": 31, \"parent_id\": 30, \"name\": \"Tables\", \"has_furnitures\": true, \"main_category\": false,"
                        + " \"catalog_id\": 3, \"position2\": 1}",
                "{\"id\": 32, \"parent_id\": 30, \"name\": \"Chaises\", \"has_furnitures\": true, \"main_category\": false,"
                        + " \"catalog_id\": 3, \"position2\": 2}");
        add(folder, "furnitures.json",
                "{\"id\": 110, \"reference\": \"TAB-01\", \"name\": \"Table Oslo\", \"short_description\": \"6 places\","
                        + " \"description\": \"Table de repas en chêne\", \"price\": 649.0, \"ecotax\": 4.0, \"x\": 180,"
                        + " \"y\": 75, \"z\": 90, \"position\": 1, \"categories\": [31], \"structure_id\": 9, \"dressing_id\": 5}",
                "{\"id\": 111, \"reference\": \"CHA-01\", \"name\": \"Chaise Nora\", \"short_description\": \"Chêne\","
                        + " \"description\": \"Chaise de repas en chêne\", \"price\": 89.0, \"ecotax\": 1.0, \"x\": 45,"
                        + " \"y\": 85, \"z\": 50, \"position\": 2, \"categories\": [32]}");
        add(folder, "structures.json", "{\"id\": 9, \"name\": \"Table\", \"price\": 0, \"catalog_id\": 3}");
        add(folder, "documents.json",
                "{\"id\": 720, \"type\": \"photo\", \"fileable_type\": \"furniture\", \"fileable_id\": 110,"
                        + " \"file_url\": \"{base}/files/sofa.jpg\", \"file_size\": 661, \"position\": 1}",
                "{\"id\": 721, \"type\": \"model\", \"fileable_type\": \"furniture\", \"fileable_id\": 110,"
                        + " \"file_url\": \"{base}/files/table.g3dj\", \"file_size\": 444, \"position\": 1}",
                "{\"id\": 722, \"type\": \"model\", \"fileable_type\": \"structure\", \"fileable_id\": 9,"
                        + " \"file_url\": \"{base}/files/table.g3dj\", \"file_size\": 444, \"position\": 1}",
                "{\"id\": 723, \"type\": \"photo\", \"fileable_type\": \"furniture\", \"fileable_id\": 111,"
                        + " \"file_url\": \"{base}/files/armchair.jpg\", \"file_size\": 659, \"position\": 1}");
        // The table's points (in its model's units): the point of information "I1" (the text "Bois")
        // and the configuration point "Plateau" on its anchor; the zone "Plateau" of its structure
        // takes the dressing's shade Noyer (+70). Prices are shown.
        final String points = "{\"anchor\": {\"female\": [{\"id\": \"A1\", \"name\": \"plateau\", \"POSITION\": [500, 1000, 0],"
                + " \"ROTATION\": [0, 0, 0, 1], \"location\": [\"plateau\"]}]}, \"poi\": {\"information\": [{\"id\": \"I1\","
                + " \"name\": \"Bois\", \"POSITION\": [250, 750, 0], \"ROTATION\": [0, 0, 0, 1]}], \"configuration\": [{\"id\":"
                + " \"P1\", \"name\": \"Plateau\", \"POSITION\": [750, 750, 0], \"ROTATION\": [0, 0, 0, 1], \"anchor_id\": \"plateau\"}]}}";
        FileUtils.writeStringToFile(new File(folder, "files/table.json"), points, StandardCharsets.UTF_8);
        add(folder, "documents.json", "{\"id\": 724, \"type\": \"anchor\", \"fileable_type\": \"structure\", \"fileable_id\": 9,"
                + " \"file_url\": \"{base}/files/table.json\", \"file_size\": " + points.length() + ", \"position\": 1}");
        add(folder, "pois.json", "{\"id\": 800, \"name\": \"Bois\", \"description\": \"Chêne massif\", \"catalog_id\": 3,"
                + " \"internal_pois\": [\"I1\"]}");
        add(folder, "zones.json", "{\"id\": 600, \"name\": \"Plateau\", \"material_ids\": [\"mat1\"], \"position\": 1}");
        add(folder, "zone_links.json", "{\"id\": 610, \"zone_id\": 600, \"document_id\": 722}");
        add(folder, "shades.json", "{\"id\": 410, \"name\": \"Noyer\", \"price\": 70, \"catalog_id\": 3, \"reference\": \"NOY\","
                + " \"position\": 3}");
        add(folder, "dressing_shade_links.json", "{\"id\": 620, \"dressing_id\": 5, \"zone_id\": 600, \"shade_id\": 410}");
        add(folder, "dressing_configuration.json", "{\"id\": 630, \"dressing_id\": 5, \"zone_id\": 600, \"override\": true}");
        // The dressing's theme "Noyer": the zone Plateau in Noyer
        add(folder, "themes.json", "{\"id\": 640, \"name\": \"Noyer\", \"reference\": \"TH-NOY\", \"price\": 0, \"dressing_id\": 5,"
                + " \"catalog_id\": 3, \"position\": 1}");
        add(folder, "theme_links.json", "{\"id\": 641, \"theme_id\": 640, \"zone_id\": 600, \"shade_id\": 410}");
        edit(folder, "companies.json", "\"visualization_mode\": \"viewer\"}", "\"visualization_mode\": \"viewer\", \"display_price\": true}");
        return folder;
    }

    /**
     * Table Oslo takes the accessory "Plateau verre" (+120, a glass top; the table's model as its own)
     * on its anchor "plateau", where its configuration point "Plateau" is.
     */
    public static void glassTop(final File data) throws IOException {
        add(data, "accessories.json", "{\"id\": 310, \"name\": \"Plateau verre\", \"description\": \"Plateau en verre\","
                + " \"price\": 120, \"ecotax\": 0, \"catalog_id\": 3, \"reference\": \"PLV-01\", \"position\": 1}");
        edit(data, "furnitures.json", "\"structure_id\": 9, \"dressing_id\": 5}", "\"structure_id\": 9, \"dressing_id\": 5,"
                + " \"accessory_links\": [{\"id\": 510, \"furniture_id\": 110, \"accessory_id\": 310, \"location_id\": \"plateau\","
                + " \"is_default\": false}]}");
        final String anchor = "{\"anchor\": {\"male\": {\"location\": [\"plateau\"]}}}";
        FileUtils.writeStringToFile(new File(data, "files/glass.json"), anchor, StandardCharsets.UTF_8);
        add(data, "documents.json",
                "{\"id\": 725, \"type\": \"model\", \"fileable_type\": \"accessory\", \"fileable_id\": 310,"
                        + " \"file_url\": \"{base}/files/table.g3dj\", \"file_size\": 444, \"position\": 1}",
                "{\"id\": 726, \"type\": \"anchor\", \"fileable_type\": \"accessory\", \"fileable_id\": 310,"
                        + " \"file_url\": \"{base}/files/glass.json\", \"file_size\": " + anchor.length() + ", \"position\": 1}");
    }

    /** Chaise Nora is shown in 3D too: it has a structure, "Chaise", and a model (the table's box). */
    public static void chairIn3D(final File data) throws IOException {
        add(data, "structures.json", "{\"id\": 10, \"name\": \"Chaise\", \"price\": 0, \"catalog_id\": 3}");
        edit(data, "furnitures.json", "\"categories\": [32]}", "\"categories\": [32], \"structure_id\": 10}");
        add(data, "documents.json",
                "{\"id\": 727, \"type\": \"model\", \"fileable_type\": \"furniture\", \"fileable_id\": 111,"
                        + " \"file_url\": \"{base}/files/table.g3dj\", \"file_size\": 444, \"position\": 1}",
                "{\"id\": 728, \"type\": \"model\", \"fileable_type\": \"structure\", \"fileable_id\": 10,"
                        + " \"file_url\": \"{base}/files/table.g3dj\", \"file_size\": 444, \"position\": 1}");
    }

    /** Replaces a text in one of the catalogue's files (catalogue/NAME), e.g. a flag of version.json. */
    public static void edit(final File data, final String name, final String from, final String to) throws IOException {
        final File file = new File(data, "catalogue/" + name);
        final String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        if (!json.contains(from)) {
            throw new IllegalArgumentException(name + " has no " + from);
        }
        FileUtils.writeStringToFile(file, json.replace(from, to), StandardCharsets.UTF_8);
    }

    /** Adds rows (JSON objects) to one of the catalogue's files (catalogue/NAME, made if missing). */
    public static void add(final File data, final String name, final String... rows) throws IOException {
        final File file = new File(data, "catalogue/" + name);
        final String json = file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim() : "[]";
        final StringBuilder added = new StringBuilder(json.substring(0, json.length() - 1).trim());
        for (final String row : rows) {
            added.append(added.charAt(added.length() - 1) == '[' ? "\n  " : ",\n  ").append(row);
        }
        FileUtils.writeStringToFile(file, added.append("\n]\n").toString(), StandardCharsets.UTF_8);
    }
}
