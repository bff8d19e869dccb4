/*
 * Keeps an ordered list of pie series mirrored in the native chart, and redraws the view whenever
 * the list or the style changes. Each added series is attached, so that its property changes
 * invalidate the view, and is then handed to native code through its native handle.
 */
package com.dalvotix.dxcharts;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Displays pie series with their legend; the native renderer draws them and reports slice selection
 * (raiseSelectionChanged).
 */
public class PieChart extends ChartBase {
    private final ArrayList<PieSeries> mSeries = new ArrayList<PieSeries>();
    private PieChartStyle mStyle;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null and duplicate series are ignored. Series are passed to native code in the order they
     * are added.
     */
    public void addSeries(PieSeries series) {
        if (series != null && !mSeries.contains(series)) {
            mSeries.add(series);
            attachElement(series);
            nativeAddSeries(getNativeChart(), series.getNativeSeries());
            invalidate();
        }
    }

    /**
     * Every series is detached before the list is cleared, so removed series no longer redraw this
     * view.
     */
    public void removeAllSeries() {
        for (PieSeries series : mSeries)
            detachElement(series);
        mSeries.clear();
        nativeRemoveAllSeries(getNativeChart());
        invalidate();
    }

    public PieChartStyle getStyle() {
        return mStyle;
    }

    /**
     * Uses an identity comparison. Passing null detaches the old style and leaves the chart with
     * none.
     */
    public void setStyle(PieChartStyle style) {
        if (mStyle != style) {
            detachElement(mStyle);
            mStyle = style;
            attachElement(mStyle);
            invalidate();
        }
    }

    @Override
    native long nativeCreateChart();
    native void nativeAddSeries(long nativeChart, long nativeSeries);
    native void nativeRemoveAllSeries(long nativeChart);
}
