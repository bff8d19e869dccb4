/*
 * Takes barcode detections from the vision pipeline and, while scanning is on, passes each new
 * barcode's display value to a listener after a short beep. The factory in the same package
 * creates it and switches its scanning flag. Release drops the activity and listener references it
 * holds.
 */
package com.example.bbc.customViews.camera;

import android.app.Activity;
import android.media.ToneGenerator;

import com.example.bbc.interfaces.Scanner;
import com.example.bbc.utility.Util;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeGraphicTracker extends Tracker<Barcode> {
    private Activity activity;
    private Scanner.OnBarcodeDetectedListener listener;
    private boolean isScanning = true;

    BarcodeGraphicTracker(Activity activity, Scanner.OnBarcodeDetectedListener listener, boolean isScanning) {
        this.activity = activity;
        this.listener = listener;
        this.isScanning = isScanning;
    }

    void setScanning(boolean isScanning) {
        this.isScanning = isScanning;
    }

    @Override
    public void onNewItem(int id, final Barcode item) {
        // Null items and detections that arrive while scanning is off are ignored. The beep and
        // the listener call are posted through runOnUiThread, so both run on the activity's main
        // thread.
        if (isScanning && item != null) {
            activity.runOnUiThread(() -> {
                Util.createBeepSound(ToneGenerator.TONE_CDMA_PIP,150);
                listener.onBarcodeDetected(item.displayValue);
            });
        }
    }

    void release() {
        activity = null;
        listener = null;
    }

}
