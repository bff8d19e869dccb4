/*
 * Read-only holder for the label data of a pie point. It adds the point's label text, raw value
 * and percentage share to the series name and indexes kept by the base.
 */
package com.dalvotix.dxcharts;

public class PieSeriesLabelValues extends SeriesLabelValuesBase {
    private String label;
    private double value;
    private double valueInPercent;

    /**
     * The constructor is package-private, so only code in this package builds these values.
     */
    PieSeriesLabelValues(String seriesName, int[] pointIndexes,
                         String label, double value, double valueInPercent) {
        super(seriesName, pointIndexes);
        this.label = label;
        this.value = value;
        this.valueInPercent = valueInPercent;
    }

    public String getLabel() {
        return label;
    }

    public double getValue() {
        return value;
    }

    public double getValueInPercent() {
        return valueInPercent;
    }
}
