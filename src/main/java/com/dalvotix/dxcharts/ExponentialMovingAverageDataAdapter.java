/*
 * Connects a calculated series' source data to a native exponential moving average calculation.
 * The static create method builds the adapter, calls initialize with the native series pointer,
 * then attaches the sync object. Each data-change callback forwards its indices or counts
 * unchanged to the native adapter handle from the base class. The window size is set at
 * construction and reaches native code only through createNativeAdapter.
 */
package com.dalvotix.dxcharts;

/*package*/ class ExponentialMovingAverageDataAdapter extends ValueLevelDataAdapter {
    /**
     * Number of points in the averaging window. It is stored as given with no range check, so zero
     * or negative values reach native code unchanged.
     */
    int _pointsCount;

    /*
     * Creates a data adapter and initializes it.
     */
    public static ExponentialMovingAverageDataAdapter create(CalculatedSeriesDataWrapper srcDataWrapper, long pNativeSeries, ValueLevel valueLevel, Object syncObject, int pointsCount) {
        ExponentialMovingAverageDataAdapter res = new ExponentialMovingAverageDataAdapter(srcDataWrapper, valueLevel, pointsCount);
        res.initialize(pNativeSeries);
        res.setSyncObject(syncObject);
        return res;
    }

    ExponentialMovingAverageDataAdapter(CalculatedSeriesDataWrapper srcDataWrapper, ValueLevel valueLevel, int pointsCount) {
        super(srcDataWrapper, valueLevel);
        this._pointsCount = pointsCount;
    }

    @Override
    long createNativeAdapter(long pNativeSeries) {
        // The value level is sent as its enum ordinal, so the native side depends on the
        // declaration order of ValueLevel; the first constant is sent as 0.
        return nativeSetData(getData(), pNativeSeries, getValueLevel().ordinal(), this._pointsCount);
    }

    @Override
    protected void itemAdded() {
        nativeOnItemAdded(super.getNativeAdapter());
    }

    @Override
    protected void itemRemoved(final int index) {
        nativeOnItemRemoved(super.getNativeAdapter(), index);
    }

    @Override
    protected void itemChanged(final int index) {
        nativeOnItemChanged(super.getNativeAdapter(), index);
    }

    @Override
    protected void itemInserted(final int index) {
        nativeOnItemInserted(super.getNativeAdapter(), index);
    }

    @Override
    protected void reloaded() {
        nativeOnReloaded(super.getNativeAdapter());
    }

    /**
     * Bulk callbacks pass a start index and a count; inserting 3 items at index 5 becomes
     * nativeOnItemsInserted(handle, 5, 3).
     */
    @Override
    protected void itemsInserted(final int startIndex, final int count) {
        nativeOnItemsInserted(super.getNativeAdapter(), startIndex, count);
    }

    @Override
    protected void itemsRemoved(final int startIndex, final int count) {
        nativeOnItemsRemoved(super.getNativeAdapter(), startIndex, count);
    }

    @Override
    protected void itemsChanged(final int startIndex, final int count) {
        nativeOnItemsChanged(super.getNativeAdapter(), startIndex, count);
    }

    @Override
    protected void itemsAdded(final int count) {
        nativeOnItemsAdded(super.getNativeAdapter(), count);
    }

    /**
     * Receives the source data, series pointer, level ordinal and window size, and returns the
     * native adapter handle that createNativeAdapter returns.
     */
    native long nativeSetData(Object obj, long pSeries, int valueLevel, int pointsCount);

    native void nativeOnItemAdded(long pAdapter);

    native void nativeOnItemRemoved(long pAdapter, int index);

    native void nativeOnItemChanged(long pAdapter, int index);

    native void nativeOnItemInserted(long pAdapter, int index);

    native void nativeOnReloaded(long pAdapter);

    native void nativeOnItemsInserted(long pAdapter, int startIndex, int count);

    native void nativeOnItemsRemoved(long pAdapter, int startIndex, int count);

    native void nativeOnItemsChanged(long pAdapter, int startIndex, int count);

    native void nativeOnItemsAdded(long pAdapter, int count);
}
