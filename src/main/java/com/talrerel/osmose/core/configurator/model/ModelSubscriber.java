/*
 * Adapts a part load to RxJava's Single: each subscription calls
 * ConfiguratorModel.replaceAccessories with the stored owner, instance id, part and documents.
 * This class never signals the emitter itself and only passes it on.
 */
package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;

import io.reactivex.SingleEmitter;

import java.util.List;

/** Loads a part instance through the configurator model when subscribed to. */
final class ModelSubscriber implements io.reactivex.SingleOnSubscribe {
    private final boolean enabled;
    private final ConfiguratorModel owner;
    private final long instanceId;
    private final FurniturePart part;
    private final List documents;

    ModelSubscriber(
            final ConfiguratorModel owner, final long instanceId, final FurniturePart part, final List documents) {
        super();
        this.owner = owner;
        this.instanceId = instanceId;
        this.part = part;
        this.documents = documents;
        // enabled is always true, so every subscription passes true as that flag.
        this.enabled = true;
    }

    @Override
    public final void subscribe(final SingleEmitter emitter) {
        ConfiguratorModel.replaceAccessories(this.owner, this.instanceId, this.part, this.documents, this.enabled, emitter);
    }
}
