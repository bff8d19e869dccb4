/*
 * Base for adapters that link a series' data to a native adapter: the constructor keeps the data,
 * initialize asks the subclass to build the native adapter from the native series handle, and
 * subclasses pass each item* change callback on to it.
 */
package com.dalvotix.dxcharts;

/**
 * Binds a series' data to its native series; the item* callbacks pass the data's changes on to the native adapter.
 */
abstract class SeriesDataAdapterBase {
    private final ChangeableSeriesData _changeableData;
    private NativeObjectWrapper _nativeAdapter;
    /**
     * Stays null until setSyncObject is called.
     */
    private Object _syncObject;

    SeriesDataAdapterBase(ChangeableSeriesData changeableData) {
        _changeableData = changeableData;
    }

    void initialize(long nativeSeries) {
        _nativeAdapter = new NativeObjectWrapper(createNativeAdapter(nativeSeries));
    }

    abstract long createNativeAdapter(long nativeSeries);

    long getNativeAdapter() {
        // Returns 0 until initialize has run.
        return _nativeAdapter != null ? _nativeAdapter.getObject() : 0;
    }

    ChangeableSeriesData getChangeableData() {
        return _changeableData;
    }

    Object getSyncObject() {
        return _syncObject;
    }

    void setSyncObject(Object syncObject) {
        _syncObject = syncObject;
    }

    /**
     * Single-item callbacks take one index; the ranged ones take a start index and a count.
     */
    protected abstract void itemAdded();

    protected abstract void itemRemoved(int index);

    protected abstract void itemChanged(int index);

    protected abstract void itemInserted(int index);

    protected abstract void reloaded();

    protected abstract void itemsInserted(int startIndex, int count);

    protected abstract void itemsRemoved(int startIndex, int count);

    protected abstract void itemsChanged(int startIndex, int count);

    protected abstract void itemsAdded(int count);
}
