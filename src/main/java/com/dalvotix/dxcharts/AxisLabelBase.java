/*
 * An empty base for axis label elements, adding nothing to ChartElement.
 */
package com.dalvotix.dxcharts;

public abstract class AxisLabelBase extends ChartElement {
}
