/*
 * Picks the scanner implementation from the global State and Settings singletons.
 */
package com.example.bbc.scanners;

import android.app.Activity;

import com.example.bbc.interfaces.Scanner;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;

public class ScannerFactory {
    // scannerType 1 selects the Zebra reader, 0 the camera
    public static Scanner getScanner(Activity activity, Scanner.OnBarcodeDetectedListener listener) {
        
        // Returns null when either singleton or scannerType is missing. It also returns null when
        // scannerType is 1 and isZebraDevice is false, because 1 then fails the 0 test as well.
        if (State.Instance != null && Settings.Instance != null && Settings.Instance.scannerType != null) {
            if (State.Instance.isZebraDevice && Settings.Instance.scannerType == 1)
                return new Reader(activity, listener);
            else if (Settings.Instance.scannerType == 0)
                return new Camera(activity, listener);
        }

        return null;
    }
}
