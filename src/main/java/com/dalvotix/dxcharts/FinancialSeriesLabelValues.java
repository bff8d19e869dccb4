/*
 * Holds the label data for one financial point: the series name, its point indexes and the date
 * with high, low, open and close prices.
 */
package com.dalvotix.dxcharts;

import java.util.Date;

public class FinancialSeriesLabelValues extends SeriesLabelValuesBase {
    private Date argument;
    private double highValue;
    private double lowValue;
    private double openValue;
    private double closeValue;

    /**
     * Name and indexes go to the base class; the four prices are stored as given, with no ordering
     * check between them.
     */
    FinancialSeriesLabelValues(String seriesName, int[] pointIndexes, Date argument, double highValue, double lowValue, double openValue, double closeValue) {
        super(seriesName, pointIndexes);
        this.argument = argument;
        this.highValue = highValue;
        this.lowValue = lowValue;
        this.openValue = openValue;
        this.closeValue = closeValue;
    }

    public Date getArgument() {
        return argument;
    }

    public double getHighValue() {
        return highValue;
    }

    public double getLowValue() {
        return lowValue;
    }

    public double getOpenValue() {
        return openValue;
    }

    public double getCloseValue() {
        return closeValue;
    }
}
