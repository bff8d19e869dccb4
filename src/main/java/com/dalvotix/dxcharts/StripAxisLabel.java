/*
 * A strip's axis label that holds optional text, null by default, and notifies listeners with TEXT
 * only when the text actually changes.
 */
package com.dalvotix.dxcharts;

public class StripAxisLabel extends AxisLabelBase {
    enum Property {
        TEXT;
    }

    static String DEFAULT_TEXT = null;
    static boolean DEFAULT_VISIBILITY = false;

    private String mText;

    public StripAxisLabel() {
        super();
        mText = DEFAULT_TEXT;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        if (CompareHelper.areNotEquals(mText, text)) {
            mText = text;
            notifyListeners(Property.TEXT);
        }
    }
}
