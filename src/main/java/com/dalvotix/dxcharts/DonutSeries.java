package com.dalvotix.dxcharts;

/**
 * Displays the pie series as a donut (a pie chart with a hole in the middle).
 * To configure its appearance, use the {@link #setHoleRadius(float)} method.
 */
public class DonutSeries extends PieSeries {

    /*
     * Gets or sets the radius of the donut hole (a fraction from 0 to 1).
     */
    public float getHoleRadius() {
        return nativeGetHoleRadius();
    }
    public void setHoleRadius(float radius) {
        if (radius < 0 || radius > 1) throw new IllegalArgumentException("radius");
        nativeSetHoleRadius(radius);
    }

    @Override
    native long nativeCreateView();
}
