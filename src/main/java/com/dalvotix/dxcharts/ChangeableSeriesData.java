package com.dalvotix.dxcharts;

/**
 * Marks series data whose items change after it is bound to a series: its adapter then keeps a reference to it.
 */
public interface ChangeableSeriesData {
}
