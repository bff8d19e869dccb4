/*
 * Connects a calculated series' data to a native standard-deviation adapter. The static create
 * builds the object, calls initialize with the native series handle, then sets the sync object,
 * and returns it ready to use. createNativeAdapter passes the data, that handle, the value level's
 * ordinal and the points count to nativeSetData and returns the native handle. Every data-change
 * hook forwards its index and count unchanged to the matching native call, using the handle from
 * getNativeAdapter.
 */
package com.dalvotix.dxcharts;

class StandardDeviationDataAdapter extends ValueLevelDataAdapter {
    /**
     * Fixed at construction, and no member here changes it, so a different count needs a new
     * adapter.
     */
    int _pointsCount;

    public static StandardDeviationDataAdapter create(CalculatedSeriesDataWrapper data,
                                                      long pNativeSeries,
                                                      ValueLevel valueLevel,
                                                      Object syncObject,
                                                      int pointsCount) {
        // The constructor only stores the arguments, so nothing reaches native code until
        // initialize runs.
        StandardDeviationDataAdapter adapter = new StandardDeviationDataAdapter(data, valueLevel, pointsCount);
        adapter.initialize(pNativeSeries);
        adapter.setSyncObject(syncObject);
        return adapter;
    }

    StandardDeviationDataAdapter(final CalculatedSeriesDataWrapper data, ValueLevel valueLevel, int pointsCount) {
        super(data, valueLevel);
        _pointsCount = pointsCount;
    }

    @Override
    long createNativeAdapter(long pNativeSeries) {
        // The native side receives only the enum's ordinal, so reordering the ValueLevel constants
        // changes the number sent.
        return nativeSetData(getData(), pNativeSeries, getValueLevel().ordinal(), _pointsCount);
    }

    @Override
    protected void itemAdded() {
        nativeOnItemAdded(super.getNativeAdapter());
    }

    @Override
    protected void itemRemoved(int i) {
        nativeOnItemRemoved(super.getNativeAdapter(), i);
    }

    @Override
    protected void itemChanged(int i) {
        nativeOnItemChanged(super.getNativeAdapter(), i);
    }

    @Override
    protected void itemInserted(int i) {
        nativeOnItemInserted(super.getNativeAdapter(), i);
    }

    @Override
    protected void reloaded() {
        nativeOnReloaded(super.getNativeAdapter());
    }

    @Override
    protected void itemsInserted(int index, int count) {
        nativeOnItemsInserted(super.getNativeAdapter(), index, count);
    }

    @Override
    protected void itemsRemoved(int index, int count) {
        nativeOnItemsRemoved(super.getNativeAdapter(), index, count);
    }

    @Override
    protected void itemsChanged(int index, int count) {
        nativeOnItemsChanged(super.getNativeAdapter(), index, count);
    }

    @Override
    protected void itemsAdded(int count) {
        nativeOnItemsAdded(super.getNativeAdapter(), count);
    }

    native void nativeOnItemAdded(long pNativeAdapter);
    native void nativeOnItemRemoved(long pNativeAdapter, int i);
    native void nativeOnItemChanged(long pNativeAdapter, int i);
    native void nativeOnItemInserted(long pNativeAdapter, int i);
    native void nativeOnReloaded(long pNativeAdapter);
    native void nativeOnItemsInserted(long pNativeAdapter, int index, int count);
    native void nativeOnItemsRemoved(long pNativeAdapter, int index, int count);
    native void nativeOnItemsChanged(long pNativeAdapter, int index, int count);
    native void nativeOnItemsAdded(long pNativeAdapter, int count);
    native long nativeSetData(final Object data,
                                     long pNativeSeries,
                                     int valueLevel,
                                     int pointsCount);
}
