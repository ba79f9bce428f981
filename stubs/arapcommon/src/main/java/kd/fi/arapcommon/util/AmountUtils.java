// Stand-in for the AR/AP module's amount comparisons.
package kd.fi.arapcommon.util;

import java.math.BigDecimal;

public class AmountUtils {

    /** Whether |a| <= |b|, null counting as zero. */
    public static boolean absLessThanEquals(BigDecimal a, BigDecimal b) {
        BigDecimal left = a == null ? BigDecimal.ZERO : a.abs();
        BigDecimal right = b == null ? BigDecimal.ZERO : b.abs();
        return left.compareTo(right) <= 0;
    }
}
