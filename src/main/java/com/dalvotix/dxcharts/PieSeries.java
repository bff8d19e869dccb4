/*
 * A pie series whose data is wrapped in an adapter bound to the native series, and whose label
 * changes notify listeners.
 */
package com.dalvotix.dxcharts;

/**
 * Displays its data as the slices of a pie.
 */
public class PieSeries extends SeriesBase {
    private PieSeriesData _data;
    private PieSeriesLabel _label;

    public PieSeriesData getData() {
        return _data;
    }

    public void setData(PieSeriesData data) {
        // The data is replaced even when it is unchanged. Null clears the adapter; any other value
        // builds a new adapter for this native series and its sync object.
        _data = data;
        setAdapterInternal(data != null ? PieSeriesDataAdapterBase.create(data, getNativeSeries(), getSyncObject()) : null);
    }

    public PieSeriesLabel getLabel() {
        return _label;
    }

    public void setLabel(PieSeriesLabel label) {
        if (CompareHelper.areNotEquals(_label, label)) {
            _label = label;
            notifyListeners(Property.LABEL);
        }
    }

    /**
     * Passes the point info through, turning the argument into text with toString and keeping a
     * null argument as null.
     */
    @Override
    SeriesLabelValuesBase createLabelValues(PointLabelInfo info) {
        return new PieSeriesLabelValues(info.seriesName, info.indexes,
                info.argument != null ? info.argument.toString() : null, info.value, info.valueInPercent);
    }

    @Override
    native long nativeCreateView();
    native float nativeGetHoleRadius();
    native void nativeSetHoleRadius(float radius);
}
