/*
 * Chart indicator that builds a MedianPriceDataAdapter over its data and lets callers get and set
 * a line style.
 */
package com.dalvotix.dxcharts;

public class MedianPriceIndicator extends CalculatedSeries {
    @Override
    protected SeriesDataAdapterBase createDataAdapter(XYSeriesData data) {
        // Only CalculatedSeriesData gets an adapter; any other data type, or null, yields null.
        if (data instanceof CalculatedSeriesData) {
            CalculatedSeriesDataWrapper dataWrapper = new CalculatedSeriesDataWrapper((CalculatedSeriesData) data);
            return MedianPriceDataAdapter.create(dataWrapper, getNativeSeries(),
                    getSyncObject());
        } else {
            return null;
        }
    }

    public void setStyle(LineIndicatorStyle style) {
        trySetStyle(style);
    }

    public LineIndicatorStyle getStyle() {
        return getUserStyleFromContainer(LineIndicatorStyle.class);
    }
}
