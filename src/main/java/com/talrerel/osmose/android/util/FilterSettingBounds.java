/*
 * Shared BigDecimal constants, held as interface fields and so implicitly public, static and
 * final. The second group repeats values of the first under bound and limit names.
 */
package com.talrerel.osmose.android.util;

import java.math.BigDecimal;

public interface FilterSettingBounds {

    BigDecimal cent = new BigDecimal(0.01);
    BigDecimal hundred = new BigDecimal(100);
    BigDecimal zero = BigDecimal.ZERO;
    BigDecimal fiveHundred = new BigDecimal(500);
    BigDecimal milli = new BigDecimal(0.001);
    BigDecimal ten = BigDecimal.TEN;

    BigDecimal milliBound = new BigDecimal(0.001);
    BigDecimal hundredBound = new BigDecimal(100);
    BigDecimal zeroBound = BigDecimal.ZERO;
    BigDecimal fiveHundredBound = new BigDecimal(500);
    BigDecimal milliLimit = new BigDecimal(0.001);
    BigDecimal tenLimit = BigDecimal.TEN;

}
