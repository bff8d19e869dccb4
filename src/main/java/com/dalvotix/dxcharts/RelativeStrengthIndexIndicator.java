package com.dalvotix.dxcharts;

public class RelativeStrengthIndexIndicator extends CalculatedSeries {

    ValueLevel _valueLevel = ValueLevel.AUTO;
    int _pointsCount = 14;

    @Override
    protected SeriesDataAdapterBase createDataAdapter(XYSeriesData newData) {
        if(newData instanceof CalculatedSeriesData){
            CalculatedSeriesData _newData = (CalculatedSeriesData)newData;
            CalculatedSeriesDataWrapper data = new CalculatedSeriesDataWrapper(_newData);
            return RelativeStrengthIndexDataAdapter.create(data, getNativeSeries(), getActualValueLevel(_valueLevel, _newData), getSyncObject(), _pointsCount);
        }
        else return null;
    }

    public ValueLevel getValueLevel() {
        return _valueLevel;
    }

    public void setValueLevel(ValueLevel _valueLevel) {
        if(this._valueLevel != _valueLevel) {
            this._valueLevel = _valueLevel;
            if(getData() != null)
                setAdapterInternal(createDataAdapter(getData()));
        }
    }

    public int getPointsCount() {
        return _pointsCount;
    }

    public void setPointsCount(int _pointsCount) {
        if(this._pointsCount != _pointsCount) {
            this._pointsCount = _pointsCount;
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
