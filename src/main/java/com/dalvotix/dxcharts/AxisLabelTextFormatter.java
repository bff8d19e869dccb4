package com.dalvotix.dxcharts;

/**
 * Formats the axis labels' values (a Double for a numeric axis, a String for a qualitative one).
 */
public interface AxisLabelTextFormatter {
    String format(Object value);
}
