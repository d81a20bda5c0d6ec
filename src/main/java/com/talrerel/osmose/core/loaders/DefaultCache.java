/*
 * A DataLayer tied to the factory that adds no behaviour beyond its base class.
 */
package com.talrerel.osmose.core.loaders;

import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;

public final class DefaultCache extends DataLayer {
    public DefaultCache(DataLayerFactory dataLayerFactory) {
        super(dataLayerFactory);
    }
}
