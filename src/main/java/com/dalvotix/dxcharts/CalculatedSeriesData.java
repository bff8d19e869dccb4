package com.dalvotix.dxcharts;

/**
 * The data of a calculated series (an indicator): the series whose points it is calculated from.
 */
public class CalculatedSeriesData implements XYSeriesData {
    private final XYSeries source;

    public CalculatedSeriesData(XYSeries source) {
        this.source = source;
    }

    public XYSeries getSource() {
        return source;
    }
}
