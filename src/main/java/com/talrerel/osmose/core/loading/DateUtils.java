package com.talrerel.osmose.core.loading;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the local databases store them in their DATETIME columns.
 */
public final class DateUtils {

    private static final String DATABASE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /** A new format on each call, since SimpleDateFormat is not thread safe. */
    private static DateFormat databaseFormat() {
        return new SimpleDateFormat(DATABASE_FORMAT, Locale.US);
    }

    public static String format(final Date date) {
        return databaseFormat().format(date);
    }

    public static Date parse(final String date) throws ParseException {
        return databaseFormat().parse(date);
    }

    /** The current date, formatted for the database. */
    public static String now() {
        return format(new Date());
    }
}
