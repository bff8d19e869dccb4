package com.dalvotix.dxcharts;

/**
 * Represents a strip between a minimum and a maximum limit on a numeric axis. 
 */
public class NumericStrip extends StripBase{
	
	private double mMinLimit = 0d;
	private double mMaxLimit = 1d;
	
	public NumericStrip() {
		
	}
	
	public NumericStrip(double minLimit, double maxLimit) {
		setMinLimit(minLimit);
		setMaxLimit(maxLimit);
	}

	/**
	 * Gets or sets the minimum limit of a strip. 
	 */
	public double getMinLimit() {
		return mMinLimit;
	}
	
	public void setMinLimit(double value) {
		if (mMinLimit != value) {
			mMinLimit = value;
			notifyListeners(Property.MIN_LIMIT);
		}
	}
	
	/**
	 * Gets or sets the maximum limit of a strip. 
	 */
	public double getMaxLimit() {
		return mMaxLimit;
	}
	
	public void setMaxLimit(double value) {
		if (mMaxLimit != value) {
			mMaxLimit = value;
			notifyListeners(Property.MAX_LIMIT);
		}
	}
	
}
