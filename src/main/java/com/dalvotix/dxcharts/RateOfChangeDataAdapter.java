/*
 * A data adapter that binds calculated-series data to a native adapter, passing it the ordinal of
 * the value level and a point count. Each item callback forwards its index, or its start and
 * count, to the matching native method along with the native adapter handle. The create method
 * builds the adapter, then initialises it with the native series handle, and only then sets the
 * sync object.
 */
package com.dalvotix.dxcharts;

class RateOfChangeDataAdapter extends ValueLevelDataAdapter {

    /**
     * Construction, initialize and setSyncObject happen in this order. Callers get back an adapter
     * that is already bound to the given native series.
     */
    public static RateOfChangeDataAdapter create(CalculatedSeriesDataWrapper data, long pNativeSeries, ValueLevel level, Object syncObject, int pointCount) {
        RateOfChangeDataAdapter res = new RateOfChangeDataAdapter(data, level, pointCount);
        res.initialize(pNativeSeries);
        res.setSyncObject(syncObject);
        return res;
    }

    RateOfChangeDataAdapter(CalculatedSeriesDataWrapper data, ValueLevel valueLevel, int pointCount) {
        super(data, valueLevel);
        _pointsCount = pointCount;
    }

    int _pointsCount;

    @Override
    long createNativeAdapter(long pNativeSeries) {
        // The ValueLevel ordinal is what gets sent, so reordering the ValueLevel constants changes
        // what native code receives. _pointsCount is passed to native code unchanged.
        return nativeSetData(getData(), pNativeSeries, getValueLevel().ordinal(), _pointsCount);
    }

    /**
     * This callback and each one below it forward to native code with the handle from
     * getNativeAdapter. Indexes, start positions and counts are passed unchanged.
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

    native long nativeSetData(Object data, long pNativeSeries, int valueLevel, int pointsCount);
    native void nativeOnItemAdded(long nativeAdapter);
    native void nativeOnItemRemoved(long nativeAdapter, int index);
    native void nativeOnItemChanged(long nativeAdapter, int index);
    native void nativeOnItemInserted(long nativeAdapter, int index);
    native void nativeOnReloaded(long nativeAdapter);
    native void nativeOnItemsInserted(long nativeAdapter, int startIndex, int count);
    native void nativeOnItemsRemoved(long nativeAdapter, int startIndex, int count);
    native void nativeOnItemsChanged(long nativeAdapter, int startIndex, int count);
    native void nativeOnItemsAdded(long nativeAdapter, int count);

}
