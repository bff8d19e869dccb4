/*
 * Extends numeric series data with a weight read per index.
 */
package com.dalvotix.dxcharts;

public interface WeightedNumericSeriesData extends NumericSeriesData {
    double getWeight(int index);
}
