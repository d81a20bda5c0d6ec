/*
 * Defines the lifecycle contract a screen follows inside a catalog activity host, plus two lookup
 * types. ScreenDestination names each place a screen can appear and maps it to a controller key
 * and a drawer flag, while ControllerKeys holds the integer keys. Several destinations share one
 * key, so a key identifies a controller, not a single placement. attach ties a screen to its host.
 */
package com.talrerel.osmose.android.mvp.screens;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.CatalogActivityHost;

/**
 * A screen attached to a {@link CatalogActivityHost}.
 */
public interface ActivityScreen {
    /**
     * Ties the screen to a parent {@link CatalogActivityHost}.
     *
     * @param newActivity A {@link CatalogActivityHost}.
     */
    void attach(CatalogActivityHost newActivity);

    void onCreateScreen();

    /** Releases what the screen holds when its activity is destroyed. */
    void onDestroyScreen();

    /** Restores the state from the input bundle. */
    void onRestore(Bundle savedInstanceState);

    void onResumeScreen();

    /** Saves the state into the given bundle. */
    void onSave(Bundle outState);

    void onPauseScreen();

    void onStopScreen();

    void onStop();

    /** @return whether this screen is active. */
    boolean isActive();

    /** Identifies where screens are shown, with their controller key. */
    enum ScreenDestination {
        /**
         * Each constant pairs a controller key with whether the screen is shown in the drawer; for
         * example CATALOG_IN_DRAWER gives key 4 and true, while CATALOG_IN_ACTIVITY gives key 4
         * and false.
         */
        BARCODES(ControllerKeys.BARCODES, false),
        BOOKMARKS_IN_ACTIVITY(ControllerKeys.BOOKMARKS, false),
        BOOKMARKS_IN_DRAWER(ControllerKeys.BOOKMARKS, true),
        CART_IN_ACTIVITY(ControllerKeys.CART, false),
        CATALOG_IN_ACTIVITY(ControllerKeys.CATALOG, false),
        CATALOG_IN_DRAWER(ControllerKeys.CATALOG, true),
        CATALOG_SEARCH_IN_DRAWER(ControllerKeys.CATALOG, true),
        /**
         * Home primary and secondary, and both visualization entries, use the catalog key with no
         * drawer, so only the enum constant tells them apart.
         */
        CATALOG_IN_HOME_PRIMARY(ControllerKeys.CATALOG, false),
        CATALOG_IN_HOME_SECONDARY(ControllerKeys.CATALOG, false),
        CATALOG_IN_VISUALIZATION(ControllerKeys.CATALOG, false),
        CATALOG_REPLACEMENT_IN_VISUALIZATION(ControllerKeys.CATALOG, false),
        CHOOSER_ACCESSORIES(ControllerKeys.CHOOSER_ACCESSORIES, false),
        CHOOSER_SHADES(ControllerKeys.CHOOSER_SHADES, false),
        DATASHEET_IN_ACTIVITY(ControllerKeys.DATASHEET, false),
        DATASHEET_IN_DRAWER(ControllerKeys.DATASHEET, true),
        DATASHEET_SEARCH_IN_DRAWER(ControllerKeys.DATASHEET, true),
        DATASHEET_IN_VISUALIZATION(ControllerKeys.DATASHEET, false),
        DATASHEET_REPLACEMENT_IN_VISUALIZATION(ControllerKeys.DATASHEET, false),
        CHOOSER_THEMES(ControllerKeys.CHOOSER_THEMES, false),
        /**
         * The three recap destinations share key 9, so code keyed on the controller alone cannot
         * tell them apart.
         */
        RECAP_CART(ControllerKeys.RECAP, false),
        RECAP_ONLY(ControllerKeys.RECAP, false),
        RECAP_SEND(ControllerKeys.RECAP, false),
        HOME(ControllerKeys.HOME, false),
        PROJECTS_IN_ACTIVITY(ControllerKeys.PROJECTS, false),
        PROJECTS_IN_DRAWER(ControllerKeys.PROJECTS, true),
        SENDER_IN_ACTIVITY(ControllerKeys.SENDER, false),
        SETTINGS_IN_ACTIVITY(ControllerKeys.SETTINGS, false),
        SETTINGS_IN_VISUALIZATION(ControllerKeys.SETTINGS, false),
        VISUALIZATION(ControllerKeys.VISUALIZATION, false);

        private final int controllerKey;
        private final boolean isInDrawer;

        ScreenDestination(final int controllerKey, final boolean isInDrawer) {
            this.controllerKey = controllerKey;
            this.isInDrawer = isInDrawer;
        }

        /**
         * Returns a ControllerKeys value, not the ordinal, so reordering the constants does not
         * change it.
         */
        public final int key() {
            return controllerKey;
        }

        public final boolean isInDrawer() {
            return isInDrawer;
        }
    }
    /** Identifies controllers. */
    final class ControllerKeys {
        /**
         * Keys run from 1 to 14 with no gaps or repeats; a new key needs a distinct value and an
         * entry in ALL_KEYS, or values() will miss it.
         */
        public static final int BARCODES = 1;
        public static final int BOOKMARKS = 2;
        public static final int CART = 3;
        public static final int CATALOG = 4;
        public static final int CHOOSER_ACCESSORIES = 5;
        public static final int CHOOSER_SHADES = 6;
        public static final int CHOOSER_THEMES = 7;
        public static final int DATASHEET = 8;
        public static final int RECAP = 9;
        public static final int HOME = 10;
        public static final int PROJECTS = 11;
        public static final int SENDER = 12;
        public static final int SETTINGS = 13;
        public static final int VISUALIZATION = 14;

        /**
         * Kept in the same order as the constants; values() hands out a clone, so callers cannot
         * change this array.
         */
        private static final int[] ALL_KEYS = {
                BARCODES, BOOKMARKS, CART, CATALOG, CHOOSER_ACCESSORIES, CHOOSER_SHADES,
                CHOOSER_THEMES, DATASHEET, RECAP, HOME, PROJECTS, SENDER, SETTINGS, VISUALIZATION
        };

        /**
         * Protected constructor; the class only holds static members.
         */
        protected ControllerKeys() {}

        public static int[] values() {
            return ALL_KEYS.clone();
        }
    }
}
