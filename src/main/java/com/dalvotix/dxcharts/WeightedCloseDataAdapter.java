/*
 * Connects calculated series data to a native weighted-close computation whose only inputs are the
 * data and the native series pointer. The create factory is the intended entry point: it
 * constructs the adapter, calls initialize with the series pointer and then assigns the sync
 * object. Every change notification the base class delivers is translated one-to-one into a native
 * call. That call carries the handle from getNativeAdapter plus any index, start index or count,
 * none of which is validated here.
 */
package com.dalvotix.dxcharts;

class WeightedCloseDataAdapter extends XYSeriesDataAdapterBase {

    public static WeightedCloseDataAdapter create(CalculatedSeriesDataWrapper data, long pNativeSeries, Object syncObject) {
        WeightedCloseDataAdapter adapter = new WeightedCloseDataAdapter(data);
        adapter.initialize(pNativeSeries);
        adapter.setSyncObject(syncObject);
        return adapter;
    }

    WeightedCloseDataAdapter(CalculatedSeriesDataWrapper data) {
        super(data);
    }

    @Override
    long createNativeAdapter(long pNativeSeries) {
        // No value level or points count is sent; the weighted close works from the wrapped data
        // alone.
        return nativeSetData(getData(), pNativeSeries);
    }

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
        // A single change at index 7 arrives natively as the handle and 7, with no count.
        nativeOnItemChanged(super.getNativeAdapter(), index);
    }

    @Override
    protected void itemInserted(int index) {
        nativeOnItemInserted(super.getNativeAdapter(), index);
    }

    @Override
    protected void reloaded() {
        // Carries no index or range, only the handle.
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
        // startIndex and count are relayed without range checks, so a change of items 10 to 14 is
        // sent as 10 and 5.
        nativeOnItemsChanged(super.getNativeAdapter(), startIndex, count);
    }

    @Override
    protected void itemsAdded(int count) {
        nativeOnItemsAdded(super.getNativeAdapter(), count);
    }

    native long nativeSetData(Object data, long pNativeSeries);
    
    native void nativeOnItemAdded(long pNativeAdapter);

    native void nativeOnItemRemoved(long pNativeAdapter, int index);

    native void nativeOnItemChanged(long pNativeAdapter, int index);

    native void nativeOnItemInserted(long pNativeAdapter, int index);

    native void nativeOnReloaded(long pNativeAdapter);

    native void nativeOnItemsInserted(long pNativeAdapter, int startIndex, int count);

    native void nativeOnItemsRemoved(long pNativeAdapter, int startIndex, int count);

    native void nativeOnItemsChanged(long pNativeAdapter, int startIndex, int count);

    native void nativeOnItemsAdded(long pNativeAdapter, int count);
}
