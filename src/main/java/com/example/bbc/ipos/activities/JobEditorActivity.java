/*
 * Drives the editing screen for one job: barcodes arrive from a scanner callback or, for
 * scannerType 2, are assembled from key events, and all go through onBarcodeDetected. That method
 * adds or duplicates UDC containers, attaches a location, or adds a product to the job's working
 * container, sometimes after an asynchronous lookup through State. Every successful change is
 * written to the job's temp file and then shown again by updateControls. The job object is shared
 * with JobActivity through its static field. Pausing writes the persistent file and deletes the
 * temp file, undo only deletes the temp file, and finishing also stamps an end time and uploads
 * the job.
 */
package com.example.bbc.ipos.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.example.bbc.customViews.BoxCustomView;
import com.example.bbc.customViews.ErrorAlertDialog;
import com.example.bbc.dataModels.Job;
import com.example.bbc.dataModels.Location;
import com.example.bbc.dataModels.ProductContainer;
import com.example.bbc.dataModels.ProductContainerDetail;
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

import java.util.Calendar;
import java.util.List;

/**
 * Serves as its own scanner callback, touch and click listener and box-view listener, so all user
 * and scanner input is handled by the methods below.
 */
public class JobEditorActivity extends BaseAppCompatActivity implements Scanner.OnBarcodeDetectedListener, View.OnTouchListener, View.OnClickListener, BoxCustomView.BoxViewListener {
    private static final String TAG = "JobEditorActivity";
    TextView tvLastScannedBarcode, tvDocumentInfo, tvSupplierName, tvTotalItemsCount, tvTotalUDCsCount;
    Button btScan, btFinishJob, btCancelOperation;
    /**
     * Holds the barcode most recently passed to onBarcodeDetected, null included; it drives the
     * label text and decides whether tapping the label opens the quantity editor.
     */
    String lastScannedBarcode;
    /**
     * Quantity last applied to lastScannedBarcode; a fresh product scan sets it to 1, and the
     * quantity dialog uses it to apply only the difference.
     */
    int lastQuantity = 0;
    Job job;
    Scanner scanner;
    BoxCustomView boxView;
    /**
     * One dialog instance reused for scan errors; each new scan dismisses it before handling the
     * barcode.
     */
    ErrorAlertDialog errorAlertDialog;
    /**
     * Keystroke buffer for scannerType 2; it is cleared when Enter submits it and in onPause.
     */
    String barcode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_editor);

        errorAlertDialog = new ErrorAlertDialog(this);

        // bindControls must run first, because setLayoutAndScanner and setListeners both use the
        // bound views, such as btScan.
        bindControls();
        setLayoutAndScanner();
        setListeners();

        Intent intent = getIntent();
        if (intent != null) {
            // The job is read from JobActivity's static field, not from intent extras; the intent
            // is only checked for null.
            job = JobActivity.job;
            loadDataInControls();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.job_editor_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Pause and undo are handled here and return false; every other item goes to the
        // superclass.
        if (itemId == R.id.btPause) {
            pause();
            return false;
        } else if (itemId == R.id.btUndo) {
            tryToUndo();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with stopScanner in onPause, so the scanner runs only while the screen is in the
        // foreground.
        if (scanner != null) scanner.startScanner();
    }

    private void bindControls() {
        tvLastScannedBarcode = findViewById(R.id.tvLastScannedBarcode);
        btFinishJob = findViewById(R.id.btFinishJob);
        btScan = findViewById(R.id.btScan);
        tvDocumentInfo = findViewById(R.id.tvDocumentInfo);
        tvSupplierName = findViewById(R.id.tvSupplierName);
        tvTotalItemsCount = findViewById(R.id.tvTotalItemsCount);
        tvTotalUDCsCount = findViewById(R.id.tvTotalUDCsCount);
        boxView = findViewById(R.id.boxCustomView);
        btCancelOperation = findViewById(R.id.btCancelOperation);
    }

    private void setListeners() {
        // The touch listener is attached only when scannerType is 0, which lets a press on the
        // scan button drive setIsScanning.
        if (Settings.Instance.scannerType.intValue() == 0)
            btScan.setOnTouchListener(this);

        tvLastScannedBarcode.setOnClickListener(this);
        btFinishJob.setOnClickListener(this);
        boxView.setListener(this);
        btCancelOperation.setOnClickListener(this);
    }

    private void setLayoutAndScanner() {
        scanner = ScannerFactory.getScanner(this, this);
        if (scanner != null) {
            // The scanner is given the root layout so it can attach itself to the screen.
            scanner.init(findViewById(R.id.clJobEditor));

            // A camera scanner starts idle and the scan button is shown, so scanning happens only
            // while the button is held.
            if (scanner instanceof Camera) {
                scanner.setIsScanning(false);
                btScan.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadDataInControls() {
        setTitle(job.JobId + " - " + job.getTypeString(this));
        tvDocumentInfo.setText(getString(R.string.GeneralEG) + ": " + job.getDocumentInfo());
        tvSupplierName.setText(job.getSupplierName());

        updateControls();
    }

    /**
     * Rebinds the whole job into the box view and recomputes every label; it is called after each
     * change to the job.
     */
    private void updateControls() {
        boxView.setData(job);
        boxView.refresh();

        // The " x quantity" suffix is added only for product barcodes, for example "… 123 x 3";
        // location and UDC barcodes show no count.
        if (lastScannedBarcode == null || lastScannedBarcode.equals("")) {
            tvLastScannedBarcode.setText(getString(R.string.JobEditorLastScanned, ""));
        } else {
            if (Util.isLocationBarcode(lastScannedBarcode) || Util.isUDCBarcode(lastScannedBarcode)) {
                tvLastScannedBarcode.setText(getString(R.string.JobEditorLastScanned, lastScannedBarcode));
            } else {
                tvLastScannedBarcode.setText(getString(R.string.JobEditorLastScanned, lastScannedBarcode) + " x " + lastQuantity);
            }
        }

        // Shows scanned against expected item counts, for example "4/10".
        tvTotalItemsCount.setText(job.getTotalScannedItemsCount() + "/" + job.getTotalExpectedItemsCount());
        tvTotalUDCsCount.setText(getString(R.string.GeneralUDCs) + ": " + job.getUDCsCount());
    }

    /**
     * Writes the persistent file before deleting the temp file. If the save throws, the delete is
     * skipped, and the alert still returns to the jobs list once dismissed.
     */
    private void pause() {
        try {
            job.saveToLocalPersistentFile(this);
            job.deleteTempFile(this);

            returnToJobsActivity();
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    returnToJobsActivity();
                }
            });
        }
    }

    /**
     * Asks for confirmation first; only the positive button calls undo.
     */
    private void tryToUndo() {
        Util.showYesNoAlert(JobEditorActivity.this, getString(R.string.GeneralInformation), getString(R.string.JobEditorActivityUndoWork), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                JobEditorActivity.this.undo();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    /**
     * Unlike pause, this deletes the temp file without writing the persistent file.
     */
    private void undo() {
        try {
            job.deleteTempFile(this);
            returnToJobsActivity();

        } catch (Exception ex) {
            Util.logException(ex);
            Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    returnToJobsActivity();
                }
            });
        }
    }

    /**
     * Gives press-and-hold scanning: scanning turns on at ACTION_DOWN and off at ACTION_UP, and
     * both are consumed. Any other action returns false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.btScan) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                scanner.setIsScanning(true);
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                scanner.setIsScanning(false);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBarcodeDetected(String barcode) {
        try {
            // Stored before the null check, so a null detection also clears the quantity suffix on
            // the next refresh.
            lastScannedBarcode = barcode;

            // Hides any error left from the previous scan so only the result of this barcode is
            // shown.
            errorAlertDialog.dismiss();

            if (barcode == null) {
                updateControls();
                return;
            }

            // The label is shown green right away; the rejection branches below turn it red.
            tvLastScannedBarcode.setText(getString(R.string.JobEditorLastScanned, lastScannedBarcode));
            tvLastScannedBarcode.setBackgroundColor(getResources().getColor(R.color.veryLightGreen));

            // Under the same condition as the touch listener in setListeners, one detection ends
            // camera scanning by sending a synthetic release to the scan button.
            if (Settings.Instance.scannerType.intValue() == 0) {
                stopCameraScanning();
            }

            boolean isDuplicateMode = boxView.getIsDuplicateMode();

            if (Util.isUDCBarcode(barcode)) {
                if (isDuplicateMode) {

                    // An existing UDC is rejected and duplicate mode stays on, so the user can
                    // scan a different UDC.
                    if (job.containsUDC(barcode)) {
                        tvLastScannedBarcode.setBackgroundColor(getResources().getColor(R.color.veryLightRed));
                        errorAlertDialog.setMessage(getString(R.string.GeneralTheScannedUDCIsAlreadyUsed));
                        errorAlertDialog.show();
                        return;
                    }

                    // After a successful duplicate, the buttons are restored and duplicate mode is
                    // turned off, which reverses onDuplicateClick.
                    job.duplicateUDC(barcode);
                    btCancelOperation.setVisibility(View.GONE);
                    btFinishJob.setVisibility(View.VISIBLE);
                    boxView.setIsDuplicateUDCMode(false);
                } else {
                    // Outside duplicate mode, any UDC barcode is added as a new Storage container.
                    job.addUDC(barcode, ProductContainer.Types.Storage);
                }
            } else {
                // In duplicate mode only UDC barcodes are accepted; anything else is reported as
                // an invalid destination.
                if (isDuplicateMode) {
                    tvLastScannedBarcode.setBackgroundColor(getResources().getColor(R.color.veryLightRed));
                    errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidDestUDCBarcode, barcode));
                    errorAlertDialog.show();
                    return;
                }

                // Both locations and products are attached to the working container, so one must
                // be selected first.
                ProductContainer workingContainer = job.getWorkingProductContainer();
                if (workingContainer == null) {
                    tvLastScannedBarcode.setBackgroundColor(getResources().getColor(R.color.veryLightRed));
                    errorAlertDialog.setMessage(getString(R.string.JobEditorSelectUDCFirst));
                    errorAlertDialog.show();
                    return;
                }

                if (Util.isLocationBarcode(barcode)) {
                    // Returns before the temp save below, because the asynchronous callback saves
                    // and refreshes on its own.
                    loadLocation(barcode);
                    return;
                }

                // A product scan resets the count shown and used by the quantity dialog to 1.
                lastQuantity = 1;
                // Some barcodes need a server lookup before they can be added; that path also
                // saves in its callback, so this branch returns early.
                if (workingContainer.shouldLoadBarcodeInfo(barcode)) {
                    loadBarcodeInfo(workingContainer, barcode);
                    return;
                } else {
                    workingContainer.addProduct(barcode);
                }
            }

            // Reached only by the synchronous paths: a UDC added or duplicated, or a product added
            // directly.
            job.saveToLocalTempFile(JobEditorActivity.this);
            updateControls();
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
    }

    /**
     * Looks the location up asynchronously. On success it attaches it to the working container as
     * it is when the response arrives, then saves and refreshes. A null result means no location
     * matched the barcode.
     */
    private void loadLocation(final String barcode) {
        State.Instance.loadLocation(JobEditorActivity.this, barcode, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                try {
                    if (object != null) {
                        ProductContainer container = job.getWorkingProductContainer();
                        container.addLocation((Location) object);

                        job.saveToLocalTempFile(JobEditorActivity.this);
                        updateControls();
                    } else {
                        Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.GeneralNoLocationFoundWithBarcode, barcode), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } catch (Exception ex) {
                    Util.logException(ex);
                    Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onError(String errorMessage) {
                Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.DefaultErrorMessage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Looks the product up asynchronously and checks the result against the container captured at
     * scan time, using the job's EntranceGoods flag. A null result is reported as barcode not
     * found.
     */
    private void loadBarcodeInfo(final ProductContainer workingContainer, final String barcode) {
        State.Instance.loadBarcodeInfoByBarcode(this, barcode, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                try {
                    if (object != null) {
                        WSBarcodeInfo barcodeInfo = (WSBarcodeInfo) object;
                        // The icon is dropped before the info is stored in the container and
                        // written to the temp file.
                        barcodeInfo.ImageIcon = null;

                        if (workingContainer.isProductAllowed(barcodeInfo, job.EntranceGoods)) {
                            workingContainer.addProduct(barcodeInfo);
                            job.saveToLocalTempFile(JobEditorActivity.this);
                            updateControls();
                            // Set after updateControls, so the label ends up green once the
                            // product is accepted.
                            tvLastScannedBarcode.setBackgroundColor(getResources().getColor(R.color.veryLightGreen));
                        } else {
                            // Resets the label without a quantity suffix, because the product was
                            // not added.
                            tvLastScannedBarcode.setText(getString(R.string.JobEditorLastScanned, lastScannedBarcode));
                            tvLastScannedBarcode.setBackgroundColor(getResources().getColor(R.color.veryLightRed));

                            errorAlertDialog.setMessage(getString(R.string.JobEditorActivityProductNotAllowedInContainer, barcodeInfo.Name, workingContainer.ProductContainerName));
                            errorAlertDialog.show();
                        }
                    } else {
                        tvLastScannedBarcode.setText(getString(R.string.JobEditorLastScanned, lastScannedBarcode));
                        tvLastScannedBarcode.setBackgroundColor(getResources().getColor(R.color.veryLightRed));

                        errorAlertDialog.setMessage(getString(R.string.GeneralBarcodeNotFound));
                        errorAlertDialog.show();
                    }
                } catch (Exception ex) {
                    Util.logException(ex);
                    Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onError(String errorMessage) {
                // An empty or null server message is replaced with the default error text.
                if (errorMessage == null || errorMessage.isEmpty())
                    errorMessage = getString(R.string.ErrorDefaultMessage);

                Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralError), errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Builds an ACTION_UP event with uptime timestamps and sends it to the scan button, so onTouch
     * turns scanning off the same way a finger release would.
     */
    private void stopCameraScanning() {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;
        float x = 0.0f;
        float y = 0.0f;
        MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0);
        // Dispatch touch event to view
        btScan.dispatchTouchEvent(motionEvent);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing JobsActivity is brought to the front and the
     * activities above it, this one included, are closed instead of a new jobs screen being
     * stacked.
     */
    private void returnToJobsActivity() {
        Intent intent = new Intent(JobEditorActivity.this, JobsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Drops any half-typed barcode so keys typed before leaving are not put in front of the
        // next scan.
        barcode = "";
        if (scanner != null) {
            scanner.stopScanner();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (scanner != null) scanner.destroy();
        super.onDestroy();
    }

    /**
     * Back is treated as pause: the job is saved persistently and the jobs list is shown.
     */
    @Override
    public void onBackPressed() {
        pause();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btFinishJob) {
            tryFinishJob();
        } else if (id == R.id.tvLastScannedBarcode) {
            // Tapping the label opens the quantity editor only for a product barcode already in
            // the working container and only outside duplicate mode; it passes true so only the
            // difference is applied.
            if(!boxView.getIsDuplicateMode() && lastScannedBarcode != null && !Util.isUDCBarcode(lastScannedBarcode) &&
                    !Util.isLocationBarcode(lastScannedBarcode) && job.workingContainerContains(lastScannedBarcode)) {
                showInsertQuantityDialog(lastScannedBarcode, true);
            }
        } else if (id == R.id.btCancelOperation) {
            cancelCurrentOperation();
        }
    }

    /**
     * Reverses the button swap made by onDuplicateClick and leaves duplicate mode without changing
     * the job.
     */
    private void cancelCurrentOperation() {
        btCancelOperation.setVisibility(View.GONE);
        btFinishJob.setVisibility(View.VISIBLE);
        boxView.setIsDuplicateUDCMode(false);

        updateControls();
        Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralOperationCancelled), Toast.LENGTH_SHORT);
    }

    /**
     * The confirmation to finish appears only when there are no empty and no unmoved containers.
     * Empty containers are reported before unmoved ones.
     */
    private void tryFinishJob() {
        final List<ProductContainer> unmovedContainers = job.getAllUnmovedContainers();
        final List<ProductContainer> emptyContainers = job.getAllEmptyContainers();

        if (unmovedContainers.size() == 0 && emptyContainers.size() == 0) {
            Util.showYesNoAlert(JobEditorActivity.this, getString(R.string.GeneralInformation), getString(R.string.JobEditorActivityFinishJob), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    JobEditorActivity.this.finishJob();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else if (emptyContainers.size() > 0) {
            // Builds a list such as "(U1, U2)": the loop gives "(U1, U2, " and the substring drops
            // the last two characters. The list is never empty in this branch.
            String containersString = "(";

            for (ProductContainer container : emptyContainers) {
                containersString = containersString + container.Barcode + ", ";
            }

            containersString = containersString.substring(0, containersString.length() - 2) + ")";
            Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralInformation), getString(R.string.JobEditorEmptyUDCs, containersString), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else {
            // Reached only when there are no empty containers, so unmovedContainers is not empty
            // and the same trimming works.
            String containersString = "(";

            for (ProductContainer container : unmovedContainers) {
                containersString += container.Barcode + ", ";
            }

            containersString = containersString.substring(0, containersString.length() - 2) + ")";
            Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralInformation), getString(R.string.JobEditorUDCsNotMoved, containersString), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
    }

    /**
     * Stamps the end time and writes the persistent file before the upload, so a failed upload
     * still leaves a local copy. On error the screen stays open with the message.
     */
    private void finishJob() {
        try {
            job.EndTime = Calendar.getInstance().getTime();
            job.saveToLocalPersistentFile(this);
            job.deleteTempFile(this);

            State.Instance.saveJob(this, job, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                    returnToJobsActivity();
                }

                @Override
                public void onError(String errorMessage) {
                    Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralError), errorMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            });
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
    }

    /**
     * For scannerType 2 only, builds a barcode from key-down events. For example, keys 1, 2, 3 and
     * then Enter give onBarcodeDetected("123"). Other scanner types and key-up events go straight
     * to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (Settings.Instance.scannerType.intValue() != 2 || event.getAction() != KeyEvent.ACTION_DOWN) {
                return super.dispatchKeyEvent(event);
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !barcode.equals("")) {
                // The buffer is cleared before the callback, so it starts empty even if handling
                // the barcode throws.
                String tmp = barcode;
                barcode = "";
                onBarcodeDetected(tmp);
                return true;
            }

            // Only printable characters are buffered; the event still goes to the superclass at
            // the end.
            char pressedKey = (char) event.getUnicodeChar();
            if (Util.isPrintableChar(pressedKey)) {
                barcode += pressedKey;
            }
        } catch (Exception ex) {
            Util.logException(ex);

            Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    returnToJobsActivity();
                }
            });
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Passes false, so the dialog sets the entered quantity outright and resets lastQuantity to 1.
     */
    @Override
    public void onItemClick(ProductContainerDetail detail) {
        showInsertQuantityDialog(detail.Barcode, false);
    }

    @Override
    public void onItemLongClick(final ProductContainerDetail detail) {
        // The confirmation names the product when its info is loaded and falls back to the raw
        // barcode otherwise.
        String productName = detail.Barcode;
        if (detail.BarcodeInfo != null) {
            productName = detail.BarcodeInfo.Name;
        }

        Util.showYesNoAlert(JobEditorActivity.this, getString(R.string.app_name), getString(R.string.BoxCustomViewDeleteProduct,
                        productName), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Removes the detail from the working container, then saves and
                            // refreshes, mirroring the other edits.
                            job.getWorkingProductContainer().removeDetail(detail);
                            job.saveToLocalTempFile(JobEditorActivity.this);
                            updateControls();

                            dialog.dismiss();
                        } catch (Exception ex) {
                            Util.logException(ex);
                            Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Only swaps the buttons and prompts the user; onBarcodeDetected reads duplicate mode from the
     * box view.
     */
    @Override
    public void onDuplicateClick() {
        btCancelOperation.setVisibility(View.VISIBLE);
        btFinishJob.setVisibility(View.GONE);
        Util.showToastMessage(JobEditorActivity.this, getString(R.string.GeneralScanTheBarcodeOfTheNewUDC), Toast.LENGTH_LONG);
    }

    @Override
    public void onDeleteClick() {
        try {
            // Removes the working container, then writes the temp file and refreshes like every
            // other change.
            job.deleteWorkingContainer();
            job.saveToLocalTempFile(this);
            updateControls();
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showSimpleAlert(JobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
    }

    private void showInsertQuantityDialog(final String barcode, final boolean isLastScannedBarcode) {
        View v = getLayoutInflater().inflate(R.layout.alert_dialog_edit_text, null);
        final EditText editText = v.findViewById(R.id.editText);
        editText.setHint(getString(R.string.GeneralEnterQuantity));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(v);
        alertDialog.setTitle(barcode);
        // Cannot be cancelled by back; only the dialog's own buttons close it.
        alertDialog.setCancelable(false);

        // Button handlers are replaced in onShow so the dialog stays open on invalid input
        alertDialog.setPositiveButton(getString(R.string.GeneralOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setNegativeButton(getString(R.string.GeneralCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog alert = alertDialog.create();

        // The keyboard follows focus: it is forced visible while the field has focus and hidden
        // once focus leaves.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                else
                    closeKeyboard(v);
            }
        });

        // Focus is requested before the dialog is shown, so the focus listener can open the
        // keyboard.
        editText.requestFocus();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing focus first lets the focus listener hide the keyboard before
                        // the dialog goes.
                        editText.clearFocus();
                        alert.dismiss();
                    }
                });

                b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String s = editText.getText().toString();

                        try {
                            int quantity = Integer.parseInt(s);
                            // Zero, negative and non-numeric input all reach the
                            // NumberFormatException handler; a toast appears and the dialog stays
                            // open.
                            if (quantity >= 1) {
                                // Applies only the difference from the last applied quantity. If
                                // the container holds 5 and lastQuantity is 1, entering 3 sets 5 +
                                // (3 − 1) = 7 and lastQuantity 3; entering 3 again leaves 7.
                                if (isLastScannedBarcode) {
                                    int tmpLastQuantity = lastQuantity;
                                    lastQuantity = quantity;

                                    quantity = job.getWorkingProductContainer().getProductQuantity(barcode) + (quantity - tmpLastQuantity);
                                } else {
                                    // Opened from the box view, the entered value becomes the
                                    // absolute quantity.
                                    lastQuantity = 1;
                                }

                                job.getWorkingProductContainer().setProductQuantity(barcode, quantity);
                                job.saveToLocalTempFile(JobEditorActivity.this);
                                updateControls();

                                editText.clearFocus();
                                alert.dismiss();
                            } else {
                                throw new NumberFormatException();
                            }
                        } catch (NumberFormatException ex) {
                            Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralInvalidInput), Toast.LENGTH_SHORT);
                        } catch (Exception ex) {
                            Util.logException(ex);
                            Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        });

        // Together with setCancelable(false), the dialog closes only through its buttons.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Hides the soft keyboard using the given view's window token, then clears focus from
     * whichever view holds it. Failures are logged and shown as a toast.
     */
    private void closeKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_LONG);
        }
    }
}
