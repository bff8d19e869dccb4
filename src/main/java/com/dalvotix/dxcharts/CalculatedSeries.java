package com.dalvotix.dxcharts;

/**
 * The base of the indicators: a series calculated from the points of another series (see {@link CalculatedSeriesData}).
 */
public abstract class CalculatedSeries extends XYSeries {
    @Override
    protected abstract SeriesDataAdapterBase createDataAdapter(XYSeriesData data);

    ValueLevel getActualValueLevel(ValueLevel valueLevel, CalculatedSeriesData data) {
        if (valueLevel != ValueLevel.AUTO)
            return valueLevel;
        XYSeries source = data.getSource();
        return source != null && source.getData() instanceof FinancialSeriesData ? ValueLevel.CLOSE : ValueLevel.VALUE;
    }

    @Override
    native long nativeCreateView();
}
