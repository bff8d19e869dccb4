/*
 * Shows the contents of a scanned container (UDC). A barcode arrives either from a scanner built
 * by ScannerFactory through onBarcodeDetected, or, when scannerType is 2, from key events that
 * dispatchKeyEvent buffers in barcode until ENTER. A valid UDC barcode starts a two-step load
 * through State.Instance, first the container and then its detail records, and updateControls
 * shows the result in boxCustomView or hides it. With a camera scanner, scanning runs only while
 * btScan is held down. The scanner is started in onResume, stopped in onPause and released in
 * onDestroy.
 */
package com.example.bbc.ipos.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.bbc.customViews.BoxCustomView;
import com.example.bbc.customViews.ErrorAlertDialog;
import com.example.bbc.dataModels.ProductContainer;
import com.example.bbc.dataModels.WSBarcodeInfo;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.Scanner;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.scanners.Camera;
import com.example.bbc.scanners.ScannerFactory;
import com.example.bbc.utility.Util;

import java.util.List;

public class LogisticContainerDetailsActivity extends BaseAppCompatActivity implements
        View.OnTouchListener,
        Scanner.OnBarcodeDetectedListener {

    ConstraintLayout clLogisticContainerDetails;
    Scanner scanner;
    ErrorAlertDialog errorAlertDialog;

    /**
     * Key buffer for scannerType 2; it starts empty, is cleared on ENTER and in onPause, and must
     * never be null because dispatchKeyEvent calls equals on it.
     */
    String barcode = "";

    //Controls
    TextView tvGuideline;
    BoxCustomView boxCustomView;
    Button btScan;

    //Data
    ProductContainer productContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logistic_container_details);
        setTitle(getString(R.string.GeneralUDCContent));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        errorAlertDialog = new ErrorAlertDialog(this);
        bindControls();
        setListeners();
        // Runs after bindControls, since it uses tvGuideline, boxCustomView, btScan and the layout
        // passed to scanner.init.
        setLayoutAndScanner();
    }

    private void bindControls()
    {
        clLogisticContainerDetails = findViewById(R.id.clLogisticContainerDetails);
        tvGuideline = findViewById(R.id.tvGuideline);
        boxCustomView = findViewById(R.id.boxCustomView);
        btScan = findViewById(R.id.btScan);
    }

    private void setListeners()
    {
        btScan.setOnTouchListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(scanner != null) {
            // scanner stays null when the factory returns none, so each lifecycle method checks it
            // before use.
            scanner.startScanner();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setLayoutAndScanner()
    {
        tvGuideline.setText(getString(R.string.GeneralScanUDC));

        // The box is read-only here and only displays a loaded container.
        boxCustomView.setEditable(false);

        scanner = ScannerFactory.getScanner(this, this);
        if (scanner != null) {
            scanner.init(clLogisticContainerDetails);

            // A camera starts idle and the scan button is shown, so scanning happens only while
            // the user holds the button, as handled in onTouch.
            if (scanner instanceof Camera) {
                scanner.setIsScanning(false);
                btScan.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.btScan) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Returning true for ACTION_DOWN keeps the later UP or CANCEL of this press coming
                // to this listener, which turns scanning off again.
                scanner.setIsScanning(true);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                scanner.setIsScanning(false);
                return true;
            }
        }
        return false;
    }

    private void stopCameraScanning()
    {
        long downTime = SystemClock.uptimeMillis();
        // Builds an up event with no matching down; the times only fill the required fields, and
        // the zero coordinates do not matter because onTouch checks only the action.
        long eventTime = SystemClock.uptimeMillis() + 100;
        float x = 0.0f;
        float y = 0.0f;
        int metaState = 0;
        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                x,
                y,
                metaState
        );
        // The synthetic event reaches the onTouch listener on btScan, which calls
        // setIsScanning(false) as if the user had released the button after a read.
        btScan.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void onBarcodeDetected(String barcodeData) {
        if(barcodeData != null) {
            try {
                // Any error shown for the previous scan is cleared before this barcode is checked.
                errorAlertDialog.dismiss();
                // scanner type 0: camera
                if(Settings.Instance.scannerType.intValue() == 0) {
                    stopCameraScanning();
                }

                //validate UDC barcode
                if (Util.isUDCBarcode(barcodeData)) {
                    // Rescanning the container already shown only refreshes the box and shows a
                    // toast, with no request; a different UDC replaces it through
                    // loadProductContainer.
                    if (productContainer != null && productContainer.Barcode.equals(barcodeData)) {
                        updateControls();
                        Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralUDCAlreadyLoaded), Toast.LENGTH_SHORT);
                    } else {
                        loadProductContainer(barcodeData);
                    }
                } else {
                    // A non-UDC barcode leaves the current container unchanged and only shows the
                    // error dialog with the scanned value.
                    errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidDestUDCBarcode, barcodeData));
                    errorAlertDialog.show();
                }

            } catch (Exception ex) {
                // Exceptions here are logged and reported in a generic dialog rather than passed
                // back to the scanner.
                Util.logException(ex);
                Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
        }
    }

    private void loadProductContainer(String barcode)
    {
        State.Instance.loadProductContainer(this, barcode, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                if(object != null) {
                    // loadedContainer keeps the container from this response, so the nested
                    // callback adds details to that object even if a later scan replaces
                    // productContainer before the callback returns.
                    final ProductContainer loadedContainer = productContainer = (ProductContainer) object;

                    // A container whose detail list is null or empty is treated as not loaded, and
                    // the box is hidden.
                    if(productContainer.ProductContainerDetails == null || productContainer.ProductContainerDetails.size() == 0)
                    {
                        Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralCouldNotLoadUDCContent), Toast.LENGTH_SHORT);
                        productContainer = null;
                        updateControls();
                    } else {
                        // Second request: fetches barcode information for the detail records; the
                        // box is shown only after this request succeeds.
                        State.Instance.loadContainerDetails(LogisticContainerDetailsActivity.this, productContainer.ProductContainerDetails, new OnRequestListener() {
                            @Override
                            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                                if(object != null) {
                                    List<WSBarcodeInfo> wsBarcodeInfoList = (List<WSBarcodeInfo>) object;
                                    // The cast assumes this request returns a list of
                                    // WSBarcodeInfo.
                                    loadedContainer.setWSBarcodeInfoDetails(wsBarcodeInfoList);
                                    updateControls();
                                } else {
                                    Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralCouldNotLoadUDCContent), Toast.LENGTH_SHORT);
                                    productContainer = null;
                                    updateControls();
                                }
                            }

                            @Override
                            public void onError(String errorMessage) {
                                Util.showSimpleAlert(LogisticContainerDetailsActivity.this, getString(R.string.GeneralError), errorMessage, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The container is cleared only when the user dismisses
                                        // the error dialog, so until then the box keeps its
                                        // earlier content.
                                        productContainer = null;
                                        updateControls();
                                        dialogInterface.dismiss();
                                    }
                                });
                            }
                        });
                    }
                } else {
                    // barcode here is the method parameter, not the key buffer field of the same
                    // name.
                    Util.showToastMessage(getApplicationContext(), getString(R.string.NoUDCFoundWithBarcode, barcode), Toast.LENGTH_SHORT);
                    productContainer = null;
                    updateControls();
                }
            }

            @Override
            public void onError(String errorMessage) {
                Util.showSimpleAlert(LogisticContainerDetailsActivity.this, getString(R.string.GeneralError), errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        productContainer = null;
                        updateControls();
                        dialogInterface.dismiss();
                    }
                });
            }
        });

    }

    private void updateControls()
    {
        // Visibility depends only on productContainer: a set value shows the box with its data and
        // null sets it to GONE, so callers set or clear the field before calling this.
        if(productContainer != null) {
            boxCustomView.setVisibility(View.VISIBLE);
            boxCustomView.setData(productContainer);
        } else {
            boxCustomView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Partial keystrokes are dropped so that a scan interrupted by pausing is not merged with
        // the next one.
        barcode = "";
        if (scanner != null) {
            scanner.stopScanner();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (scanner != null) {
            // Releases the scanner, which onPause has already stopped.
            scanner.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try
        {
            // scanner type 2: key events from a device scanner
            if (Settings.Instance.scannerType.intValue() == 2 && event.getAction() == KeyEvent.ACTION_DOWN) {
                // ENTER ends a scan: after keys 1, 2, 3 and then ENTER, the buffer is copied and
                // cleared, onBarcodeDetected receives 123, and returning true consumes the ENTER.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !barcode.equals("")) {
                    String barcodeTemp = barcode;
                    barcode = "";
                    onBarcodeDetected(barcodeTemp);
                    return true;
                }

                // Any other key-down event adds its Unicode character when Util.isPrintableChar
                // accepts it; ENTER with an empty buffer also reaches this step.
                char pressedKey = (char) event.getUnicodeChar();
                if (Util.isPrintableChar(pressedKey)) {
                    barcode += pressedKey;
                }
            }
        } catch (Exception ex) {
            Util.logException(ex);

            // After a failure here, the screen closes once the user dismisses the alert.
            Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
        }

        // Every event except a consumed ENTER still goes to default handling, including keys that
        // were just added to the buffer.
        return super.dispatchKeyEvent(event);
    }
}
