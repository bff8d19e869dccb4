/*
 * Links a calculated series' data to a native moving-average calculation configured by a value
 * level and a points count. The level is kept by ValueLevelDataAdapter, which receives it in the
 * constructor. create builds the adapter, calls initialize with the native series handle, then
 * sets the sync object. createNativeAdapter sends the data, the level's ordinal and the points
 * count to native code, and every change notification forwards its indices and counts with the
 * handle from getNativeAdapter.
 */
package com.dalvotix.dxcharts;

class MovingAverageDataAdapter extends ValueLevelDataAdapter{
    /**
     * Number of points in the averaging window, fixed for this adapter's life.
     */
    int _pointsCount;
    public static MovingAverageDataAdapter create(CalculatedSeriesDataWrapper data, long pNativeSeries,
            ValueLevel valueLevel, Object syncObject, int pointsCount) {
        MovingAverageDataAdapter adapter = new MovingAverageDataAdapter(data, valueLevel, pointsCount);
        adapter.initialize(pNativeSeries);
        adapter.setSyncObject(syncObject);
        return adapter;
    }
    MovingAverageDataAdapter(CalculatedSeriesDataWrapper data, ValueLevel valueLevel, int pointsCount){
        super(data, valueLevel);
        _pointsCount = pointsCount;
    }

    @Override
    long createNativeAdapter(long pNativeSeries) {
        // The level is sent as its enum ordinal, so reordering the ValueLevel constants changes
        // the number the native side receives.
        return nativeSetData(getData(), pNativeSeries, getValueLevel().ordinal(), _pointsCount);
    }
    native long nativeSetData(Object data, long pNativeSeries, int valueLevel, int pointsCount);

    @Override
    protected void itemAdded() {
        nativeOnItemAdded(super.getNativeAdapter());
    }
    native void nativeOnItemAdded(long pNativeAdapter);

    @Override
    protected void itemRemoved(int index) {
        nativeOnItemRemoved(super.getNativeAdapter(), index);
    }
    native void nativeOnItemRemoved(long pNativeAdapter, int index);

    @Override
    protected void itemChanged(int index) {
        nativeOnItemChanged(super.getNativeAdapter(), index);
    }
    native void nativeOnItemChanged(long pNativeAdapter, int index);

    @Override
    protected void itemInserted(int index) {
        nativeOnItemInserted(super.getNativeAdapter(), index);
    }
    native void nativeOnItemInserted(long pNativeAdapter, int index);

    @Override
    protected void reloaded() {
        nativeOnReloaded(super.getNativeAdapter());
    }
    native void nativeOnReloaded(long pNativeAdapter);

    /**
     * Ranged notifications pass the start index and count straight through; no bounds are checked
     * here.
     */
    @Override
    protected void itemsInserted(int startIndex, int count) {
        nativeOnItemsInserted(super.getNativeAdapter(), startIndex, count);
    }
    native void nativeOnItemsInserted(long pNativeAdapter, int startIndex, int count);

    @Override
    protected void itemsRemoved(int startIndex, int count) {
        nativeOnItemsRemoved(super.getNativeAdapter(), startIndex, count);
    }
    native void nativeOnItemsRemoved(long pNativeAdapter, int startIndex, int count);
    
    @Override
    protected void itemsChanged(int startIndex, int count) {
        nativeOnItemsChanged(super.getNativeAdapter(), startIndex, count);
    }
    native void nativeOnItemsChanged(long pNativeAdapter, int startIndex, int count);
    
    @Override
    protected void itemsAdded(int count) {
        nativeOnItemsAdded(super.getNativeAdapter(), count);
    }
    native void nativeOnItemsAdded(long pNativeAdapter, int count);
}
