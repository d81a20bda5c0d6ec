/*
 * Wraps a configurator model, a set of parts and a part addition in a Runnable. When run, it
 * prints a message and then asks the owner's presenter state to cancel loading for each part in
 * the set, passing the addition's copy and its part chooser item each time.
 */
package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;

import com.talrerel.osmose.core.cache.SceneController.PartAction;

import com.talrerel.osmose.core.scene.changes.PartAddition;

import java.util.Set;

/** Hands a set of ids and a part addition over to the configurator model when run. */
final class ModelSetLoadTask implements Runnable {
    private final ConfiguratorModel owner;
    private final Set ids;
    private final PartAddition request;

    private ModelSetLoadTask(
            final ConfiguratorModel owner,
            final Set ids,
            final PartAddition request) {
        super();
        this.owner = owner;
        this.ids = ids;
        this.request = request;
    }

    public static Runnable create(
            final ConfiguratorModel owner, final Set ids, final PartAddition request) {
        return new ModelSetLoadTask(owner, ids, request);
    }

    @Override
    public final void run() {
        System.out.println("Configurator parts : disposed.");
        // Every element of ids must be a FurniturePart, or the loop throws ClassCastException.
        for (final FurniturePart part : (Set<FurniturePart>) this.ids) {
            this.owner.presenter.state.onPartAction(PartAction.CANCEL_LOADING, this.request.copy, part,
                this.request.partChooserItem);
        }
    }
}
