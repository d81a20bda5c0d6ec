/*
 * Runnable that runs after a furniture's missing themes have been collected. If that furniture has
 * no theme left, it drops the furniture from both the theme map and the load queue of its
 * ScriptRunner.
 */
package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.List;

final class RemoveEmptyFurnitureTask implements Runnable {

    private final ScriptRunner owner;
    private final Furniture furniture;

    private RemoveEmptyFurnitureTask(ScriptRunner owner, Furniture furniture) {
        this.owner = owner;
        this.furniture = furniture;
    }

    public static Runnable of(ScriptRunner owner, Furniture furniture) {
        return new RemoveEmptyFurnitureTask(owner, furniture);
    }

    @Override
    public void run() {
        // A null list means the furniture was never registered or was already removed, and it is
        // treated like an empty one.
        List<PartChooserItem> remainingItems = owner.themesByFurniture.get(furniture);

        if (remainingItems == null || remainingItems.isEmpty()) {
            // No theme left to load for this furniture
            owner.themesByFurniture.remove(furniture);
            owner.furnituresToLoad.remove(furniture);
        }
    }
}
