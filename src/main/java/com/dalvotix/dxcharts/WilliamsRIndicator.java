package com.dalvotix.dxcharts;

/**
 * Represents the Williams %R indicator.
 */
public class WilliamsRIndicator extends CalculatedSeries {

    int _pointsCount = 14;

    @Override
    protected SeriesDataAdapterBase createDataAdapter(XYSeriesData data) {
        if (data instanceof CalculatedSeriesData) {
            CalculatedSeriesData calculatedSeriesData = (CalculatedSeriesData) data;
            CalculatedSeriesDataWrapper dataWrapper = new CalculatedSeriesDataWrapper(calculatedSeriesData);
            return WilliamsRDataAdapter.create(dataWrapper, getNativeSeries(), getSyncObject(), _pointsCount);
        }
        return null;
    }

    /**
     * Gets the number of data source points used to calculate the Williams %R indicator.
     *
     * @return the points count
     */
    public int getPointsCount() {
        return _pointsCount;
    }

    /**
     * Sets the number of data source points used to calculate the Williams %R indicator.
     *
     * @param pointsCount the integer specifying points count
     */
    public void setPointsCount(int pointsCount) {
        if (_pointsCount != pointsCount) {
            this._pointsCount = pointsCount;
            if (getData() != null) {
                setAdapterInternal(createDataAdapter(getData()));
            }
        }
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
