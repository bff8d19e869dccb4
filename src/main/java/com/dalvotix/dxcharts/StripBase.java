package com.dalvotix.dxcharts;

/**
 * The base of an axis strip: the band between a minimum and a maximum limit (either may be switched off).
 */
public abstract class StripBase extends ChartElement {
    enum Property {MIN_LIMIT, MAX_LIMIT, MIN_LIMIT_ENABLED, MAX_LIMIT_ENABLED}

    private boolean mMinLimitEnabled = true;
    private boolean mMaxLimitEnabled = true;

    public boolean isMinLimitEnabled() {
        return mMinLimitEnabled;
    }

    public void setMinLimitEnabled(boolean value) {
        if (mMinLimitEnabled != value) {
            mMinLimitEnabled = value;
            notifyListeners(Property.MIN_LIMIT_ENABLED);
        }
    }

    public boolean isMaxLimitEnabled() {
        return mMaxLimitEnabled;
    }

    public void setMaxLimitEnabled(boolean value) {
        if (mMaxLimitEnabled != value) {
            mMaxLimitEnabled = value;
            notifyListeners(Property.MAX_LIMIT_ENABLED);
        }
    }
}
