// Stand-in for the Zebra Link-OS SDK class com.zebra.sdk.util.internal.StringUtilities (Link-OS is not served
// by any registry): the one string helper the app calls.
package com.zebra.sdk.util.internal;

public class StringUtilities {
    /** The text repeated count times; empty for a count of zero or less. */
    public static String repeat(String text, int count) {
        if (text == null || count <= 0) return "";
        StringBuilder sb = new StringBuilder(text.length() * count);
        for (int i = 0; i < count; i++) sb.append(text);
        return sb.toString();
    }
}
