package com.dalvotix.dxcharts;

/**
 * The base of the chart's elements (series, axes, styles, legend, ...): notifies its owner when a property changes.
 */
public abstract class ChartElement {
    static {
        new NativeLibraryLoader();
    }

    private final ChangedObject changedObject = new ChangedObject();

    void addListener(NotifyPropertyChanged listener) {
        changedObject.addListener(listener);
    }

    void removeListener(NotifyPropertyChanged listener) {
        changedObject.removeListener(listener);
    }

    void notifyListeners(Enum<?> property) {
        changedObject.notifyListeners(this, property);
    }
}
