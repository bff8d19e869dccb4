/*
 * Adds a point's argument, value and value in percent to the base label values, all set once at
 * construction.
 */
package com.dalvotix.dxcharts;

public class StackedSeriesLabelValues extends SeriesLabelValuesBase {
    private final Object argument;
    private final double value;
    private final double valueInPercent;

    /**
     * Package-private, so only code in this package creates these values.
     */
    StackedSeriesLabelValues(String seriesName, int[] pointIndexes, Object argument, double value, double valueInPercent) {
        super(seriesName, pointIndexes);
        this.argument = argument;
        this.value = value;
        this.valueInPercent = valueInPercent;
    }

    public Object getArgument() {
        return argument;
    }

    public double getValue() {
        return value;
    }

    public double getValueInPercent() {
        return valueInPercent;
    }
}
