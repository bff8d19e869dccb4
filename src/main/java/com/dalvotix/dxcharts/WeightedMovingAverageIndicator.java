package com.dalvotix.dxcharts;

/**
 * Represents the Weighted Moving Average indicator.
 */
public class WeightedMovingAverageIndicator extends CalculatedSeries {
    ValueLevel _valueLevel = ValueLevel.AUTO;
    int _pointsCount = 20;

    @Override
    protected SeriesDataAdapterBase createDataAdapter(XYSeriesData data) {
        if (data instanceof CalculatedSeriesData) {
            CalculatedSeriesData calculatedSeriesData = (CalculatedSeriesData) data;
            CalculatedSeriesDataWrapper dataWrapper = new CalculatedSeriesDataWrapper(calculatedSeriesData);
            return WeightedMovingAverageDataAdapter.create(dataWrapper, getNativeSeries(), getActualValueLevel(_valueLevel, calculatedSeriesData), getSyncObject(), _pointsCount);
        }
        return null;
    }

    /**
     * Gets a value that specifies which of the source points values is supplied to the indicator.
     *
     * @return a ValueLevel value
     */
    public ValueLevel getValueLevel() {
        return _valueLevel;
    }

    /**
     * Sets a value that specifies which of the source points values is supplied to the indicator.
     *
     * @param valueLevel the ValueLevel value
     */
    public void setValueLevel(ValueLevel valueLevel) {
        if (_valueLevel != valueLevel) {
            this._valueLevel = valueLevel;
            if (getData() != null) {
                setAdapterInternal(createDataAdapter(getData()));
            }
        }
    }

    /**
     * Gets the number of data source points used to calculate the Weighted Moving Average indicator.
     *
     * @return the points count
     */
    public int getPointsCount() {
        return _pointsCount;
    }

    /**
     * Sets the number of data source points used to calculate the Weighted Moving Average indicator.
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
