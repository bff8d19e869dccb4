/*
 * Pairs a series index with the indices of its data points, both set once at construction.
 */
package com.dalvotix.dxcharts;

public class SeriesPointInfo {
    private final int seriesIndex;
    private final int[] dataPointIndices;

    SeriesPointInfo(int seriesIndex, int[] dataPointIndices) {
        this.seriesIndex = seriesIndex;
        this.dataPointIndices = dataPointIndices;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public int[] getDataPointIndices() {
        // Hands out the stored array, not a copy.
        return dataPointIndices;
    }
}
