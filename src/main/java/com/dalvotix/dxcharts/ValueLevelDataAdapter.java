/*
 * Abstract base that gives an XY series adapter a ValueLevel, fixed once the adapter is
 * constructed.
 */
package com.dalvotix.dxcharts;

abstract class ValueLevelDataAdapter extends XYSeriesDataAdapterBase {
    ValueLevel _valueLevel;

    ValueLevelDataAdapter(CalculatedSeriesDataWrapper data, ValueLevel valueLevel) {
        super(data);
        _valueLevel = valueLevel;
    }

    ValueLevel getValueLevel() {
        return _valueLevel;
    }
}
