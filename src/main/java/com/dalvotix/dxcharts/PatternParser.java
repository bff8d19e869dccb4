/*
 * Forwards pie center label requests, with pattern, series name and value, to a native parser
 * built once around its own TextFormatter.
 */
package com.dalvotix.dxcharts;

class PatternParser {
	
	private NativeObjectWrapper patternParser;
	private TextFormatter textFormatter;
	
	public PatternParser(){
		textFormatter = new TextFormatter();
		// The wrapper keeps the native handle that getObject passes to each later call.
		patternParser = new NativeObjectWrapper(nativeCreatePatternParser(textFormatter));
	}
	
	native long nativeCreatePatternParser(Object textFormatter);
	
	String parsePieCenterLabelText(String pattern, String seriesName, double value) {
		return nativeParsePieCenterLabelText(patternParser.getObject(), pattern, seriesName, value);
	}
	
	native String nativeParsePieCenterLabelText(long patternParser, String pattern, String seriesName, double value);
}
