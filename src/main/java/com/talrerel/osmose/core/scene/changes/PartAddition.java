/*
 * Holds the inputs for adding a part to one configuration of the current project. The constructor
 * finds the configuration through the presenter's current state and fails with
 * IllegalArgumentException if it is absent. It keeps both the configuration it found and a copy()
 * of it. part, partChooserItem and callbacks are set by callers after construction and stay null
 * until then.
 */
package com.talrerel.osmose.core.scene.changes;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.io.Serializable;

public final class PartAddition implements Serializable {
    public final Configuration original;
    public final Configuration copy;
    public Optional<FurniturePart> part;
    public Optional<PartChooserItem> partChooserItem;
    public Runnable[] callbacks;

    public PartAddition(final EditorPresenter presenter, final long configurationId) {
        super();
        final Optional<Configuration> optionalConfiguration = presenter.getState().currentState.getConfiguration(configurationId);
        if (!optionalConfiguration.isPresent())
            throw new IllegalArgumentException("Trying to add a part on a configuration that does not exists in the current project");
        this.original = optionalConfiguration.get();
        this.copy = this.original.copy();
    }
}
