package com.dalvotix.dxcharts;

/**
 * Gives the native axis the texts of its labels.
 */
interface IAxisLabelTextProvider {
}
