/*
 * XY data read by index, where each point is a date argument with one value.
 */
package com.dalvotix.dxcharts;

import java.util.Date;

public interface DateTimeSeriesData extends XYSeriesData {
    int getDataCount();

    Date getArgument(int index);

    double getValue(int index);
}
