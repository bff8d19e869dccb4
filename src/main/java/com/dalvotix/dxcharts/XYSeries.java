package com.dalvotix.dxcharts;

/**
 * A series drawn against an argument axis and a value axis.
 */
public abstract class XYSeries extends SeriesBase {
    private XYSeriesData _data;

    public XYSeriesData getData() {
        return _data;
    }

    public void setData(XYSeriesData data) {
        _data = data;
        setAdapterInternal(createDataAdapter(data));
    }

    protected SeriesDataAdapterBase createDataAdapter(XYSeriesData data) {
        return XYSeriesDataAdapterBase.create(data, getNativeSeries(), getSyncObject());
    }
}
