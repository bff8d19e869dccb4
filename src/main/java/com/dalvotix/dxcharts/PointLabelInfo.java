/*
 * Gathers the values for one point label, passed in as flat parameters, into final fields. It
 * turns the argument into a typed object whose kind is chosen by argumentType.
 */
package com.dalvotix.dxcharts;

import java.util.Date;

class PointLabelInfo {

    final String seriesName;
    final int[] indexes;
    final double value;
    final double valueInPercent;

    final Object argument;

    final double high;
    final double low;
    final double open;
    final double close;

    @SuppressWarnings("SuspiciousNameCombination")
    PointLabelInfo(String seriesName, int[] indexes, int argumentType, double doubleArgumentValue,
                   String stringArgumentValue, double value, double valueInPercent,
                   double high, double low, double open, double close) {
        this.seriesName = seriesName;
        this.indexes = indexes;
        this.value = value;
        this.valueInPercent = valueInPercent;

        this.high = high;
        this.low = low;
        this.open = open;
        this.close = close;

        // 0 - numeric, 1 - date-time, 2 - qualitative argument
        switch (argumentType) {
            case 0:
                // The double is autoboxed, so callers get a Double here, a Date for type 1 and a
                // String for type 2.
                argument = doubleArgumentValue;
                break;
            case 1:
                argument = new Date((long) (doubleArgumentValue * 1000.0)); // to millis from seconds
                break;
            case 2:
                argument = stringArgumentValue;
                break;
            default:
                argument = null;
        }
    }
}
