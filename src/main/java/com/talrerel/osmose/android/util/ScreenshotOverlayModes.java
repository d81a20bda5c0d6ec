/*
 * Translates screenshot overlay modes between three identifiers: a view resource id, a name stored
 * in preferences, and a position index. Three static maps are filled lazily from one list of six
 * modes by populate, which every lookup path calls first. setOverlayMode stores a mode's name
 * given its index. The getters read that stored name back and return the matching mode's index or
 * label value.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.loader.Screenshots;

import java.util.HashMap;
import java.util.List;

public final class ScreenshotOverlayModes
{
    /**
     * All three maps hold the same OverlayMode objects, keyed respectively by resourceId, name and
     * index.
     */
    private static final HashMap<Integer, OverlayMode> overlayModesById = Maps.newHashMap();
    private static final HashMap<String, OverlayMode> overlayModesByName = Maps.newHashMap();
    private static final HashMap<Integer, OverlayMode> overlayModesByIndex = Maps.newHashMap();

    /**
     * Fills the maps only while one of them is still empty, so later calls reuse the first fill.
     */
    private static void populate()
    {
        if (overlayModesById.isEmpty() || overlayModesByName.isEmpty())
        {
            final List<OverlayMode> overlayModes = Lists.newArrayList();
            overlayModes.add(new OverlayMode(0, R.id.screenshot_overlay_mode_none,
                    "screenshot_overlay_mode_none", Screenshots.OverlayKind.ZONE_ONE));
            overlayModes.add(new OverlayMode(1, R.id.screenshot_overlay_mode_customer_project,
                    "screenshot_overlay_mode_customer_project", Screenshots.OverlayKind.ZONE_TWO));
            overlayModes.add(new OverlayMode(2, R.id.screenshot_overlay_mode_furnitures,
                    "screenshot_overlay_mode_furnitures", Screenshots.OverlayKind.ZONE_THREE));
            overlayModes.add(new OverlayMode(3, R.id.screenshot_overlay_mode_furniture_themes,
                    "screenshot_overlay_mode_furniture_themes", Screenshots.OverlayKind.ZONE_FOUR));
            overlayModes.add(new OverlayMode(4, R.id.screenshot_overlay_mode_shade_oriented,
                    "screenshot_overlay_mode_shade_oriented", Screenshots.OverlayKind.ZONE_FIVE));
            overlayModes.add(new OverlayMode(5, R.id.screenshot_overlay_mode_simple_text,
                    "screenshot_overlay_mode_simple_text", Screenshots.OverlayKind.ZONE_SIX));

            for (final OverlayMode overlayMode : overlayModes)
            {
                overlayModesById.put(overlayMode.resourceId, overlayMode);
                overlayModesByName.put(overlayMode.name, overlayMode);
                overlayModesByIndex.put(overlayMode.index, overlayMode);
            }
        }
    }

    /**
     * Resolves whatever resource R.id.screenshot_overlay_mode refers to, following references to
     * the final id, and returns the name of the mode registered under that id.
     */
    static String getOverlayModeName(final Context context)
    {
        populate();
        return overlayModesById.get(TextUtils2.resolveResourceId(context, R.id.screenshot_overlay_mode)).name;
    }

    public static int getOverlayModeLabel(final Context context)
    {
        return getSavedOverlayMode(context).labelResId;
    }

    /**
     * Only indices 0 to 5 are registered. Any other index yields a null mode, and reading its name
     * then throws NullPointerException.
     */
    public static void setOverlayMode(final Context context, final int overlayModeIndex)
    {
        populate();
        AppPreferences.setStringPreference(context,
                "CONFIGURATOR_SCREENSHOT_OVERLAY",
                overlayModesByIndex.get(overlayModeIndex).name);
    }

    public static int getOverlayModeIndex(final Context context)
    {
        return getSavedOverlayMode(context).index;
    }

    /**
     * A stored name that matches no mode, including a missing preference, yields null here.
     */
    private static OverlayMode getSavedOverlayMode(final Context context)
    {
        populate();
        return overlayModesByName.get(AppPreferences.getStringPreference(context,
                "CONFIGURATOR_SCREENSHOT_OVERLAY"));
    }

    /**
     * Immutable record of one mode. labelResId holds the Screenshots.OverlayKind value given at
     * construction.
     */
    private static final class OverlayMode
    {
        private final int index;
        private final int resourceId;
        private final String name;
        private final int labelResId;

        private OverlayMode(final int index, final int resourceId, final String name,
                            final int labelResId)
        {
            this.index = index;
            this.resourceId = resourceId;
            this.name = name;
            this.labelResId = labelResId;
        }
    }
}
