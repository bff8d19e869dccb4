/*
 * Public indicator series that builds its data adapter only for CalculatedSeriesData, which it
 * wraps together with a points count that defaults to 14.
 */
package com.dalvotix.dxcharts;

@SuppressWarnings("unused") //API
public class CommodityChannelIndexIndicator extends CalculatedSeries {

    int _pointsCount = 14;

    @Override
    protected SeriesDataAdapterBase createDataAdapter(XYSeriesData data) {
        if (data instanceof CalculatedSeriesData) {
            CalculatedSeriesData calcSeriesData = (CalculatedSeriesData) data;
            CalculatedSeriesDataWrapper wrapper = new CalculatedSeriesDataWrapper(calcSeriesData);
            return CommodityChannelIndexDataAdapter.create(wrapper, getNativeSeries(), getSyncObject(), _pointsCount);
        }
        // Any other data type, including null, yields no adapter.
        return null;
    }

    public int getPointsCount() {
        return _pointsCount;
    }

    public void setPointsCount(int points) {
        // An equal value returns early, so no adapter is rebuilt. Otherwise, when data is present,
        // a fresh adapter replaces the old one, because the count reaches native code only at
        // creation.
        if (_pointsCount == points)
            return;
        _pointsCount = points;
        if (getData() != null) {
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
