/*
 * Wraps calculated series data so native code can get the native handle of its source series.
 */
package com.dalvotix.dxcharts;

class CalculatedSeriesDataWrapper implements XYSeriesData {
	
	CalculatedSeriesData _seriesData;
	
	CalculatedSeriesDataWrapper(CalculatedSeriesData seriesData) {
		_seriesData = seriesData;
	}
	
	long getSource() {
		return _seriesData.getSource().getNativeSeries();
	}
	
}
