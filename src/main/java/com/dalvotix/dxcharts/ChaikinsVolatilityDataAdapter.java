/*
 * Connects calculated series data to a native adapter. The static create method builds the adapter
 * with a points count, initializes it with the native series handle and sets a sync object. After
 * that, each change notification on the data is forwarded to native code together with the native
 * adapter handle.
 */
package com.dalvotix.dxcharts;

class ChaikinsVolatilityDataAdapter  extends XYSeriesDataAdapterBase {
	int _pointsCount;
	
	
	/**
	 * The constructor stores the points count before initialize is called, so the value is already
	 * set for createNativeAdapter.
	 */
	public static ChaikinsVolatilityDataAdapter create(
			CalculatedSeriesDataWrapper data, 
			long pNativeSeries, 
			Object syncObject,
			int pointsCount) {
		ChaikinsVolatilityDataAdapter adapter = new ChaikinsVolatilityDataAdapter(data, pointsCount);
		adapter.initialize(pNativeSeries);
		adapter.setSyncObject(syncObject);
		return adapter;
	}

	ChaikinsVolatilityDataAdapter(CalculatedSeriesDataWrapper data, int pointsCount) {
		super(data);
		_pointsCount = pointsCount;
	}

	/**
	 * Passes the wrapped data, the series handle and the points count to native code, and returns
	 * the long that native code gives back.
	 */
	@Override
	long createNativeAdapter(long pNativeSeries) {
		return nativeSetData(getData(), pNativeSeries, _pointsCount);
	}
	
	/**
	 * Each override below forwards one change notification to its matching native call, passing
	 * the index or range unchanged along with the current native adapter handle.
	 */
	@Override
	protected void itemAdded() {
		nativeOnItemAdded(super.getNativeAdapter());
	}

	@Override
	protected void itemRemoved(int index) {
		nativeOnItemRemoved(super.getNativeAdapter(), index);
	}

	@Override
	protected void itemChanged(int index) {
		nativeOnItemChanged(super.getNativeAdapter(), index);
	}

	@Override
	protected void itemInserted(int index) {
		nativeOnItemInserted(super.getNativeAdapter(), index);
	}

	@Override
	protected void reloaded() {
		nativeOnReloaded(super.getNativeAdapter());
	}

	@Override
	protected void itemsInserted(int startIndex, int count) {
		nativeOnItemsInserted(super.getNativeAdapter(), startIndex, count);
	}

	@Override
	protected void itemsRemoved(int startIndex, int count) {
		nativeOnItemsRemoved(super.getNativeAdapter(), startIndex, count);
	}

	@Override
	protected void itemsChanged(int startIndex, int count) {
		nativeOnItemsChanged(super.getNativeAdapter(), startIndex, count);
	}
	
	@Override
	protected void itemsAdded(int count) {
		nativeOnItemsAdded(super.getNativeAdapter(), count);
	}
	
	
	
	/**
	 * Every native method except this one takes the adapter handle as its first argument; this one
	 * takes the data, the series handle and the points count instead.
	 */
	native long nativeSetData(Object data, long pNativeSeries, int pointsCount);
	native void nativeOnItemAdded(long adapter);
	native void nativeOnItemRemoved(long adapter, int index);
	native void nativeOnItemChanged(long adapter, int index);
	native void nativeOnItemInserted(long adapter, int index);
	native void nativeOnReloaded(long adapter);
	native void nativeOnItemsInserted(long adapter, int startIndex, int count);
	native void nativeOnItemsRemoved(long adapter, int startIndex, int count);
	native void nativeOnItemsChanged(long adapter, int startIndex, int count);
	native void nativeOnItemsAdded(long adapter, int count);
	
	
}
