package com.dalvotix.dxcharts;

public class ExponentialMovingAverageIndicator extends CalculatedSeries {
    ValueLevel _valueLevel = ValueLevel.AUTO;
    int _pointsCount = 20;

    @Override
    protected SeriesDataAdapterBase createDataAdapter(XYSeriesData data) {
        if (data instanceof CalculatedSeriesData) {
            CalculatedSeriesData calculatedSeriesData = (CalculatedSeriesData) data;
            CalculatedSeriesDataWrapper dataWrapper = new CalculatedSeriesDataWrapper(calculatedSeriesData);
            return ExponentialMovingAverageDataAdapter.create(dataWrapper, getNativeSeries(), 
                    getActualValueLevel(_valueLevel, calculatedSeriesData), getSyncObject(), _pointsCount);
        }
        return null;
    }

    public ValueLevel getValueLevel() {
        return _valueLevel;
    }

    /**
     * Sets the individual value from the CalculatedSeriesDataItem.Values collection to be used as a source to perform a calculation.
     * By default, AUTO, DxCharts tries to define the CalculatedSeriesDataItem.Values element to use.
     *
     * Set the ValueLevel property value to create a connection between the indicator and the individual value of the underlying series point's Values collection element that the indicator will use to perform a calculation.
     */
    public void setValueLevel(ValueLevel valueLevel) {
        if (_valueLevel != valueLevel) {
            _valueLevel = valueLevel;
            if (getData() != null) { 
                setAdapterInternal(createDataAdapter(getData()));
            }
        }
    }

    public int getPointsCount() {
        return _pointsCount;
    }

    /**
     * Default: 20
     *
     * Specifies the number of past series points that will be used for indicator values calculation.
     */
    public void setPointsCount(int pointsCount) {
        if (_pointsCount != pointsCount) {
            _pointsCount = pointsCount;
            if (getData() != null) { 
                setAdapterInternal(createDataAdapter(getData()));
            }
        }
    }


    public void setStyle(LineIndicatorStyle style) {
        trySetStyle(style);
    }

    public LineIndicatorStyle getStyle() {
        return getUserStyleFromContainer(LineIndicatorStyle.class);
    }
}
