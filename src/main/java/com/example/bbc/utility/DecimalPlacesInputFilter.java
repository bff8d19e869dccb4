/*
 * Rebuilds the whole text the edit would produce, then rejects the edit by returning an empty
 * replacement or keeps the typed text by returning null.
 */
package com.example.bbc.utility;

import android.text.InputFilter;
import android.text.Spanned;

// Refuses an edit that would leave more than decimalPlaces digits after the decimal separator ('.' or ',').
public class DecimalPlacesInputFilter implements InputFilter {

    private final int decimalPlaces;

    public DecimalPlacesInputFilter(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Example: dest "1.2" with "34" typed at its end gives "1.234", so the separator is at
        // index 1 with three digits after it, and the edit is refused when decimalPlaces is 2.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());

        int separatorIndex = -1;
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c == '.' || c == ',') {
                // A second separator, or any separator when no decimals are allowed, is refused.
                if (separatorIndex >= 0 || decimalPlaces <= 0) {
                    return "";
                }
                separatorIndex = i;
            }
        }

        if (separatorIndex >= 0 && result.length() - separatorIndex - 1 > decimalPlaces) {
            return "";
        }

        // accepted as typed
        return null;
    }
}
