/*
 * Formats an optional price as plain text, optionally followed by a space and a unit name, and
 * offers the same character replacement for names that FileUtils uses.
 */
package com.talrerel.osmose.core.util;

import com.google.common.base.Optional;

import java.math.BigDecimal;

public final class PriceFormat {
    public static String format(Optional<BigDecimal> price,
                                Optional<String> unitName,
                                final int scale) {
        // A missing price is treated as zero. Rounding is half-up to the scale and trailing zeros
        // are dropped, so 12.345 at scale 2 gives 12.35 and 12.50 gives 12.5. toPlainString prints
        // 100 where stripTrailingZeros alone would hold 1E+2.
        final StringBuilder result = new StringBuilder(
                price.or(BigDecimal.ZERO)
                        .setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros()
                        .toPlainString());
        appendSuffix(result, unitName);
        return result.toString();
    }

    public static void appendSuffix(StringBuilder s, Optional<String> unitName) {
        if (unitName.isPresent()) {
            s.append(" ").append(unitName.get());
        }
    }

    public static String sanitizeName(String name) {
        return name.replaceAll("[^a-zA-Z0-9 _\\-\\.]", "_");
    }

}
