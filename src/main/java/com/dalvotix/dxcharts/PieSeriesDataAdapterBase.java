/*
 * Holds the PieSeriesData behind a pie adapter. The create method builds the concrete adapter,
 * then calls initialize and setSyncObject, in that order.
 */
package com.dalvotix.dxcharts;

abstract class PieSeriesDataAdapterBase extends SeriesDataAdapterBase {
    private PieSeriesData _data;

    public static PieSeriesDataAdapterBase create(PieSeriesData data, long nativeSeries, Object syncObject) {
        PieSeriesDataAdapterBase adapter = new PieSeriesDataAdapter(data);
        adapter.initialize(nativeSeries);
        adapter.setSyncObject(syncObject);
        return adapter;
    }

    PieSeriesDataAdapterBase(PieSeriesData data) {
        // Data that is not ChangeableSeriesData gives the base null, while _data still keeps the
        // original object.
        super(data instanceof ChangeableSeriesData ? (ChangeableSeriesData) data : null);
        _data = data;
    }

    public PieSeriesData getData() {
        return _data;
    }
}
