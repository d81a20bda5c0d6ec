/*
 * Base for in-memory queries that behave like cursor results: subclasses fill rows once in
 * readRows during construction, and each isComplete call advances the cursor so populate can copy
 * the current row through fillRow into the typed maps.
 */
package com.talrerel.osmose.core.export.json.project;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.PropertyCache;

import java.util.List;
import java.util.Map;

public abstract class JsonRowQuery extends PropertyCache {

    private final List<Map<Integer, Object>> rows = Lists.newArrayList();
    private int cursor = -1;

    protected abstract void readRows(List<Map<Integer, Object>> rows);

    protected abstract void fillRow(JsonRowQuery stmt, Map<Integer, Object> row);

    public JsonRowQuery() {
        readRows(rows);
    }

    @Override
    public final void load() {
        rows.clear();
        cursor = -1;
    }

    @Override
    protected final void populate() {
        fillRow(this, rows.get(cursor));
    }

    @Override
    protected final boolean isComplete() {
        // The cursor starts at -1, so with one row the first call moves to 0 and returns true and
        // the second returns false.
        cursor++;
        return cursor < rows.size();
    }

    protected final void putBoolean(int index, Object field) {
        booleans.put(index, (Boolean) field);
    }

    protected final void putFloat(int index, Object field) {
        floats.put(index, (Float) field);
    }

    protected final void putLong(int index, Object field) {
        longs.put(index, (Long) field);
    }

    protected final void putString(int index, Object field) {
        strings.put(index, (String) field);
    }
}
