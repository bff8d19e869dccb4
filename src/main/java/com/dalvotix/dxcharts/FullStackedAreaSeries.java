/*
 * An area series whose point labels carry each point's value with its percent share; its view is
 * created natively.
 */
package com.dalvotix.dxcharts;

public class FullStackedAreaSeries extends AreaSeries {

    @Override
    SeriesLabelValuesBase createLabelValues(PointLabelInfo info) {
        return new StackedSeriesLabelValues(info.seriesName, info.indexes, info.argument, info.value, info.valueInPercent);
    }

    @Override
    native long nativeCreateView();
}
