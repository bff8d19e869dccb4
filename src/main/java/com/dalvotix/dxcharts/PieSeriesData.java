package com.dalvotix.dxcharts;

/**
 * The data of a pie series: one slice per item, sized by its value and named by its label.
 */
public interface PieSeriesData {
    int getDataCount();

    String getLabel(int index);

    double getValue(int index);
}
