package com.dalvotix.dxcharts;

/**
 * Represents a line that is drawn on a chart or diagram at a specific position. 
 */
public class NumericConstantLine extends ConstantLineBase {
	
	private double mAxisValue = 1d;
	
	public NumericConstantLine() {
		
	}
	
	public NumericConstantLine(double axisValue) {
		mAxisValue = axisValue;
	}

	/**
	 * Gets or sets the constant line value. 
	 */
	public double getAxisValue() {
		return mAxisValue;
	}
	
	public void setAxisValue(double value) {
		if (mAxisValue != value) {
			mAxisValue = value;
			notifyListeners(Property.AXIS_VALUE);
		}
	}
	
}
