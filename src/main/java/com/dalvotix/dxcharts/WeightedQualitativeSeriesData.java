/*
 * Extends qualitative series data with a weight read per index.
 */
package com.dalvotix.dxcharts;

public interface WeightedQualitativeSeriesData extends QualitativeSeriesData {
    double getWeight(int index);
}
