package com.talrerel.ar.detection.blanksheet.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Debug images and values of the sheet detection, listed under a label.
 */
public final class CacheMap {
    public final Map<String, List<Object>> entries = new HashMap<String, List<Object>>();

    public final void clear() {
        entries.clear();
    }
}
