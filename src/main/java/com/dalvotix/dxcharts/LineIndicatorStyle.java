package com.dalvotix.dxcharts;

/**
 * The style of the line an indicator draws.
 */
public class LineIndicatorStyle extends StyleBase {
}
