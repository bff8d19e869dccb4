/*
 * Exposes an indicator with a line style whose data adapter is built from calculated series data
 * and a points count, which defaults to 14. Changing the count rebuilds the adapter.
 */
package com.dalvotix.dxcharts;

public class ChaikinsVolatilityIndicator extends CalculatedSeries {

	int _pointsCount = 14;

	@Override
	protected SeriesDataAdapterBase createDataAdapter(XYSeriesData data) {
		if(data instanceof CalculatedSeriesData) {
			CalculatedSeriesData calculatedSeriesData = (CalculatedSeriesData)data;
			CalculatedSeriesDataWrapper dataWrapper = new CalculatedSeriesDataWrapper(calculatedSeriesData);
			return ChaikinsVolatilityDataAdapter.create(dataWrapper, getNativeSeries(), getSyncObject(), _pointsCount);
		}
		return null;
	}
	
	public int getPointsCount() {
		return _pointsCount;
	}
	
	/**
	 * Setting the same count does nothing, and a new count replaces the adapter only when data is
	 * present.
	 */
	public void setPointsCount(int pointsCount) {
		if (_pointsCount != pointsCount) {
			_pointsCount = pointsCount;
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
