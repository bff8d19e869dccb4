/*
 * Formats a number with a DecimalFormat pattern, falling back to the pattern "0.##".
 */
package com.dalvotix.dxcharts;

import java.text.DecimalFormat;

class FormatHelper {
    static final String DEFAULT_DECIMAL_FORMAT = "0.##";

    /**
     * NaN and infinities skip the pattern. A null, empty or invalid pattern uses the default; for
     * example, 3.14159 gives "3.14" and 2.0 gives "2".
     */
    static String formatDecimal(double value, String format) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return String.valueOf(value);
        try {
            return new DecimalFormat(format == null || format.isEmpty() ? DEFAULT_DECIMAL_FORMAT : format).format(value);
        } catch (IllegalArgumentException e) {
            return new DecimalFormat(DEFAULT_DECIMAL_FORMAT).format(value);
        }
    }
}
