/*
 * Converts one synced company record into a one-row TableRows for the companies table. The
 * record's id is stored as _id, and the visualization mode and two display flags are copied
 * across. CompanyTable.prepareUpdates sends every incoming record through the shared instance
 * returned by getInstance.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;

import java.util.ArrayList;
import java.util.List;

final class CompanyRowMapper implements io.reactivex.functions.Function {
    /**
     * The mapper keeps no state between calls, so one shared instance serves every stream.
     */
    private static final CompanyRowMapper INSTANCE = new CompanyRowMapper();

    private CompanyRowMapper() {
    }

    public static io.reactivex.functions.Function getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object o) {
        MapParameters maps = (MapParameters) o;
        List values = new ArrayList();
        TypedValues vals = new TypedValues();

        vals.putLong("_id", maps.getNullableLong("id"));
        // The mode is stored lower-cased, so "ABC" is written as "abc".
        vals.putString("visualization_mode", maps.getNullableString("visualization_mode").toLowerCase());
        // A record without display_price or display_catalog_background stores false for that flag.
        vals.putBoolean("display_price", maps.getBoolean("display_price", false));
        vals.putBoolean("display_catalog_background", maps.getBoolean("display_catalog_background", false));

        values.add(vals);
        return new TableRows("companies", values);
    }
}
