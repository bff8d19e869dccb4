/*
 * Forwards pie series data and its change notifications to native code. createNativeAdapter passes
 * the data and a native series handle to nativeSetData and returns the native adapter handle. Each
 * change callback passes the handle from getNativeAdapter() to its matching native method, along
 * with any affected index or count.
 */
package com.dalvotix.dxcharts;

class PieSeriesDataAdapter extends PieSeriesDataAdapterBase {
    PieSeriesDataAdapter(PieSeriesData data) {
        super(data);
    }

    /**
     * The nativeSeries handle is passed through unchanged, together with getData(), the
     * PieSeriesData given to the constructor.
     */
    long createNativeAdapter(long nativeSeries) {
        return nativeSetData(getData(), nativeSeries);
    }

    native long nativeSetData(Object data, long nativeSeries);

    protected void itemAdded() {
        nativeOnItemAdded(getNativeAdapter());
    }

    native void nativeOnItemAdded(long nativeDataAdapter);

    protected void itemRemoved(int itemIndex) {
        nativeOnItemRemoved(getNativeAdapter(), itemIndex);
    }

    native void nativeOnItemRemoved(long nativeDataAdapter, int itemIndex);

    protected void itemChanged(int itemIndex) {
        nativeOnItemChanged(getNativeAdapter(), itemIndex);
    }

    native void nativeOnItemChanged(long nativeDataAdapter, int itemIndex);

    protected void itemInserted(int itemIndex) {
        nativeOnItemInserted(getNativeAdapter(), itemIndex);
    }

    native void nativeOnItemInserted(long nativeDataAdapter, int itemIndex);

    protected void reloaded() {
        nativeOnReloaded(getNativeAdapter());
    }

    native void nativeOnReloaded(long nativeDataAdapter);

    /**
     * The ranged callbacks report a whole block in one native call. For example, itemsInserted(3,
     * 2) reports two items starting at index 3, not two separate itemInserted calls.
     */
    @Override
    protected void itemsInserted(int itemIndex, int count) {
        nativeOnItemsInserted(getNativeAdapter(), itemIndex, count);
    }

    native void nativeOnItemsInserted(long nativeDataAdapter, int itemIndex, int count);

    @Override
    protected void itemsRemoved(int itemIndex, int count) {
        nativeOnItemsRemoved(getNativeAdapter(), itemIndex, count);
    }

    native void nativeOnItemsRemoved(long nativeDataAdapter, int itemIndex, int count);

    @Override
    protected void itemsChanged(int itemIndex, int count) {
        nativeOnItemsChanged(getNativeAdapter(), itemIndex, count);
    }

    native void nativeOnItemsChanged(long nativeDataAdapter, int itemIndex, int count);

    @Override
    protected void itemsAdded(int count) {
        nativeOnItemsAdded(getNativeAdapter(), count);
    }

    native void nativeOnItemsAdded(long nativeDataAdapter, int count);

}
