/*
 * XY data read by index, where each point is a text argument with one value.
 */
package com.dalvotix.dxcharts;

public interface QualitativeSeriesData extends XYSeriesData {
    int getDataCount();

    String getArgument(int index);

    double getValue(int index);
}
