/*
 * Receives selection changes, which ChartBase delivers on the main thread.
 */
package com.dalvotix.dxcharts;

public interface SelectionChangedListener {
    void onSelectionChanged(SelectionChangedInfo info);
}
