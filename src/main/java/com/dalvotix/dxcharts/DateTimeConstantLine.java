package com.dalvotix.dxcharts;

import java.util.Date;

/**
 * Displays a {@link AxisBase date-time axis constant line}. The line is determined by the specified {@link #getAxisValue() axis value}.
 */
public class DateTimeConstantLine extends ConstantLineBase {
    private Date mAxisValue;

    /**
     * Initializes a new instance of the {@link #DateTimeConstantLine} class with default settings.
     */
    public DateTimeConstantLine() {
    }

    /**
     * Initializes a new instance of the {@link #DateTimeConstantLine} class with a date-time axis value.
     *
     * @param axisValue
     *        A date time to specify a value in which a line should be drawn.
     */
    public DateTimeConstantLine(Date axisValue) {
        mAxisValue = axisValue;
    }

    /**
     * Gets the axis value that indicates the location of the constant line.
     */
    public Date getAxisValue() {
        return mAxisValue;
    }

    /**
     * Sets the axis value that indicates the location of the constant line.
     */
    public void setAxisValue(Date value) {
        if (CompareHelper.areNotEquals(mAxisValue, value)) {
            mAxisValue = value;
            notifyListeners(Property.AXIS_VALUE);
        }
    }

}
