// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.Epos2CallbackCode (the ePOS2 SDK is not served by
// any registry): the result code a print job's callback reports. Only the member the app uses.
package com.epson.epos2;

public class Epos2CallbackCode {
    public static final int CODE_SUCCESS = 0;
}
