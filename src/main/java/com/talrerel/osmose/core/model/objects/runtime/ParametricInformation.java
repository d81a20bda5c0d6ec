/*
 * Holds dimensions and a door panel count, derives each panel's width, and builds one index suffix
 * string per panel, starting at "0".
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class ParametricInformation implements Serializable {

    private final List<String> suffixesForTarget = Lists.newArrayList();

    public final float height;
    public final float depth;
    public final float width;
    public final int doorPanelCount;
    public final float individualDoorWidth;
    public long configurationInstanceId = -1;

    public ParametricInformation(final float depth, final float height,
                                 final float width, final int doorPanelCount) {
        this.depth = depth;
        this.height = height;
        this.width = width;
        this.doorPanelCount = doorPanelCount;
        // Float division, so a count of 0 gives infinity or NaN instead of an exception; e.g.
        // width 1200 over 3 panels gives 400.
        this.individualDoorWidth = width / doorPanelCount;

        for (Integer i = 0; i < doorPanelCount; ++i) {
            this.suffixesForTarget.add(i.toString());
        }
    }

    /**
     * Builds a fresh instance with its own suffix list and the given id.
     */
    public final ParametricInformation copyWith(final long itemId) {
        final ParametricInformation copy = new
                ParametricInformation(this.depth, this.height, this.width, this.doorPanelCount);
        copy.configurationInstanceId = itemId;
        return copy;
    }

    public final List<String> suffixesForTargets() {
        return this.suffixesForTarget;
    }
}
