/*
 * Builds the tracker that the vision MultiProcessor attaches to each detected barcode. It keeps
 * the scanning flag so that each new tracker starts active or paused to match. Only the most
 * recently created tracker is remembered, so setScanning and release reach only that one.
 */
package com.example.bbc.customViews.camera;

import android.app.Activity;

import com.example.bbc.interfaces.Scanner;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private Activity activity;
    private Scanner.OnBarcodeDetectedListener listener;
    private boolean isScanning = true;
    private BarcodeGraphicTracker tracker;

    public BarcodeTrackerFactory(Activity activity, Scanner.OnBarcodeDetectedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setScanning(boolean isScanning) {
        this.isScanning = isScanning;
        if (tracker != null) {
            tracker.setScanning(isScanning);
        }
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each call replaces the stored tracker, and earlier trackers keep whatever flag they
        // already had.
        tracker = new BarcodeGraphicTracker(activity, listener, isScanning);
        return tracker;
    }

    public void release() {
        activity = null;
        listener = null;
        if(tracker != null) {
            tracker.release();
            tracker = null;
        }
    }
}
