/*
 * Reads every link row of one assembly theme into a list; AccessoryConfigCache obtains this reader
 * from the factory when building themes.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.server.AssemblyThemeLink;

import java.util.List;

public final class AssemblyThemeLinkReader extends DataLayer {

    public AssemblyThemeLinkReader(DataLayerFactory dataLayerFactory) {
        super(dataLayerFactory);
    }

    public final List<AssemblyThemeLink> listLinks(long assemblyThemeId) {
        final List<AssemblyThemeLink> links = Lists.newArrayList();
        final PropertyCache properties = factory.dataSource.database().idSearches().buildThemeLinksQuery(assemblyThemeId);
        try {
            // Each successful refresh yields another row, and an empty result gives an empty list.
            // Columns 0 to 6 map positionally onto the AssemblyThemeLink constructor, so the
            // query's column order must match it.
            while (properties.refresh()) {
                links.add(
                        new AssemblyThemeLink(
                                properties.getLong(0),
                                properties.getLong(1),
                                properties.getLong(2),
                                properties.getLong(3),
                                properties.getBoolean(4),
                                properties.getString(5),
                                properties.findString(6)
                        )
                );
            }
        } finally {
            // Runs even when converting a row throws, and before the list is returned.
            properties.load();
        }
        return links;
    }

}
