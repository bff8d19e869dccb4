package com.dalvotix.dxcharts;

/**
 * The data of a series drawn against an argument axis and a value axis (see its sub-interfaces).
 */
public interface XYSeriesData {
}
