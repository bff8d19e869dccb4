/*
 * Connects financial series data to native code: createNativeAdapter gives the data and the native
 * series handle to nativeSetData, and every change callback forwards the native adapter handle
 * from the base class, plus its index or range, to the matching native method.
 */
package com.dalvotix.dxcharts;

final class XYFinancialSeriesDataAdapter extends XYSeriesDataAdapterBase {
    XYFinancialSeriesDataAdapter(FinancialSeriesData data) {
        super(data);
    }

    @Override
    long createNativeAdapter(long pNativeSeries) {
        // The long returned becomes the native adapter handle that the base class wraps.
        return nativeSetData(getData(), pNativeSeries);
    }

    @Override
    protected void itemAdded() {
        // Passes 0 as the handle when called before initialize, since getNativeAdapter returns 0
        // then.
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
        // One native call covers count items starting at startIndex.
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
     * Bodies are in native code; the handle argument comes first in each.
     */
    native void nativeOnItemAdded(long nativeAdapter);
    native void nativeOnItemRemoved(long nativeAdapter, int index);
    native void nativeOnItemChanged(long nativeAdapter, int index);
    native void nativeOnItemInserted(long nativeAdapter, int index);
    native void nativeOnReloaded(long nativeAdapter);

    native void nativeOnItemsInserted(long nativeAdapter, int startIndex, int count);
    native void nativeOnItemsRemoved(long nativeAdapter, int startIndex, int count);
    native void nativeOnItemsChanged(long nativeAdapter, int startIndex, int count);
    native void nativeOnItemsAdded(long nativeAdapter, int count);

    native long nativeSetData(Object data, long pNativeSeries);
}
