/*
 * Shared BigDecimal values for zero and one hundred.
 */
package com.talrerel.osmose.android.util;

import java.math.BigDecimal;

public interface DecimalConstants {

    BigDecimal ZERO = BigDecimal.ZERO;
    BigDecimal HUNDRED = new BigDecimal(100);
}
