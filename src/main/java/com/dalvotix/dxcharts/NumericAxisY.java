package com.dalvotix.dxcharts;

/**
 * Implements a numeric axis positioned vertically on a chart or diagram.
 */
public class NumericAxisY extends AxisBase {	
	private boolean mIsAlwaysShowZeroLevel = true;
	private AutoRangeMode mAutoRangeMode = AutoRangeMode.DEFAULT;
	
	@Override
	long createNativeAxis(IAxisLabelTextProvider labelTextProvider) {		
		return nativeCreateNumericAxis(true, labelTextProvider);
	}
	
	@Override
	IAxisLabelTextProvider createLabelTextProvider() {
		return new NumericAxisLabelTextProvider(this);
	}
	
	@Override
	RangeBase createAxisRange() {
		return new NumericRange();
	}

	@Override
	void onRangeChanged(RangeBase range, RangeBase.Property property) {
		NumericRange nRange = (NumericRange)range;
		switch (property) {
		case WHOLE_RANGE:
			nativeSetWholeRange(getNativeAxis(), !nRange.isDefaultWholeRange() ? 
					new double[]{ nRange.getMin(), nRange.getMax() } : null);
			break;
		case VISUAL_RANGE:
			nativeSetVisualRange(getNativeAxis(), !nRange.isDefaultVisualRange() ? 
					new double[]{ nRange.getVisualMin(), nRange.getVisualMax() } : null);
			break;
		case SIDE_MARGIN:
			nativeSetSideMargin(getNativeAxis(), nRange.getSideMargin());
			break;			
		}
	}
	
	@Override
	void applyStripChanging(StripBase sender, int senderIndex, Enum<?> attribute) {
		super.applyStripChanging(sender, senderIndex, attribute);
		if (attribute instanceof StripBase.Property) {
			NumericStrip strip = (NumericStrip)sender;
			switch ((StripBase.Property) attribute) {
			case MIN_LIMIT:
				nativeSetStripMinLimit(getNativeAxis(), senderIndex, strip.getMinLimit());
				break;
			case MAX_LIMIT:
				nativeSetStripMaxLimit(getNativeAxis(), senderIndex, strip.getMaxLimit());
				break;
			}
		}
	}
	
	@Override
	void applyConstantLineChanging(ConstantLineBase sender, int senderIndex, Enum<?> attribute) {
		super.applyConstantLineChanging(sender, senderIndex, attribute);
		if (attribute instanceof ConstantLineBase.Property) {
			NumericConstantLine line = (NumericConstantLine)sender;
			switch ((ConstantLineBase.Property) attribute) {
			case AXIS_VALUE:
				nativeSetConstantLineAxisValue(getNativeAxis(), senderIndex, line.getAxisValue());
				break;
			}
		}
	}

	/**
	 * Gets or sets a range of values to be displayed for a Numeric Axis. 
	 */
	public NumericRange getRange() {
		return (NumericRange)getRangeInternal();
	}
	
	public void setRange(NumericRange range) {
		setRangeInternal(range);
	}
	
	/**
	 * Gets or sets whether the zero level is always shown on the y-axis. 
	 */
	public boolean isAlwaysShowZeroLevel() {
		return mIsAlwaysShowZeroLevel;
	}
	
	public void setAlwaysShowZeroLevel(boolean value) {
		if (mIsAlwaysShowZeroLevel != value) {
			mIsAlwaysShowZeroLevel = value;
			nativeSetShowZeroLevel(getNativeAxis(), value);
		}
	}
	
	/**
	 * Gets or sets the spacing in logical units of dimension between the grid lines.
	 * A null value (passed to native code as -1) means automatic grid alignment.
	 */
	 public Double getGridAlignment() {
		 double value = nativeGetGridAlignment(getNativeAxis());
		 return value>0?value:null;
	 }
	 
	 public void setGridAlignment(Double value) {
		 nativeSetGridAlignment(getNativeAxis(), value!=null?value:-1d);
	 }
	 
	/**
	 * Gets or sets the value used as the grid line offset; null is applied as 0. 
	 */
	 public Double getGridOffset() {
		 return nativeGetGridOffset(getNativeAxis());
	 }
	 
	 public void setGridOffset(Double value) {
		 nativeSetGridOffset(getNativeAxis(), value!=null?value:0);
	 }
	
	/**
	 * Adds information about a numeric strip to this numeric axis. 
	 */
	public void addStrip(NumericStrip strip) {
		addStripInternal(strip);
	}

	/**
	 * Removes information about a numeric strip from this numeric axis. 
	 */
	public void removeStrip(NumericStrip strip){
		removeStripInternal(strip);
	}
	
	/**
	 * Adds information about a numeric constant line to this numeric axis. 
	 */
	public void addConstantLine(NumericConstantLine line){
		addConstantLineInternal(line);
	}

	/**
	 * Removes information about a numeric constant line from this numeric axis. 
	 */
	public void removeConstantLine(NumericConstantLine line){
		removeConstantLineInternal(line);
	}
	
	/**
	 * Gets or sets the mode for automatic calculation of axis range. 
	*/
	public AutoRangeMode getAutoRangeMode() {
		return mAutoRangeMode;
	}
	
	public void setAutoRangeMode(AutoRangeMode value) {
		if (value != null && mAutoRangeMode != value) {
			mAutoRangeMode = value;
			nativeSetAutoRangeMode(getNativeAxis(), value.ordinal());
		}
	}

	native void nativeSetAutoRangeMode(long nativeInstance, int value);
	native void nativeSetShowZeroLevel(long nativeInstance, boolean value);
	
	native void nativeSetGridAlignment(long nativeInstance, double value);
	native double nativeGetGridAlignment(long nativeInstance);
}
