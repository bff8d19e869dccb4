/*
 * Configures a rate-of-change indicator series whose values come from a native adapter built over
 * a wrapped calculated-series data object. When the value level or points count changes while data
 * is attached, the setters replace the adapter so the native calculation uses the new settings.
 * Setting an equal value does nothing. The line style goes through the inherited style container.
 */
package com.dalvotix.dxcharts;

public class RateOfChangeIndicator extends CalculatedSeries {

    ValueLevel _valueLevel = ValueLevel.AUTO;
    /**
     * The default period is 14 points, and it is passed unchanged to the adapter factory.
     */
    int _pointsCount = 14;

    @Override
    protected SeriesDataAdapterBase createDataAdapter(XYSeriesData newData) {
        // Data of any other type yields null.
        if(newData instanceof CalculatedSeriesData){
            CalculatedSeriesData calculatedSeriesData = (CalculatedSeriesData)newData;
            CalculatedSeriesDataWrapper dataWrapper = new CalculatedSeriesDataWrapper(calculatedSeriesData);
            // A stored level of AUTO is resolved against this data by getActualValueLevel before
            // it reaches the adapter.
            return RateOfChangeDataAdapter.create(dataWrapper, getNativeSeries(), getActualValueLevel(_valueLevel, calculatedSeriesData), getSyncObject(), _pointsCount);
        }
        else return null;
    }

    public ValueLevel getValueLevel() {
        return _valueLevel;
    }

    public void setValueLevel(ValueLevel valueLevel) {
        if(this._valueLevel != valueLevel) {
            this._valueLevel = valueLevel;
            if(getData() != null)
                setAdapterInternal(createDataAdapter(getData()));
        }
    }

    public int getPointsCount() {
        return _pointsCount;
    }

    public void setPointsCount(int pointsCount) {
        if(this._pointsCount != pointsCount) {
            this._pointsCount = pointsCount;
            if(getData() != null)
                setAdapterInternal(createDataAdapter(getData()));
        }
    }

    public void setStyle(LineIndicatorStyle style) {
        trySetStyle(style);
    }

    public LineIndicatorStyle getStyle() {
        return getUserStyleFromContainer(LineIndicatorStyle.class);
    }
}
