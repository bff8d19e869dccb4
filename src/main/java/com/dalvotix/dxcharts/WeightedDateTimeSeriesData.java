/*
 * Extends date-time series data with a weight read per index.
 */
package com.dalvotix.dxcharts;

public interface WeightedDateTimeSeriesData extends DateTimeSeriesData {
    double getWeight(int index);
}
