/*
 * Attaches stored option records to a collection of optionnable objects with a single bulk query.
 * Compatible objects are grouped by id, so several objects sharing one id all get the same
 * options. The grouped ids feed the query, and each result row is put into the options map of
 * every object in its group. Incompatible objects are left out of the query and are not touched.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.interfaces.EcolixOptionnable;
import com.talrerel.osmose.core.model.objects.server.EcolixOption;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class EcolixOptionLoader extends DataLayer {
    public EcolixOptionLoader(DataLayerFactory factory) {
        super(factory);
    }

    public final void attachOptions(Collection<? extends EcolixOptionnable> ecolixOptionnables) {
        // The map is sized for the input, and each group starts with room for one object because
        // most ids are expected once; a repeated id just grows its list.
        Map<Long, List<EcolixOptionnable>> optionnables = Maps.newHashMapWithExpectedSize(ecolixOptionnables.size());
        for (EcolixOptionnable ecolixOptionnable : ecolixOptionnables)
            if (ecolixOptionnable.isCompatible()) {
                List<EcolixOptionnable> group = optionnables.get(ecolixOptionnable.id());
                if (group == null) {
                    group = Lists.newArrayListWithCapacity(1);
                    optionnables.put(ecolixOptionnable.id(), group);
                }
                group.add(ecolixOptionnable);
            }
        // Only the ids of compatible objects reach the query, so no row can be expected for an
        // object that failed isCompatible().
        PropertyCache cursor = factory.dataSource.database().captureSearches().buildSelectQuery(optionnables.keySet());
        try {
            while (cursor.refresh()) {
                // Column 0 is the owner id used to find the group, and columns 1 to 4 build the
                // option itself.
                Pair<Long, EcolixOption> ecolixOption =
                        new Pair<>(
                                cursor.getLong(0),
                                new EcolixOption(
                                        cursor.getLong(1),
                                        cursor.findString(2),
                                        cursor.findBigDecimal(3),
                                        cursor.findBigDecimal(4)));
                // The options map is keyed by themeId through a raw cast, so two rows with the
                // same themeId for one owner leave only the later row's option.
                for (EcolixOptionnable ecolixOptionnable : optionnables.get(ecolixOption.first))
                    ((Map) ecolixOptionnable.ecolixOptions()).put(ecolixOption.second.themeId(), ecolixOption.second);
            }
        } finally {
            // Runs in finally so the cursor is finished even when building an option throws part
            // way through the rows.
            cursor.load();
        }
    }
}
