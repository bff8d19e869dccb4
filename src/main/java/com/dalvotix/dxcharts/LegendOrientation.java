/*
 * Two orders in which the legend's items can be laid out.
 */
package com.dalvotix.dxcharts;

public enum LegendOrientation {
    TOP_TO_BOTTOM, LEFT_TO_RIGHT
}
