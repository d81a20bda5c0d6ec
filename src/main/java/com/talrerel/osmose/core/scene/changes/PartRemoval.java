/*
 * Holds the inputs for removing a part from one configuration of the current project. The
 * constructor looks the configuration up through the presenter's current state and throws
 * IllegalArgumentException when it is absent; unlike PartAddition, it takes no copy. Callers fill
 * in the other public fields: object fields stay null, and keepPart and silent stay false until
 * set.
 */
package com.talrerel.osmose.core.scene.changes;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.io.Serializable;
import java.util.List;

public final class PartRemoval implements Serializable {
    public final Configuration configuration;
    public FurniturePart furniturePart;
    public boolean keepPart;
    public boolean silent;
    public Optional<PartChooserItem> partChooserItem;
    public List<Long> ids;

    public PartRemoval(final EditorPresenter presenter, final long configurationId) {
        super();
        final Optional<Configuration> optionalConfiguration = presenter.getState().currentState.getConfiguration(configurationId);
        if (!optionalConfiguration.isPresent())
            throw new IllegalArgumentException("Trying to remove a part on a configuration that does not exists in the current project");
        this.configuration = optionalConfiguration.get();
    }
}
