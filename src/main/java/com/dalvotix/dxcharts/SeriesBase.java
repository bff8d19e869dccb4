/*
 * Wraps a native series view created in the constructor, and keeps the series' data adapter and
 * user style; setting an adapter always notifies listeners with DATA, while a style notifies with
 * STYLE only when it differs from the current one.
 */
package com.dalvotix.dxcharts;

/**
 * The base of the chart's series: wraps the native series view and holds the series' data adapter and style.
 */
public abstract class SeriesBase extends ChartElement {
    enum Property {DATA, STYLE, LABEL}

    private final NativeObjectWrapper _nativeSeries;
    private final Object _syncObject = new Object();
    private SeriesDataAdapterBase _adapter;
    private StyleBase _userStyle;

    SeriesBase() {
        // nativeCreateView runs during this constructor, before any subclass field initializers
        // have run.
        _nativeSeries = new NativeObjectWrapper(nativeCreateView());
    }

    abstract long nativeCreateView();

    long getNativeSeries() {
        return _nativeSeries.getObject();
    }

    Object getSyncObject() {
        return _syncObject;
    }

    void setAdapterInternal(SeriesDataAdapterBase adapter) {
        _adapter = adapter;
        notifyListeners(Property.DATA);
    }

    void trySetStyle(StyleBase style) {
        if (CompareHelper.areNotEquals(_userStyle, style)) {
            _userStyle = style;
            notifyListeners(Property.STYLE);
        }
    }

    <T extends StyleBase> T getUserStyleFromContainer(Class<T> styleClass) {
        // Null when no style is set or when the style is not of the asked class.
        return styleClass.isInstance(_userStyle) ? styleClass.cast(_userStyle) : null;
    }

    SeriesLabelValuesBase createLabelValues(PointLabelInfo info) {
        return new SeriesLabelValuesBase(info.seriesName, info.indexes);
    }
}
