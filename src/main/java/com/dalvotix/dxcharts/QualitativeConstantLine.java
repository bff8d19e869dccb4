package com.dalvotix.dxcharts;

public class QualitativeConstantLine extends ConstantLineBase {

    public QualitativeConstantLine() {
    }

    public QualitativeConstantLine(String axisValue) {
        this.mAxisValue = axisValue;
    }

    private String mAxisValue;

    /**
     * Gets the axis value that specifies the location of a constant line.
     * @return A String that is the axis value that specifies the location of a constant line.
     */
    public String getAxisValue() {
        return mAxisValue;
    }

    /**
     * Sets the axis value that specifies the location of a constant line.
     * @param axisValue A String that is a new location of axis value.
     */
    public void setAxisValue(String axisValue) {
        if(CompareHelper.areNotEquals(mAxisValue, axisValue)) {
            mAxisValue = axisValue;
            notifyListeners(Property.AXIS_VALUE);
        }
    }
}
