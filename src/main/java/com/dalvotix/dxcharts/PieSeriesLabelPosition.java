/*
 * Three placements for the labels of pie slices.
 */
package com.dalvotix.dxcharts;

public enum PieSeriesLabelPosition {
    INSIDE, OUTSIDE, TWO_COLUMNS
}
