package com.dalvotix.dxcharts;

import java.util.Date;

public class DateTimeStrip extends StripBase {
    private Date mMinLimit;
    private Date mMaxLimit;

    /*
     * Creates a new instance of the DateTimeStrip class.
     */
    public DateTimeStrip() {
    }

    /*
     * Creates a new instance of the DateTimeStrip class with the specified limits.
     */
    public DateTimeStrip(Date minLimit, Date maxLimit) {
        setMinLimit(minLimit);
        setMaxLimit(maxLimit);
    }

    /*
     * Gets the axis value that corresponds to the minimum strip limit.
     */
    public Date getMinLimit() {
        return mMinLimit;
    }

    /*
     * Sets the axis value that corresponds to the minimum strip limit.
     */
    public void setMinLimit(Date value) {
        if (value == null) {
            setMinLimitEnabled(false);
        }
        if (CompareHelper.areNotEquals(mMinLimit, value)) {
            mMinLimit = value;
            notifyListeners(Property.MIN_LIMIT);
        }
    }

    /*
     * Gets the axis value that corresponds to the maximum strip limit.
     */
    public Date getMaxLimit() {
        return mMaxLimit;
    }

    /*
     * Sets the axis value that corresponds to the maximum strip limit.
     */
    public void setMaxLimit(Date value) {
        if (value == null) {
            setMaxLimitEnabled(false);
        }
        if (CompareHelper.areNotEquals(mMaxLimit, value)) {
            mMaxLimit = value;
            notifyListeners(Property.MAX_LIMIT);
        }
    }
}
