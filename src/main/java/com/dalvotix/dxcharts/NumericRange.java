package com.dalvotix.dxcharts;

/**
 * The range of a numeric axis: the whole range, the visible part of it and the margin on its sides.
 * Each range is calculated from the data while it is the default one.
 */
public class NumericRange extends RangeBase {
    private double mMin = 0d;
    private double mMax = 1d;
    private double mVisualMin = 0d;
    private double mVisualMax = 1d;
    private double mSideMargin = 0d;
    private boolean mIsDefaultWholeRange = true;
    private boolean mIsDefaultVisualRange = true;

    public double getMin() {
        return mMin;
    }

    public double getMax() {
        return mMax;
    }

    public double getVisualMin() {
        return mVisualMin;
    }

    public double getVisualMax() {
        return mVisualMax;
    }

    public double getSideMargin() {
        return mSideMargin;
    }

    boolean isDefaultWholeRange() {
        return mIsDefaultWholeRange;
    }

    boolean isDefaultVisualRange() {
        return mIsDefaultVisualRange;
    }
}
