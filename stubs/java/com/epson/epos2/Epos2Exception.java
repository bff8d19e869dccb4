// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.Epos2Exception (the ePOS2 SDK is not served by
// any registry). Only the members the app calls; written from how the app's code uses them.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    public static final int ERR_PARAM = 1;
    public static final int ERR_CONNECT = 2;
    public static final int ERR_ILLEGAL = 5;
    public static final int ERR_PROCESSING = 6;
    public static final int ERR_FAILURE = 255;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("ePOS2 error " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public Epos2Exception(String message, int errorStatus) {
        super(message);
        this.errorStatus = errorStatus;
    }

    /** Wraps an earlier ePOS2 error and keeps its status. */
    public Epos2Exception(String message, Epos2Exception cause) {
        super(message, cause);
        this.errorStatus = cause != null ? cause.getErrorStatus() : ERR_FAILURE;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
