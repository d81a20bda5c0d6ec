/*
 * Fills the inherited per-type property maps from one row of columns, using a fixed array of
 * declared column types to choose which abstract read method serves each column and how its value
 * is converted. Subclasses supply only the raw column reads, while populate walks the types in
 * order so that an entry's position in the array is its column index.
 */
package com.talrerel.osmose.core.sync;

import com.talrerel.osmose.core.cache3.PropertyCache;

import java.io.File;
import java.math.BigDecimal;

/**
 * Reads column values by their declared types into the property cache.
 */
public abstract class CursorReader extends PropertyCache {

    private final DataType[] types;

    public CursorReader(final DataType[] types) {
        this.types = types;
    }

    @Override
    protected final void populate() {
        // The column index advances together with the position in types, so the array must list
        // the columns in the row's own order.
        int i = 0;
        for (final DataType type : types) { // Iterate through column types
            switch (type) {

                case BIG_DECIMAL:
                    bigDecimals.put(i,
                        readDecimal(i));
                    break;

                // DOUBLE, FLOAT and INT all read through readDecimal and narrow the result; a null
                // decimal stays null rather than becoming zero, and INT truncates, so 3.9 is
                // stored as 3.
                case DOUBLE: {
                    final BigDecimal decimal = readDecimal(i);
                    doubles.put(i,
                        decimal == null
                            ? null
                            : decimal.doubleValue()
                    );
                    break;
                }

                case FLOAT: {
                    final BigDecimal decimal = readDecimal(i);
                    floats.put(i,
                        decimal == null
                            ? null
                            : decimal.floatValue());
                    break;
                }

                case INT: {
                    final BigDecimal decimal = readDecimal(i);
                    integers.put(i,
                        decimal == null
                            ? null
                            : decimal.intValue());
                    break;
                }

                case LONG:
                    longs.put(i,
                        readLong(i));
                    break;

                case BOOLEAN:
                    booleans.put(i, readBoolean(i));
                    break;

                case FILE:
                    final String strFile = readString(i);
                    File file = strFile == null ? null : new File(strFile);
                    // A path naming a file that is not on disk is stored as null, the same as a
                    // missing column value.
                    if (file != null && !file.exists()) file = null;
                    files.put(i, file);
                    break;

                case STRING:
                    strings.put(i, readString(i));
                    break;

                default:
                    throw new IllegalArgumentException(
                        "Unsupported data type : " + type
                    );
            }
            ++i;
        }
    }

    abstract protected BigDecimal readDecimal(final int column);

    abstract protected Long readLong(final int column);

    abstract protected Boolean readBoolean(int column);

    abstract protected String readString(int column);

    public enum DataType {
        BIG_DECIMAL, BOOLEAN, DOUBLE, FILE, FLOAT, INT, LONG, STRING
    }
}
