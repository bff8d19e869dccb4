/*
 * Moving-average indicator that keeps a value level and a points count and rebuilds its data
 * adapter whenever either one changes while data is set.
 */
package com.dalvotix.dxcharts;

public class MovingAverageIndicator extends CalculatedSeries{
    /**
     * Points count used until setPointsCount is called.
     */
    static final int DefaultPointsCount = 20;
    ValueLevel _valueLevel = ValueLevel.AUTO;
    int _pointsCount = DefaultPointsCount;
    @Override
    protected SeriesDataAdapterBase createDataAdapter(XYSeriesData data) {
        if(data instanceof CalculatedSeriesData){
            CalculatedSeriesData calculatedSeriesData = (CalculatedSeriesData)data;
            CalculatedSeriesDataWrapper dataWrapper = new CalculatedSeriesDataWrapper(calculatedSeriesData);
            // The stored level, which starts as AUTO, goes through getActualValueLevel together
            // with the data before it reaches the adapter.
            return MovingAverageDataAdapter.create(dataWrapper, getNativeSeries(), getActualValueLevel(_valueLevel, calculatedSeriesData), getSyncObject(), _pointsCount);
        }
        return null;
    }
    
    public ValueLevel getValueLevel(){
        return _valueLevel;
    }
    public void setValueLevel(ValueLevel valueLevel){
        // Setting the same level again does nothing. A new level rebuilds the adapter only when
        // data is present; otherwise it is used at the next createDataAdapter call.
        if(_valueLevel != valueLevel){
            _valueLevel = valueLevel;
            if(getData() != null){
                setAdapterInternal(createDataAdapter(getData()));
            }
        }
    }
    public int getPointsCount(){
        return _pointsCount;
    }
    public void setPointsCount(int pointsCount){
        if(_pointsCount != pointsCount){
            _pointsCount = pointsCount;
            if(getData() != null){
                setAdapterInternal(createDataAdapter(getData()));
            }
        }
    }
    public void setStyle(LineIndicatorStyle style){
        trySetStyle(style);
    }
    public LineIndicatorStyle getStyle() {
        return getUserStyleFromContainer(LineIndicatorStyle.class);
    }
}
