/*
 * Connects a calculated series' data to native code that takes no settings beyond the data and the
 * native series handle. create constructs the adapter, calls initialize with the series handle and
 * then sets the sync object, in that order. createNativeAdapter returns the native handle for the
 * data. Each notification override (single item added, removed, changed or inserted, reload, and
 * the ranged variants) passes the handle from getNativeAdapter plus its index, or start index and
 * count, to the matching native method.
 */
package com.dalvotix.dxcharts;

class MedianPriceDataAdapter extends XYSeriesDataAdapterBase {
    public static MedianPriceDataAdapter create(CalculatedSeriesDataWrapper data,
            long pNativeSeries, Object syncObject) {
        MedianPriceDataAdapter adapter = new MedianPriceDataAdapter(data);
        adapter.initialize(pNativeSeries);
        adapter.setSyncObject(syncObject);
        return adapter;
    }

    MedianPriceDataAdapter(CalculatedSeriesDataWrapper data) {
        super(data);
    }

    @Override
    long createNativeAdapter(long pNativeSeries) {
        // Unlike the moving-average and mass-index adapters, only the data and series handle are
        // sent, because this calculation has no window size or value level.
        return nativeSetData(getData(), pNativeSeries);
    }

    native long nativeSetData(Object data, long pNativeSeries);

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
     * Ranges travel as a start index plus a count rather than an end index, and no bounds are
     * checked on this side.
     */
    @Override
    protected void itemsInserted(int startIndex, int count) {
        nativeOnItemsInserted(super.getNativeAdapter(), startIndex, count);
    }

    native void nativeOnItemsInserted(long pNativeAdapter, int startIndex,
            int count);

    @Override
    protected void itemsRemoved(int startIndex, int count) {
        nativeOnItemsRemoved(super.getNativeAdapter(), startIndex, count);
    }

    native void nativeOnItemsRemoved(long pNativeAdapter, int startIndex,
            int count);

    @Override
    protected void itemsChanged(int startIndex, int count) {
        nativeOnItemsChanged(super.getNativeAdapter(), startIndex, count);
    }

    native void nativeOnItemsChanged(long pNativeAdapter, int startIndex,
            int count);

    @Override
    protected void itemsAdded(int count) {
        nativeOnItemsAdded(super.getNativeAdapter(), count);
    }

    native void nativeOnItemsAdded(long pNativeAdapter, int count);
}
