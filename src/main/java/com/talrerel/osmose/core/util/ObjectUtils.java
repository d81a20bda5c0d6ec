/*
 * Null-aware equality, hashing and comparison helpers, plus a timestamp file name and a loop that
 * hands a list over in batches. The three public compare methods share compareValues but order
 * missing values differently: compare and compareOptionals put a missing value first, while
 * compareStrings puts a null string last and orders case-insensitively first.
 */
package com.talrerel.osmose.core.util;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.util.callback.ListCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ObjectUtils {

    public static boolean equal(final Object o1, final Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Folds one value into a running hash with the factor 31, so hash(hash(0, a), b) equals 31 *
     * a.hashCode() + b.hashCode(), and a null adds 0.
     */
    public static int hash(final int seed, final Object o) {
        return seed * 31 + (o == null ? 0 : o.hashCode());
    }

    public static long hash(final long seed, final Object o) {
        return seed * 31L + (o == null ? 0L : o.hashCode());
    }

    /**
     * A null sorts before any non-null value and two nulls are equal; otherwise the result is
     * x.compareTo(y).
     */
    public static <T> int compare(final Comparable<T> x, final T y) {
        int result;
        if (x != null) {
            if (y == null) {
                result = 1;
            } else {
                result = compareValues(x, y, false);
            }
        } else if (y != null) {
            result = -1;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Compares two string for alphabetic order.
     * Handles nulls.
     */
    public static <T> int compareStrings(final String x, final String y) {
        int result;
        if (x != null) {
            if (y == null) {
                // Unlike compare, a null string sorts after any present string here, so null names
                // end up last.
                result = -1;
            } else {
                result = compareValues(x, y, true);
            }
        } else if (y != null) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Compares absent objects as same order.
     * Compares present objects as value order.
     *
     * @param x The first object
     * @param y The second object
     * @return value <0 if x is less than y ; value =0 if x equals y ; value >0 if x is greater than y
     */
    public static <T> int compareOptionals(final Optional<? extends Comparable<T>> x,
                                           final Optional<? extends T> y) {
        int result;
        if (x.isPresent()) {
            if (y.isPresent()) {
                result = compareValues(x.get(), y.get(), false);
            } else {
                result = 1;
            }
        } else if (y.isPresent()) {
            result = -1;
        } else {
            result = 0;
        }
        return result;
    }

    private static <T> int compareValues(final Comparable<T> x,
                                         final T y,
                                         boolean ignoreCase) {
        final int result;
        if (ignoreCase) {
            // The casts hold because only compareStrings passes true. Case-insensitive order
            // decides first, and only a tie such as "abc" against "ABC" falls back to the
            // case-sensitive compareTo, which puts "ABC" first because uppercase letters have
            // lower codes.
            int diff = ((String) x).compareToIgnoreCase((String) y);
            if (diff == 0) {
                diff = x.compareTo(y);
            }
            result = diff;
        } else {
            result = x.compareTo(y);
        }
        return result;
    }

    public static String timestampFileName() {
        // The pattern has millisecond precision, so two calls within the same millisecond return
        // the same name.
        final DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());
        return df.format(new Date()) + ".jpg";
    }

    public static String[] toStringArray(Collection<String> groupIds) {
        return groupIds.toArray(new String[groupIds.size()]);
    }

    public static <T> void forEachBatch(final List<T> objects, final ListCallback<List<T>> callback) {
        // Walks the list in chunks of at most 700 and reuses one buffer, so 1500 items give calls
        // with 700, 700 and 100 elements. The same list is cleared before each batch, so a
        // callback that keeps a batch must copy it. An empty list makes no call.
        final List<T> batch = new ArrayList<>(700);
        int index = 0;
        boolean hasNext = !objects.isEmpty();
        while (hasNext) {
            batch.clear();
            int count = 0;
            while (count < 700 && index < objects.size()) {
                batch.add(objects.get(index));
                count++;
                index++;
            }
            callback.call(batch);
            hasNext = index < objects.size();
        }
    }

}
