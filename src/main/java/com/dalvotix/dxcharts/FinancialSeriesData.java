/*
 * XY data read by index, where each point is a date with high, low, open and close values.
 */
package com.dalvotix.dxcharts;

import java.util.Date;

public interface FinancialSeriesData extends XYSeriesData {
    int getDataCount();

    Date getArgument(int index);

    double getHighValue(int index);

    double getLowValue(int index);

    double getOpenValue(int index);

    double getCloseValue(int index);
}
