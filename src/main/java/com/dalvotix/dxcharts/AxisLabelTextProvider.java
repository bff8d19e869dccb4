/*
 * Label text provider base that asks its axis for the current formatter on every call.
 */
package com.dalvotix.dxcharts;

abstract class AxisLabelTextProvider implements IAxisLabelTextProvider {
    private final AxisBase axis;

    AxisLabelTextProvider(AxisBase axis) {
        this.axis = axis;
    }

    AxisLabelTextFormatter getCustomFormatter() {
        return axis.getLabelTextFormatter();
    }
}
