/*
 * Holds a series name and point indexes, both set once in the constructor.
 */
package com.dalvotix.dxcharts;

/**
 * The values a series point's label shows.
 */
public class SeriesLabelValuesBase {
    private final String seriesName;
    private final int[] pointIndexes;

    SeriesLabelValuesBase(String seriesName, int[] pointIndexes) {
        this.seriesName = seriesName;
        this.pointIndexes = pointIndexes;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public int[] getPointIndexes() {
        // Returns the stored array itself, so changes made to it are visible here.
        return pointIndexes;
    }
}
