/*
 * Chooses and sets up the adapter class for an XY series by testing the runtime type of its data.
 * create builds the matching subclass, calls initialize with the native series pointer and then
 * setSyncObject, and returns the adapter. The constructor hands the data to the base class only
 * when it is ChangeableSeriesData. It still keeps the full reference for getData, which subclasses
 * read when they create their native adapter.
 */
package com.dalvotix.dxcharts;

abstract class XYSeriesDataAdapterBase extends SeriesDataAdapterBase {
    public static XYSeriesDataAdapterBase create(XYSeriesData data, long pNativeSeries, Object syncObject) {
        XYSeriesDataAdapterBase adapter = null;
        if(data != null) {
            // Weighted types are tested before their plain counterparts, so data that matches both
            // gets the weighted adapter.
            if(data instanceof WeightedNumericSeriesData) {
                adapter = new XYWeightedNumericSeriesDataAdapter((WeightedNumericSeriesData)data);
            } else if(data instanceof NumericSeriesData) {
                adapter = new XYNumericSeriesDataAdapter(data);
            } else if(data instanceof WeightedDateTimeSeriesData) {
                adapter = new XYWeightedDateTimeSeriesDataAdapter((WeightedDateTimeSeriesData) data);
            } else if(data instanceof DateTimeSeriesData) {
                adapter = new XYDateTimeSeriesDataAdapter((DateTimeSeriesData) data);
            } else if(data instanceof WeightedQualitativeSeriesData) {
                adapter = new XYWeightedQualitativeSeriesDataAdapter((WeightedQualitativeSeriesData) data);
            } else if(data instanceof QualitativeSeriesData) {
                adapter = new XYQualitativeSeriesDataAdapter((QualitativeSeriesData) data);
            } else if(data instanceof FinancialSeriesData) {
                adapter = new XYFinancialSeriesDataAdapter((FinancialSeriesData) data);
            }
        } else {
            // Without data, a numeric adapter is used
            adapter = new XYNumericSeriesDataAdapter(data);
        }

        // Data of a type not listed above leaves adapter null, so nothing is initialized and null
        // is returned.
        if(adapter != null) {
            adapter.initialize(pNativeSeries);
            adapter.setSyncObject(syncObject);
        }
        return adapter;
    }

    XYSeriesDataAdapterBase(XYSeriesData data) {
        // Data that is not changeable reaches the base class as null.
        super(data instanceof ChangeableSeriesData ?
                (ChangeableSeriesData) data : null);
        _data = data;
    }

    XYSeriesData getData() {
        return _data;
    }

    private XYSeriesData _data;
}
