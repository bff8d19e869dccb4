/*
 * Reads barcodes with a hardware scanner through the EMDK library. init asks EMDKManager for a
 * manager, which arrives later through onOpened. initializeScanner then takes the default scanner,
 * registers this object for data and status callbacks, selects the hard trigger and enables the
 * scanner. Each IDLE status applies the decoder settings once and arms a read. onData sends the
 * first decoded value to the listener on the UI thread and arms the next read, so reads keep
 * running in a loop. stopScanner tears everything down and resets the flags, so a later
 * startScanner starts over from init.
 */
package com.example.bbc.scanners;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.example.bbc.interfaces.Scanner;
import com.example.bbc.ipos.R;
import com.example.bbc.utility.Util;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.util.ArrayList;

public class Reader implements Scanner, EMDKManager.EMDKListener, com.symbol.emdk.barcode.Scanner.StatusListener,
        com.symbol.emdk.barcode.Scanner.DataListener {

    private static final String TAG = "Reader";
    
    /**
     * Non-null only between onOpened and onClosed or stopScanner. startScanner uses it to tell
     * whether an EMDK session is open.
     */
    private EMDKManager emdkManager = null;
    private BarcodeManager barcodeManager = null;
    private com.symbol.emdk.barcode.Scanner scanner = null;

    /**
     * Set before initializeScanner by whichever of onOpened or startScanner gets there first, so
     * the scanner is set up once per session. onClosed and stopScanner clear it.
     */
    private boolean isStarted = false;
    private final boolean isScanning = true;
    /**
     * Cleared after each enable. The first IDLE status then applies the decoder settings and sets
     * it, so later IDLE events skip that step.
     */
    private boolean isScannerConfigured = false;
    /**
     * True from the moment init is called until onClosed or stopScanner. While the manager request
     * is pending, it keeps startScanner from calling init a second time.
     */
    private boolean isInitiated = false;

    private Activity activity;

    private Scanner.OnBarcodeDetectedListener listener;

    /**
     * Package-private, so instances are created by ScannerFactory in this package.
     */
    Reader(Activity activity, Scanner.OnBarcodeDetectedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    // region Init Scanner
    @Override
    public void init(View view) {
        // Set before the request is made. It also stays true after a FAILURE result, so
        // startScanner will not retry until onClosed or stopScanner resets it.
        isInitiated = true;
        // The view argument is not used, which is why startScanner can pass null. On success the
        // manager is delivered through onOpened.
        EMDKResults results = EMDKManager.getEMDKManager(activity.getApplicationContext(), this);
        if (results.statusCode == EMDKResults.STATUS_CODE.FAILURE) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.showToastMessage(activity.getApplicationContext(), activity.getString(R.string.ReaderInitializeDriverError), Toast.LENGTH_SHORT);
                }
            });
        }
    }
    
    // check if emdk is ready, init it if it isn't
    @Override
    public void startScanner() {
        // With a manager open and not yet started, the scanner is initialized. With a manager open
        // and already started, nothing happens. With no manager and no init pending, init is
        // called, and initialization follows later from onOpened.
        if (emdkManager != null) {
            if (!isStarted){
                isStarted = true;
                initializeScanner();
            }
        } else if (!isInitiated) init(null);
    }
    
    @Override
    public boolean supportsFlash() {
        return false;
    }

    /**
     * Empty because this reader has no flash; supportsFlash always returns false.
     */
    @Override
    public void changeFlashMode() {
        
    }

    /**
     * Empty: reading here is armed by onStatus and onData, not by this flag.
     */
    @Override
    public void setIsScanning(boolean isScanning) {
        
    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        this.emdkManager = emdkManager;
        // The isStarted check stops a second initialization if startScanner has already run one on
        // this manager.
        if (!isStarted) {
            isStarted = true;
            initializeScanner();
        }
    }

    private void initializeScanner() {
        try {
            // Get the feature object such as BarcodeManager object for accessing the feature.
            barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
            // Get default scanner defined on the device
            scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
            // Set data and status listeners
            scanner.addDataListener(this);
            // Both listeners are registered before enable, so the status changes that follow
            // enabling reach onStatus.
            scanner.addStatusListener(this);

            // Set trigger type
            scanner.triggerType = com.symbol.emdk.barcode.Scanner.TriggerType.HARD;

            // Enable the scanner
            scanner.enable();
            // Cleared for the newly obtained scanner, so its decoder settings are applied on its
            // first IDLE status.
            isScannerConfigured = false;
            
        } catch (ScannerException e) {
            // A failure here is only logged and shown as a toast. isStarted stays true, so nothing
            // retries until onClosed or stopScanner resets it.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.showToastMessage(activity.getApplicationContext(), activity.getString(R.string.ReaderInitializeScannerError), Toast.LENGTH_SHORT);
                }
            });
            Log.d(TAG, "initializeScanner: error ", e);
            e.printStackTrace();
        } catch (Exception e) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.showToastMessage(activity.getApplicationContext(), activity.getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                }
            });
            Log.d(TAG, "initializeScanner: error ", e);
            e.printStackTrace();
        }
    }

    /**
     * Called from onStatus on the first IDLE. The flag is set before the attempt, so a failed
     * attempt is not repeated on later IDLE events.
     */
    private void setScannerParameters() {
        try {
            isScannerConfigured = true;
            ScannerConfig config = scanner.getConfig();
            // Turns on Code 128, Code 39, UPC-A, EAN-13 and QR. Other decoders keep whatever
            // values getConfig returned.
            config.decoderParams.code128.enabled = true;
            config.decoderParams.code39.enabled = true;
            config.decoderParams.upca.enabled = true;
            config.decoderParams.ean13.enabled = true;
            config.decoderParams.qrCode.enabled = true;
            scanner.setConfig(config);
        } catch (ScannerException e) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.showToastMessage(activity.getApplicationContext(), activity.getString(R.string.ReaderSetScannerParametersError), Toast.LENGTH_SHORT);
                }
            });
            Log.d(TAG, "initializeScanner: error ", e);
            e.printStackTrace();
        } catch (Exception e) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.showToastMessage(activity.getApplicationContext(), activity.getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                }
            });
            Log.d(TAG, "initializeScanner: error ", e);
            e.printStackTrace();
        }
    }
    // endregion

    // release the EMDK manager
    @Override
    public void onClosed() {
        // Clearing the manager, isStarted and isInitiated lets the next startScanner call init again
        // and open a new session, whose onOpened initializes the scanner again.
        if (emdkManager != null) {
            // Release all the resources
            emdkManager.release();
            emdkManager = null;
        }
        isStarted = false;
        isInitiated = false;
    }
    
    // region Stop Scanner
    @Override
    public void stopScanner() {
        // Teardown runs in order: cancel any pending read, remove the listeners, disable, release.
        // If any step throws ScannerException, the remaining steps are skipped, but the field is
        // still set to null.
        if (scanner != null) {
            try {
                if (scanner.isReadPending()) scanner.cancelRead();
                //Remove the listeners
                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);
                //Release the scanner
                scanner.disable();
                scanner.release();
            } catch (ScannerException e) {
                System.out.println("ReaderdeInitScanner() - ScannerException " + e.getMessage());
                e.printStackTrace();
            }
            scanner = null;
        }
        // Only the reference is dropped; no release call is made on the barcode manager itself.
        if (barcodeManager != null)
            // Release the barcode manager
            barcodeManager = null;

        // Together with the resets below, this returns the object to its state before init, so
        // startScanner runs the full path again.
        isStarted = false;

        if (emdkManager != null) {
            // Release all the resources
            emdkManager.release();
            emdkManager = null;
        }
        isInitiated = false;
    }
    // endregion

    // region Destroy
    @Override
    public void destroy() {
        // Only drops references. The hardware is released only in stopScanner.
        activity = null;
        listener = null;
    }
    // endregion

    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        try {
            // Only a SUCCESS result with a non-null first entry reaches the listener. If three
            // codes are decoded at once, only entry 0 is delivered.
            if ((listener != null) && (scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
                final ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
                if (scanData != null && scanData.size() > 0 && scanData.get(0).getData() != null) {
                    // The listener is always called on the UI thread. scanData is captured as a
                    // final local for the Runnable.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String barcode = scanData.get(0).getData();
                            Log.d(TAG, String.format("run: Returning barcode %s to listener.", barcode));
                            listener.onBarcodeDetected(barcode);
                        }
                    });
                }
            }

            // The next read is armed after every callback, whatever its result, so the next
            // trigger press is decoded. The catch block arms it as well.
            scanner.read();
        } catch (Exception ex) {
            Log.d(TAG, "onData: error", ex);
            ex.printStackTrace();
            try {
                scanner.read();
            } catch (Exception ex2) {
                Log.d(TAG, "onData: error", ex2);
                ex2.printStackTrace();
            }
        }
    }

    @Override
    public void onStatus(StatusData statusData) {
        // Only IDLE triggers any action; the other states are just logged.
        StatusData.ScannerStates state = statusData.getState();
        switch(state) {
            case IDLE:
                Log.d(TAG, "onStatus: IDLE");
                if (scanner != null) {
                    // Skipping this when a read is already pending keeps a second read from being
                    // issued on top of it.
                    if (!scanner.isReadPending()) {
                        if (!isScannerConfigured) setScannerParameters();
                        try {
                            scanner.read();
                        } catch (Exception ex) {
                            Log.d(TAG, "onStatus: error", ex);
                            ex.printStackTrace();
                        }
                    }
                }
                
                break;
            case ERROR:
                Log.d(TAG, "onStatus: ERROR");
                break;
            case WAITING:
                Log.d(TAG, "onStatus: WAITING");
                break;
            case DISABLED:
                Log.d(TAG, "onStatus: DISABLED");
                break;
            case SCANNING:
                Log.d(TAG, "onStatus: SCANNING");
                break;
        }
    }
}
