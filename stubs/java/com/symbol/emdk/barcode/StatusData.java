// Stand-in for the Zebra EMDK class com.symbol.emdk.barcode.StatusData (EMDK is not served by any registry):
// a scanner state change.
package com.symbol.emdk.barcode;

public class StatusData {
    public enum ScannerStates { DISABLED, ENABLED, IDLE, WAITING, SCANNING, ERROR }

    private final ScannerStates state;

    StatusData(ScannerStates state) {
        this.state = state;
    }

    public ScannerStates getState() {
        return state;
    }
}
