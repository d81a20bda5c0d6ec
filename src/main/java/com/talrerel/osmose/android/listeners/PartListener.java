/*
 * Callbacks for parts and sub-parts being added or removed, and for parts being moved or updated.
 * ConfigRow carries parts, ProjectRow carries sub-parts, and each event has a source id.
 */
package com.talrerel.osmose.android.listeners;

import com.talrerel.osmose.android.cart.process.rows.ConfigRow;
import com.talrerel.osmose.android.cart.process.rows.ProjectRow;

public interface PartListener {
    void onPartAdded(ConfigRow row, int sourceId);

    void onSubPartAdded(ProjectRow row, int sourceId);

    void onPartRemoved(ConfigRow row, int sourceId);

    void onSubPartRemoved(ProjectRow row, int sourceId);

    void onPartMoved(ConfigRow row, int sourceId);

    void onPartUpdated(ConfigRow row, int sourceId);
}
