package com.talrerel.core.debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Trace of the steps of the last detection, for debugging.
 */
public final class DebugLog {
    private static final List<String> entries = new ArrayList<String>();

    private DebugLog() {
    }

    public static synchronized void clear() {
        entries.clear();
    }

    public static synchronized void log(String message) {
        entries.add(message);
        System.out.println("#--- " + message);
    }
}
