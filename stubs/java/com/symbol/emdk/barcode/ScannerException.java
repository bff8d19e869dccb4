// Stand-in for the Zebra EMDK class com.symbol.emdk.barcode.ScannerException (EMDK is not served by any
// registry).
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {
    public ScannerException(String message) {
        super(message);
    }
}
