// Stand-in for the Zebra EMDK class com.symbol.emdk.barcode.BarcodeManager (EMDK is not served by any
// registry): hands out the device's one (stand-in) scanner, called members only.
package com.symbol.emdk.barcode;

public class BarcodeManager {
    public enum DeviceIdentifier { DEFAULT }

    private Scanner scanner;

    public BarcodeManager() {
    }

    public synchronized Scanner getDevice(DeviceIdentifier identifier) {
        if (scanner == null) scanner = new Scanner();
        return scanner;
    }
}
