/*
 * Scans barcodes through the device camera. init finds the preview view and calls
 * createCameraSource, which links a BarcodeDetector through a MultiProcessor to trackers made by
 * BarcodeTrackerFactory, and that factory holds the activity and the listener. startScanner then
 * runs the CameraSource inside the preview. setIsScanning shows or hides the preview and passes
 * the flag to the factory, stopScanner stops the preview, and destroy releases the preview and the
 * factory and drops the references. init must run before startScanner or setIsScanning, because
 * both use cameraPreview.
 */
package com.example.bbc.scanners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.example.bbc.customViews.camera.BarcodeTrackerFactory;
import com.example.bbc.customViews.camera.CameraSource;
import com.example.bbc.customViews.camera.CameraSourcePreview;
import com.example.bbc.interfaces.Scanner;
import com.example.bbc.ipos.R;
import com.example.bbc.utility.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class Camera implements Scanner {

    private static final String TAG = "CameraScanner";

    /**
     * Passed to CameraSource.Builder in createCameraSource as the requested preview size
     * (1600x1024) and frame rate (15 fps).
     */
    private final int frameWidth = 1600;
    private final int frameHeight = 1024;
    private final float framePerSecond = 15.0f;
    /**
     * Stays null when createCameraSource returns early on low storage, and is reset to null when
     * starting the preview fails. startCameraSource and supportsFlash both check it for null.
     */
    private CameraSource cameraSource;

    private CameraSourcePreview cameraPreview;
    private BarcodeTrackerFactory barcodeFactory;

    private Activity activity;

    private Scanner.OnBarcodeDetectedListener listener;

    /**
     * Only stores the references; the detector and the camera source are built later, in init.
     */
    public Camera(Activity activity, Scanner.OnBarcodeDetectedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }
    
    // region Init Scanner
    @Override
    public void init(View view) {
        // The given view must contain a CameraPreview with id cameraPreview, or later calls will
        // find a null preview.
        cameraPreview = view.findViewById(R.id.cameraPreview);
        createCameraSource();
    }
    
    /**
     * Request code handed to getErrorDialog when Play services are not available.
     */
    private static final int RC_HANDLE_GMS = 9001;
    
    private void createCameraSource() {

        Context context = activity.getApplicationContext();

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();
        // Kept in a field so that setIsScanning and destroy can reach the factory after the
        // detector is built.
        barcodeFactory = new BarcodeTrackerFactory(activity, listener);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // ACTION_DEVICE_STORAGE_LOW is a sticky broadcast. Registering a null receiver
            // registers nothing and only returns the last sticky intent, which is non-null while
            // the device is low on storage.
            boolean hasLowStorage = activity.registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Util.showToastMessage(context, context.getString(R.string.BarcodeScannerLowStoregeError), Toast.LENGTH_LONG);
                Log.w(TAG, context.getString(R.string.BarcodeScannerLowStoregeError));
                // Returning here leaves cameraSource null, so startScanner will not start a
                // preview and supportsFlash reports false.
                return;
            }
        }

        // Reached when the detector is operational, or when it is not yet operational but storage
        // is fine, so it can start working once its libraries arrive. "continuous-picture" is the
        // Android focus mode that keeps refocusing without an explicit trigger.
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(frameWidth, frameHeight)
                .setRequestedFps(framePerSecond)
                .setFocusMode("continuous-picture")
                .build();
    }

    @Override
    public void startScanner() {
        startCameraSource();
    }
    
    /**
     * The Play services dialog only informs the user, and the method still goes on to try the
     * preview. If starting throws IOException, the source is released and set to null, so it stays
     * off until init builds a new one.
     */
    private void startCameraSource() throws SecurityException {
        // Check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(activity, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (cameraSource != null) {
            try {
                cameraPreview.start(cameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }
    // endregion

    // region Enable\Disable Camera
    @Override
    public void setIsScanning(boolean isScanning) {
        // GONE also removes the preview from layout, so surrounding views can take its space.
        if (isScanning) cameraPreview.setVisibility(View.VISIBLE);
        else cameraPreview.setVisibility(View.GONE);

        // The factory is null before init and after destroy, so the flag is forwarded only while
        // it exists.
        if (barcodeFactory != null)
            barcodeFactory.setScanning(isScanning);
    }
    // endregion
    
    // region Flash
    @Override
    public boolean supportsFlash() {
        // Check flash avilavility
        return cameraSource != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void changeFlashMode() {
        // A null flash mode leaves everything unchanged. Otherwise OFF becomes TORCH, and any
        // other mode, such as TORCH, becomes OFF.
        if (supportsFlash() && cameraSource.getFlashMode() != null) {
            if (cameraSource.getFlashMode().equals(android.hardware.Camera.Parameters.FLASH_MODE_OFF))
                cameraSource.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
            else
                cameraSource.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
        }
    }
    // endregion

    // region Stop Scanner
    @Override
    public void stopScanner() {
        // Only the preview is stopped. cameraSource is kept, so startScanner can start it again
        // without calling init.
        if (cameraPreview != null) 
            cameraPreview.stop();
    }
    // endregion

    // region Destroy
    @Override
    public void destroy() {
        // After this the instance cannot be used again: activity is null, so init would fail in
        // createCameraSource.
        if (cameraPreview != null) {
            cameraPreview.release();
            cameraPreview = null;
        }

        if (barcodeFactory != null) {
            barcodeFactory.release();
            barcodeFactory = null;
        }
        
        activity = null;
        listener = null;
    }
    // endregion
}
