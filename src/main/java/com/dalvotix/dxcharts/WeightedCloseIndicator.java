package com.dalvotix.dxcharts;

/**
 * Represents the Weighted Close indicator
 */
public class WeightedCloseIndicator extends CalculatedSeries {

    @Override
    protected SeriesDataAdapterBase createDataAdapter(XYSeriesData data) {
        if (data instanceof CalculatedSeriesData) {
            CalculatedSeriesData calculatedSeriesData = (CalculatedSeriesData) data;
            CalculatedSeriesDataWrapper dataWrapper = new CalculatedSeriesDataWrapper(calculatedSeriesData);
            return WeightedCloseDataAdapter.create(dataWrapper, getNativeSeries(), getSyncObject());
        }
        return null;
    }

    /**
     * Sets the specified style to all elements of the series.
     *
     * @param style an object of the LineIndicatorStyle type that specifies the style for the series.
     */
    public void setStyle(LineIndicatorStyle style) {
        trySetStyle(style);
    }

    /**
     * Gets the style for all elements of the series.
     *
     * @return an object of the LineIndicatorStyle type that specifies the style for the series.
     */
    public LineIndicatorStyle getStyle() {
        return getUserStyleFromContainer(LineIndicatorStyle.class);
    }
}
