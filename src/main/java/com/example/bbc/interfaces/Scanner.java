package com.example.bbc.interfaces;

import android.view.View;

public interface Scanner {
    // view holds the camera preview (R.id.cameraPreview) for the camera scanner
    void init(View view);

    void startScanner();

    void stopScanner();

    void destroy();

    void setIsScanning(boolean isScanning);

    boolean supportsFlash();

    void changeFlashMode();

    interface OnBarcodeDetectedListener {
        // Called on the UI thread
        void onBarcodeDetected(String barcode);
    }
}
