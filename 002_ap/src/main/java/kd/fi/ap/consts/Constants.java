package kd.fi.ap.consts;

import java.math.BigDecimal;

/**
 * Shared constants of the payable application.
 */
public class Constants {

    /** Zero as an amount, for filters and comparisons of amounts. */
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * Holds constants only, so it is never instantiated.
     */
    private Constants() {
    }
}
