package com.dalvotix.dxcharts;

/**
 * Stores the parameters of an axis strip object of a qualitative axis.
 */
public class QualitativeStrip extends StripBase {

    public QualitativeStrip(){
    }
    public QualitativeStrip(String minLimit, String maxLimit) {
        setMinLimit(minLimit);
        setMaxLimit(maxLimit);
    }

    private String mMinLimit;
    private String mMaxLimit;

    /**
     * Provides access to the minimum limit of an axis strip.
     *
     * @return Defines the minimum limit of an axis strip.
     */
    public String getMinLimit() {
        return mMinLimit;
    }

    /**
     * Provides access to the minimum limit of an axis strip.
     *
     * @param value Defines the minimum limit of an axis strip.
     */
    public void setMinLimit(String value) {
        if (value == null) {
            setMinLimitEnabled(false);
        }
        if(CompareHelper.areNotEquals(mMinLimit, value)) {
            mMinLimit = value;
            notifyListeners(Property.MIN_LIMIT);
        }
    }

    /**
     * Provides access to the maximum limit of an axis strip.
     *
     * @return Defines the maximum limit of an axis strip.
     */
    public String getMaxLimit() {
        return mMaxLimit;
    }

    /**
     * Provides access to the maximum limit of an axis strip.
     *
     * @param value Defines the maximum limit of an axis strip.
     */
    public void setMaxLimit(String value) {
        if (value == null) {
            setMaxLimitEnabled(false);
        }
        if(CompareHelper.areNotEquals(mMaxLimit, value)) {
            mMaxLimit = value;
            notifyListeners(Property.MAX_LIMIT);
        }
    }
}
