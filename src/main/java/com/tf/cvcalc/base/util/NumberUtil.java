/*
 * Rounds calculated doubles to 15 significant digits through their exact BigDecimal form.
 */
package com.tf.cvcalc.base.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Number helpers.
 */
public class NumberUtil {

    /** Significant digits a calculated number keeps. */
    private static final MathContext PRECISION = new MathContext(15);

    /**
     * Rounds a calculated number to 15 significant digits, which drops the binary noise of
     * results such as 0.1+0.2.
     *
     * @param d
     */
    public static double round(double d) {
        // NaN and infinity would throw in BigDecimal. Passing zero back unchanged keeps -0.0,
        // which BigDecimal would turn into 0.0.
        if (d == 0 || Double.isNaN(d) || Double.isInfinite(d)) {
            return d;
        }
        // MathContext(15) rounds half up, so 0.30000000000000004 becomes 0.3.
        return new BigDecimal(d).round(PRECISION).doubleValue();
    }
}
