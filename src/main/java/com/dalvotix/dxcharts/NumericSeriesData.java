/*
 * XY data read by index, where each point is a numeric argument with one value.
 */
package com.dalvotix.dxcharts;

public interface NumericSeriesData extends XYSeriesData {
    int getDataCount();

    double getArgument(int index);

    double getValue(int index);
}
