/*
 * Runs a step-by-step warehouse picking workflow for the job held in JobActivity.job. The mode
 * field is the shared state that every handler reads and changes. Each barcode, from a camera, a
 * keyboard-emulating scanner or another scanner the factory returns, enters onBarcodeDetected.
 * That method checks the barcode against the current step (declare a destination container, set
 * its location, confirm the source container, or count a product), updates the job, writes the
 * temporary file and calls updateControls to redraw the cards and the guideline. Popup menus on
 * the cards close or delete the destination container, set its location, change a quantity or skip
 * work. Pause, undo and finish all return to JobsActivity.
 */
package com.example.bbc.ipos.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.example.bbc.customViews.ErrorAlertDialog;
import com.example.bbc.dataModels.Job;
import com.example.bbc.dataModels.Location;
import com.example.bbc.dataModels.PickingItem;
import com.example.bbc.dataModels.ProductContainer;
import com.example.bbc.dataModels.ProductContainerType;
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

/**
 * Acts as its own listener for card clicks, scan button touches, scanner callbacks and popup menu
 * items, so the view id or menu id received decides which branch runs.
 */
public class PickingJobEditorActivity extends BaseAppCompatActivity implements View.OnClickListener, View.OnTouchListener, Scanner.OnBarcodeDetectedListener, PopupMenu.OnMenuItemClickListener {

    private final static String TAG = "PickingJobEditorActivit";
    /**
     * Obtained from ScannerFactory in setLayoutAndScanner and may be null, which is why the
     * lifecycle methods test it; releaseScanner sets it back to null once picking is finished.
     */
    Scanner scanner;

    //region Layout
    TextView tvGuideline;
    TextView tvInfo;
    TextView tvLocation;
    TextView tvSourceUDC;
    TextView tvQuantity;
    TextView tvProductCode;
    TextView tvProductDescription;
    TextView tvSize;
    TextView tvDestinationUDS;
    Button btScan;
    Button btFinishJob;
    CardView cvPickingSource;
    CardView cvPickingItem;
    CardView cvPickingDestination;
    TextView tvSourceUDCBarcode;
    TextView tvDestinationUDSBarcode;
    TextView tvSourceUDCItemsCount;
    TextView tvProductBarcode;
    Button btCancelOperation;
    TextView tvDestinationLocation;
    TextView tvPickingQuantities;
    TextView tvProductId;
    TextView tvColor;
    TextView tvCurrentQuantity;
    TextView tvDestinationUDSQuantity;
    TextView tvSourceUDCType;
    TableRow trUDCType;
    //endregion

    Job job;
    /**
     * One reusable dialog for scan validation errors; each new scan and each updateControls call
     * dismisses it first, so only the latest message stays on screen.
     */
    ErrorAlertDialog errorAlertDialog;

    /**
     * Steps of the picking workflow: NO_UDC and NEW_UDC wait for a destination container barcode,
     * SET_LOCATION waits for a location barcode, NEW_LOCATION waits for the source container
     * barcode of the current item, DEFAULT waits for product barcodes, and FINISHED accepts no
     * more scans.
     */
    private enum Modes {
        DEFAULT,
        NEW_UDC,
        NEW_LOCATION,
        FINISHED,
        SET_LOCATION,
        NO_UDC
    }

    /**
     * The current step; onCreate replaces this initial value through setMode, and scan handlers,
     * menu actions and server callbacks change it before calling updateControls.
     */
    Modes mode = Modes.DEFAULT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_job_editor);
        // Created before anything else because updateControls and every scan dismiss it;
        // bindControls must run before setLayoutAndScanner and setListeners, which use the bound
        // views.
        errorAlertDialog = new ErrorAlertDialog(this);
        bindControls();
        setLayoutAndScanner();
        setListeners();

        // check if intent is initialized based on receving activity
        Intent intent = getIntent();
        if (intent != null) {
            // The job is read from JobActivity's static field, not from intent extras, so that
            // activity must have set it before this one starts; the intent check only guards the
            // setup.
            job = JobActivity.job;
            setTitle(job.JobId + " - " + job.getTypeString(this));
            tvInfo.setText(job.PickContainer.ProductContainerName);
            // setMode must run before updateControls, because both the card visibility and the
            // guideline text are chosen from mode.
            setMode();
            updateControls();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.job_editor_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.btPause) {
            pause();
        } else if (id == R.id.btUndo) {
            tryToUndo();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (scanner != null) {
            scanner.startScanner();
        }
    }

    /**
     * bind views
     */
    private void bindControls() {
        tvGuideline = findViewById(R.id.tvGuideline);
        tvLocation = findViewById(R.id.tvLocation);
        tvSourceUDC = findViewById(R.id.tvSourceUDC);
        tvQuantity = findViewById(R.id.tvQuantity);
        tvProductCode = findViewById(R.id.tvProductCode);
        tvProductDescription = findViewById(R.id.tvProductDescription);
        tvSize = findViewById(R.id.tvSize);
        tvDestinationUDS = findViewById(R.id.tvDestinationUDS);
        btScan = findViewById(R.id.btScan);
        btFinishJob = findViewById(R.id.btFinishJob);
        cvPickingSource = findViewById(R.id.cvPickingSource);
        cvPickingItem = findViewById(R.id.cvPickingItem);
        cvPickingDestination = findViewById(R.id.cvPickingDestination);
        tvSourceUDCBarcode = findViewById(R.id.tvSourceUDCBarcode);
        tvDestinationUDSBarcode = findViewById(R.id.tvDestinationUDSBarcode);
        trUDCType =  findViewById(R.id.trUDCType);
        tvSourceUDCType =  findViewById(R.id.tvSourceUDCType);
        tvSourceUDCItemsCount =  findViewById(R.id.tvSourceUDCItemsCount);
        tvProductBarcode =  findViewById(R.id.tvProductBarcode);
        btCancelOperation =findViewById(R.id.btCancelOperation);
        tvDestinationLocation =  findViewById(R.id.tvDestinationLocation);
        tvInfo =  findViewById(R.id.tvInfo);
        tvPickingQuantities = findViewById(R.id.tvPickingQuantities);
        tvProductId = findViewById(R.id.tvProductId);
        tvColor = findViewById(R.id.tvColor);
        tvCurrentQuantity = findViewById(R.id.tvCurrentQuantity);
        tvDestinationUDSQuantity = findViewById(R.id.tvDestinationUDSQuantity);
    }

    /**
     * set basic graphic and scanner properties of view
     */
    private void setLayoutAndScanner() {
        // The guideline is always visible; setGuidelineText supplies its text on every redraw.
        tvGuideline.setVisibility(View.VISIBLE);
        // The activity itself is passed as the listener, so detected barcodes arrive in
        // onBarcodeDetected.
        scanner = ScannerFactory.getScanner(this, PickingJobEditorActivity.this);
        if (scanner != null) {
            scanner.init(findViewById(R.id.clPickingJobEditor));

            // A camera scanner starts idle and the scan button is shown; scanning then runs only
            // while that button is held, as handled in onTouch.
            if (scanner instanceof Camera) {
                scanner.setIsScanning(false);
                btScan.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * set click/touch listeners to view
     */
    private void setListeners() {
        // The class treats scanner type 0 as the camera (see onBarcodeDetected), so only then does
        // the scan button get the touch handler that toggles scanning.
        if (Settings.Instance.scannerType == 0)
            btScan.setOnTouchListener(this);
        cvPickingItem.setOnClickListener(this);
        cvPickingDestination.setOnClickListener(this);
        cvPickingSource.setOnClickListener(this);
        btFinishJob.setOnClickListener(this);
        btCancelOperation.setOnClickListener(this);
    }

    /**
     * Picks the starting step when the editor opens on a job: FINISHED if all items are picked,
     * NO_UDC if no destination container is open, otherwise NEW_LOCATION so that the source
     * container of the current item is confirmed first. DEFAULT is never chosen here, so a resumed
     * job always asks for the source container scan again.
     */
    private void setMode() {
        if (job.isPickingFinished()) {
            mode = Modes.FINISHED;
        } else if (job.getWorkingProductContainer() == null) {
            mode = Modes.NO_UDC;
        } else {
            mode = Modes.NEW_LOCATION;
        }
    }

    //region On Barcode Detected
    /**
     * handle barcode detection
     *
     * @param barcode barcode string
     */
    @Override
    public void onBarcodeDetected(String barcode) {
        // A null scan is ignored without touching the dialog or the camera.
        if (barcode == null)
            return;

        try {
            // hide alert
            errorAlertDialog.dismiss();

            // if we are using camera scanner then set to stop scanning
            if (Settings.Instance.scannerType == 0) {
                // stop scanning
                stopCameraScanning();
            }

            // Once the job is finished, any scan only repeats the completion message; the mode
            // stays the same and nothing is saved.
            if (mode == Modes.FINISHED) {
                errorAlertDialog.setMessage(getString(R.string.PickingActivityAllTheProductsWerePicked));
                errorAlertDialog.show();
                return;
            }

            // The current picking item, read before the mode branches because several of them
            // compare the scan with its fields.
            PickingItem item = job.getLastPickingItem();
            // Declaring a destination container: the barcode must have the container format and
            // must not already be used in this job, otherwise an error is shown and nothing
            // changes.
            if (mode == Modes.NO_UDC || mode == Modes.NEW_UDC) {
                if (!Util.isUDCBarcode(barcode)) {
                    errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidDestUDCBarcode, barcode));
                    errorAlertDialog.show();
                    return;
                }
                if (job.containsUDC(barcode)) {
                    errorAlertDialog.setMessage(getString(R.string.PickingActivityUDSAlreadyUsed, barcode));
                    errorAlertDialog.show();
                    return;
                }
                // The new container is always added with the Packing type, whatever the type of
                // the source container.
                job.addUDC(barcode, ProductContainer.Types.Packing);

                 // add to picking packing location if exists
                 if (State.Instance.defaultPackingLocation != null) {
                     job.getWorkingProductContainer().addLocation(State.Instance.defaultPackingLocation);
                 }

                // After the very first container (NO_UDC) the source container still needs
                // confirming, and for indivisible storage the whole source container is taken, so
                // its scan is needed again; otherwise counting resumes. Example: NEW_UDC with a
                // divisible current item goes to DEFAULT.
                if (mode == Modes.NO_UDC || (item != null && ProductContainerType.getType(item.ProductContainerTypeCode) == ProductContainer.Types.IndivisibleStorage)) {
                    mode = Modes.NEW_LOCATION;
                }
                else {
                    mode = Modes.DEFAULT;
                }

            } else if (mode == Modes.SET_LOCATION) {
                // Location barcodes are resolved on the server, so this branch returns early; the
                // callback in loadLocation saves and redraws instead of the common tail below.
                if (Util.isLocationBarcode(barcode)) {
                    // loads location from server and add to declared UDC
                    loadLocation(barcode);
                    return;
                } else {
                    // invalid barcode
                    errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidLocationBarcode, barcode));
                    errorAlertDialog.show();
                    return;
                }
            } else if (mode == Modes.NEW_LOCATION) {
                // The scan must have the container format and equal the current item's source
                // container barcode. For indivisible storage this one scan picks the whole item:
                // the current and picked quantities both become PickQuantity and the job moves on.
                // Otherwise product counting starts in DEFAULT.
                if (!Util.isUDCBarcode(barcode) || !barcode.equals(item.ProductContainerBarcode)) {
                    errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidSrcUDCBarcode, barcode, item.ProductContainerName));
                    errorAlertDialog.show();
                    return;
                } else if (ProductContainerType.getType(item.ProductContainerTypeCode) == ProductContainer.Types.IndivisibleStorage) {
                    item.CurrentQuantity = item.PickQuantity;
                    item.PickedQuantity = item.CurrentQuantity;
                    goToNextPickingItem(item);
                } else {
                    mode = Modes.DEFAULT;
                }
            } else if (mode == Modes.DEFAULT) { // Default mode means "Read product barcode"
                // Each matching product scan adds one unit to the quantity held in the open
                // destination container.
                if (!barcode.equals(item.ProductBarcode)) {
                    errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidProductBarcode, barcode, item.ProductName));
                    errorAlertDialog.show();
                    return;
                }

                // adding Current Quantity of work in progress and number in existing UDSs
                item.CurrentQuantity = item.CurrentQuantity + 1;
                // PickedQuantity is the quantity already scanned for this product and storage
                // detail plus the open count. Example: 3 already scanned and CurrentQuantity going
                // from 1 to 2 gives 5; with PickQuantity 5 the job advances to the next item.
                item.PickedQuantity = job.getScannedProductQuantity(item.ProductBarcode, item.StorageDetailId) + item.CurrentQuantity;
                // The quantities are boxed values here, as the toString calls elsewhere show, so
                // equals compares their values rather than references.
                if (item.PickedQuantity.equals(item.PickQuantity)) {
                    goToNextPickingItem(item);
                }
            }

            // Every accepted scan that reaches this point is written to the temporary file, which
            // undo deletes and pause replaces with the persistent file, and then the screen is
            // redrawn.
            job.saveToLocalTempFile(this);
            updateControls();
        } catch (Exception ex) {
            // Any failure is logged and shown as a generic alert whose button only dismisses it,
            // leaving the user on this screen.
            Util.logException(ex);
            Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
    }

    /**
     * loads location from server with given barcode and add to document UDC
     *
     * @param barcode received barcode from reader
     */
    private void loadLocation(final String barcode) {

        // Looks the barcode up through State. On success it attaches the returned Location to the
        // working container, saves the temp file and leaves SET_LOCATION. A null result keeps
        // SET_LOCATION and shows a not-found alert, and a request error shows a generic alert, so
        // in both cases the user can scan again or cancel.
        State.Instance.loadLocation(this, barcode, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object obj, State.RequestType requestType) {
                try {
                    if (obj != null) {
                        job.getWorkingProductContainer().addLocation((Location) obj);
                        job.saveToLocalTempFile(PickingJobEditorActivity.this);

                        PickingItem item = job.getLastPickingItem();
                        // Same choice as cancelCurrentOperation: an indivisible source goes back
                        // to the source container scan, anything else goes to product counting.
                        if (item != null && ProductContainerType.getType(item.ProductContainerTypeCode) == ProductContainer.Types.IndivisibleStorage) {
                            mode = Modes.NEW_LOCATION;
                        } else
                            mode = Modes.DEFAULT;

                        updateControls();
                    } else {
                        Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.GeneralNoLocationFoundWithBarcode, barcode), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } catch (Exception ex) {
                    Util.logException(ex);
                    Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onError(String errorMessage) {
                Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.DefaultErrorMessage), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Redraws the whole screen from mode and the job and is called after every state change. The
     * counter adds the job's scanned count and the current item's open count before the slash, so
     * 12 scanned and 3 open out of 40 expected reads 15/40.
     */
    public void updateControls() {
        errorAlertDialog.dismiss();
        setGuidelineText();
        PickingItem item = job.getLastPickingItem();
        // With no current item the open count is taken as zero, so the finished screen still shows
        // a total.
        int currentQnty = item == null ? 0 : item.CurrentQuantity;
        tvPickingQuantities.setText(job.getTotalScannedItemsCount() + currentQnty + "/" + job.getTotalExpectedItemsCount());

        // When finished, only the finish button remains visible.
        if (mode == Modes.FINISHED) {
            cvPickingSource.setVisibility(View.GONE);
            cvPickingItem.setVisibility(View.GONE);
            cvPickingDestination.setVisibility(View.GONE);
            btCancelOperation.setVisibility(View.GONE);
            btFinishJob.setVisibility(View.VISIBLE);
        } else {
            btFinishJob.setVisibility(View.GONE);
            // While a container or location is being entered, the source and item cards are
            // hidden; the destination card and cancel button appear only in SET_LOCATION, so
            // entering a location can be cancelled but declaring a container cannot.
            if (mode == Modes.NO_UDC || mode == Modes.NEW_UDC || mode == Modes.SET_LOCATION) {
                cvPickingSource.setVisibility(View.GONE);
                cvPickingItem.setVisibility(View.GONE);
                if (mode == Modes.SET_LOCATION) {
                    cvPickingDestination.setVisibility(View.VISIBLE);
                    btCancelOperation.setVisibility(View.VISIBLE);
                } else {
                    cvPickingDestination.setVisibility(View.GONE);
                    btCancelOperation.setVisibility(View.GONE);
                }
            } else {
                // The remaining modes are NEW_LOCATION and DEFAULT; the destination card shows the
                // working container, and when there is none the cards keep their previous
                // visibility.
                btCancelOperation.setVisibility(View.GONE);
                ProductContainer workingProductContainer = job.getWorkingProductContainer();
                if (workingProductContainer != null) {
                    tvDestinationUDS.setText(getString(R.string.PickingActivityDstUDS) + ": " + workingProductContainer.ProductContainerName);
                    tvDestinationUDSBarcode.setText(workingProductContainer.Barcode);
                    tvDestinationUDSQuantity.setText(getString(R.string.GeneralItems) + ": " + workingProductContainer.getProductsCount());
                    cvPickingDestination.setVisibility(View.VISIBLE);
                    if (workingProductContainer.LocationName != null) {
                        tvDestinationLocation.setVisibility(View.VISIBLE);
                        tvDestinationLocation.setText(workingProductContainer.LocationName);
                    } else {
                        tvDestinationLocation.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        // With a current item, the count adds its open quantity to the products
                        // already in the container, replacing the text set a few lines above.
                        tvDestinationUDSQuantity.setText(getString(R.string.GeneralItems) + ": " + (workingProductContainer.getProductsCount() + item.CurrentQuantity));
                        tvLocation.setText(getString(R.string.GeneralLocation) + ": " + item.LocationName);
                        tvSourceUDC.setText(getString(R.string.PickingActivitySrcUDC) + ": " + item.ProductContainerName);
                        tvSourceUDCBarcode.setText(item.ProductContainerBarcode);

                        // An unknown type code hides the type row; the item count line is shown
                        // only for indivisible storage, where the whole source container with
                        // PickQuantity items is taken.
                        ProductContainer.Types containerType = ProductContainerType.getType(item.ProductContainerTypeCode);
                        if (containerType == null) {
                            trUDCType.setVisibility(View.GONE);
                        } else {
                            trUDCType.setVisibility(View.VISIBLE);
                            if (containerType != ProductContainer.Types.IndivisibleStorage) {
                                tvSourceUDCItemsCount.setVisibility(View.GONE);
                            } else {
                                tvSourceUDCItemsCount.setVisibility(View.VISIBLE);
                            }
                            tvSourceUDCType.setText(ProductContainerType.getCodeString(getApplicationContext(), item.ProductContainerTypeCode));
                            tvSourceUDCItemsCount.setText(getString(R.string.GeneralItems) + ": " + item.PickQuantity.toString());
                        }

                        cvPickingSource.setVisibility(View.VISIBLE);

                        // NEW_LOCATION shows only where to go and which container to scan; DEFAULT
                        // also fills and shows the product card.
                        if (mode == Modes.NEW_LOCATION) {
                            cvPickingItem.setVisibility(View.GONE);
                        } else if (mode == Modes.DEFAULT) {
                            tvProductId.setText(item.ProductId);
                            tvProductCode.setText(item.ProductCode);
                            tvProductDescription.setText(item.ProductName);
                            // Shown as picked over required, for example 5/8.
                            tvQuantity.setText(getString(R.string.GeneralQuantity) + ": " + item.PickedQuantity.toString() + "/" + item.PickQuantity.toString());
                            tvSize.setText(getString(R.string.GeneralSize) + ": " + item.Size);
                            tvProductBarcode.setText(item.ProductBarcode);
                            tvCurrentQuantity.setText(getString(R.string.GeneralInUDS) + ": " + item.CurrentQuantity);

                            if (item.Color != null)
                                tvColor.setText(getString(R.string.GeneralColor) + ": " + item.Color);
                            else
                                tvColor.setText("");

                            cvPickingItem.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * shows guideline for next action
     */
    private void setGuidelineText() {
        // Chooses the instruction from mode. In NEW_LOCATION it compares the location of the
        // current item with that of the previous one. The user is then told either to stay at the
        // same location or to go to the next one. The instruction also says whether to take the
        // whole container (indivisible storage) or only to scan it.
        if (mode == Modes.NO_UDC || mode == Modes.NEW_UDC) {
            tvGuideline.setText(getString(R.string.PickingActivityScanDestinationUDS));
        } else if (mode == Modes.SET_LOCATION) {
            tvGuideline.setText(R.string.GeneralScanLocationForDestUDS);
        } else if (mode == Modes.NEW_LOCATION) {
            // NEW_LOCATION relies on a current item being present, since its fields are read
            // directly.
            PickingItem item = job.getLastPickingItem();
            ProductContainer.Types containerType = ProductContainerType.getType(item.ProductContainerTypeCode);
            PickingItem previousItem = job.getPreviousLastPickingItem(item);
            if (previousItem != null && item.LocationBarcode.equals(previousItem.LocationBarcode)) {
                if (containerType == ProductContainer.Types.IndivisibleStorage)
                    tvGuideline.setText(getString(R.string.PickingActivityScanAndTakeUDCFromSameLocation));
                else
                    tvGuideline.setText(getString(R.string.PickingActivityScanUDCFromSameLocation));
            } else {
                if (containerType == ProductContainer.Types.IndivisibleStorage)
                    tvGuideline.setText(getString(R.string.PickingActivityGoToNextLocationAndTakeUDC));
                else
                    tvGuideline.setText(getString(R.string.PickingActivityGoToNextLocation));
            }
        } else if (mode == Modes.DEFAULT)
            tvGuideline.setText(getString(R.string.GeneralScanAndTakeProductFromUDC));
        else if (mode == Modes.FINISHED)
            tvGuideline.setText(getString(R.string.PickingActivityAllTheProductsWerePicked));
    }

    /**
     * stop camera scanning
     */
    private void stopCameraScanning() {
        // Builds an ACTION_UP touch and sends it to the scan button, so it takes the same path as
        // a real release in onTouch: scanning stops and, if the job is finished, the scanner is
        // released. The coordinates and meta state don't matter, because onTouch checks only the
        // view id and the action.
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;
        float x = 0.0f;
        float y = 0.0f;
        int metaState = 0;
        // The event time is set 100 ms after the down time.
        MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, metaState);

        btScan.dispatchTouchEvent(motionEvent);
    }
    //endregion

    @Override
    public void onClick(View view) {
        // A card click opens that card's popup menu; the two button ids finish the job or cancel
        // location entry.
        int id = view.getId();
        if (id == R.id.btFinishJob) {
            tryFinishJob();
        } else if (id == R.id.cvPickingDestination) {
            showPopupMenu(cvPickingDestination);
        } else if (id == R.id.cvPickingItem) {
            showPopupMenu(cvPickingItem);
        } else if (id == R.id.cvPickingSource) {
            showPopupMenu(cvPickingSource);
        } else if (id == R.id.btCancelOperation) {
            cancelCurrentOperation();
        }
    }

    private void cancelCurrentOperation() {
        // Leaves SET_LOCATION without a location. Indivisible storage goes back to the source
        // container scan and everything else to product counting, the same choice loadLocation
        // makes on success.
        PickingItem item = job.getLastPickingItem();
        if (item != null && ProductContainerType.getType(item.ProductContainerTypeCode) == ProductContainer.Types.IndivisibleStorage) {
            mode = Modes.NEW_LOCATION;
        } else {
            mode = Modes.DEFAULT;
        }

        updateControls();

        Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralOperationCancelled), Toast.LENGTH_SHORT);
    }

    /**
     * show pop up menu upon pressing on a card view item
     *
     * @param view card view
     */
    private void showPopupMenu(CardView view) {
        // The destination menu is not offered while a container or location is being entered.
        if (cvPickingDestination == view) {
            if (mode == Modes.NEW_UDC || mode == Modes.SET_LOCATION) {
                return;
            }

            ProductContainer workingProductContainer = job.getWorkingProductContainer();
            PickingItem item = job.getLastPickingItem();
            // The open quantity of the current item, counted as if it were already in the
            // container.
            int currentQnty = item == null ? 0 : job.getLastPickingItem().CurrentQuantity;

            PopupMenu popup = new PopupMenu(this, view);
            popup.setOnMenuItemClickListener(this);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.picking_box_actions_menu, popup.getMenu());

            // A container with no products and nothing open can't be closed as a new one, so Add
            // is disabled and Delete enabled. Example: 0 + 0 = 0 changes the menu, while 0 + 1
            // keeps the menu's defaults.
            if ((workingProductContainer.getProductsCount() + currentQnty) == 0) {
                MenuItem menuItem = popup.getMenu().findItem(R.id.btAddNewUDS);
                menuItem.setEnabled(false);

                menuItem = popup.getMenu().findItem(R.id.btDeleteUDS);
                menuItem.setEnabled(true);
            }

            popup.show();
        } else if (cvPickingItem == view) {
            // The item menu offers changing the open quantity or skipping the item.
            PopupMenu popup = new PopupMenu(this, view);
            popup.setOnMenuItemClickListener(this);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.picking_item_actions_menu, popup.getMenu());

            popup.show();
        } else if (cvPickingSource == view) {
            // The source menu offers skipping the rest of the source container.
            PopupMenu popup = new PopupMenu(this, view);
            popup.setOnMenuItemClickListener(this);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.skip_button_menu, popup.getMenu());
            popup.show();
        }
    }

    /**
     * action when item in popup menu is clicked
     *
     * @param item menu item that is clicked
     * @return true if click is dispatched else false
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Add closes the working container and sends the job to the server, set location switches
        // to SET_LOCATION, delete drops the working container, and change quantity opens the input
        // dialog. The two skip actions run, but their branches return false.
        int id = item.getItemId();
        if (id == R.id.btAddNewUDS) {
            saveJob();
            return true;
        } else if (id == R.id.btSetLocation) {
            mode = Modes.SET_LOCATION;
            updateControls();
            return true;
        } else if (id == R.id.btDeleteUDS) {
            deleteWorkingContainer();
            return true;
        } else if (id == R.id.btChangeQuantity) {
            changeQuantity();
            return true;
        } else if (id == R.id.btSkipItem) {
            skipPickingItem();
        } else if (id == R.id.btSkip) {
            skipSourceUDC();
        }

        return false;
    }

    /**
     * Removes the working container from the job, clears the working reference and asks for a new
     * destination container; like a scan, the change goes only to the temp file.
     */
    private void deleteWorkingContainer() {
        try {
            job.deleteWorkingContainer();
            job.resetWorkingContainer();
            mode = Modes.NEW_UDC;

            job.saveToLocalTempFile(this);

            updateControls();
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Lets the user type the open quantity of the current item instead of scanning each unit;
     * nothing happens when there is no current item.
     */
    private void changeQuantity() {
        PickingItem item = job.getLastPickingItem();
        if (item == null) {
            return;
        }

        // create and set appearance of alert dialog
        LayoutInflater inflater = getLayoutInflater();
        final View alertLayout = inflater.inflate(R.layout.alert_dialog_edit_text, null);
        final EditText editText =  alertLayout.findViewById(R.id.editText);
        editText.setHint(getString(R.string.GeneralEnterQuantity));
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(alertLayout);
        alertDialog.setTitle(item.ProductName);
        alertDialog.setCancelable(false);
        // Ok and Cancel get empty listeners here, and the real handlers are attached in onShow
        // below, so that Ok can keep the dialog open on invalid input; listeners set on the
        // builder always dismiss the dialog.
        alertDialog.setPositiveButton(getString(R.string.GeneralOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        alertDialog.setNegativeButton(getString(R.string.GeneralCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        // handle opening and close of keyboard
        final AlertDialog alert = alertDialog.create();
        // The keyboard is forced visible while the field has focus and hidden when it loses focus;
        // both buttons clear focus before dismissing so that closeKeyboard runs.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } else
                    closeKeyboard(v);
            }

        });

        editText.requestFocus();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editText.clearFocus();
                        alert.dismiss();
                    }
                });

                Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String enteredText = editText.getText().toString();
                        try {
                            // scannedQuantity is the quantity already scanned for this product and
                            // storage detail, so valid input runs from 1 up to what remains.
                            // Example: PickQuantity 10 and 4 already scanned allows 1 to 6;
                            // entering 6 makes PickedQuantity 10 and moves to the next item.
                            int scannedQuantity = job.getScannedProductQuantity(item.ProductBarcode, item.StorageDetailId);
                            int newQuantity = Integer.parseInt(enteredText);
                            if (newQuantity < 1 || newQuantity > (item.PickQuantity - scannedQuantity)) {
                                // Out-of-range values take the same path as text that doesn't
                                // parse: both show the invalid input toast and the dialog stays
                                // open.
                                throw new NumberFormatException();
                            }

                            // The entered value replaces the open count instead of adding to it.
                            item.CurrentQuantity = newQuantity;
                            item.PickedQuantity = scannedQuantity + item.CurrentQuantity;
                            if (item.PickedQuantity.equals(item.PickQuantity)) {
                                goToNextPickingItem(item);
                            }

                            job.saveToLocalTempFile(PickingJobEditorActivity.this);

                            updateControls();

                            editText.clearFocus();
                            alert.dismiss();
                        } catch (NumberFormatException e) {
                            Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralInvalidInput), Toast.LENGTH_SHORT);
                        } catch (Exception ex) {
                            Util.logException(ex);
                            Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        });
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * close the keyboard
     */
    private void closeKeyboard(View v) {
        try {
            // Hides the soft keyboard for the window of v, then clears whichever view holds focus
            // in the activity; failures are logged and shown as a toast.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            View view = this.getCurrentFocus();
            if (view != null)
                view.clearFocus();
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_LONG);
        }
    }

    /**
     * Asks for confirmation, naming the item and its picked quantity. It then moves on from the
     * current item with whatever has been picked so far, saves the temp file and redraws. Nothing
     * happens without a current item.
     */
    private void skipPickingItem() {
        PickingItem itemToBeSkipped = job.getLastPickingItem();
        if (itemToBeSkipped == null) {
            return;
        }

        Util.showYesNoAlert(PickingJobEditorActivity.this, getString(R.string.app_name), getString(R.string.PickingActivitySkipPickingItem, itemToBeSkipped.ProductName, itemToBeSkipped.PickedQuantity.toString()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    goToNextPickingItem(itemToBeSkipped);
                    job.saveToLocalTempFile(PickingJobEditorActivity.this);
                    updateControls();
                } catch (Exception ex) {
                    Util.logException(ex);
                    Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                }
            }
        }, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Skips every remaining item in the current source container. goToNextPickingItem leaves mode
     * at DEFAULT while the next item has the same container barcode, so the loop stops at the
     * first item of another container (NEW_LOCATION) or at the end (FINISHED). Example: starting
     * at A1 with items A1 and A2 in container A and B1 in B, A1 and A2 are skipped and B1 becomes
     * current.
     */
    private void skipSourceUDC() {
        PickingItem item = job.getLastPickingItem();
        if (item == null) {
            return;
        }

        try {
            // The do-while skips at least the current item even when the mode is not DEFAULT, for
            // example in NEW_LOCATION.
            do {
                item = job.getLastPickingItem();
                goToNextPickingItem(item);
            } while (mode == Modes.DEFAULT);

            job.saveToLocalTempFile(this);

            updateControls();
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Advances the job past the given item and sets the next step from the item the job returns. A
     * next item in the same source container keeps the user scanning products. A different
     * container needs its source container scan first. No next item means FINISHED.
     */
    private void goToNextPickingItem(PickingItem pickingItem) {
        PickingItem nextItem = job.goToNextPickingItem(pickingItem);

        if (nextItem != null) {
            if (nextItem.ProductContainerBarcode.equals(pickingItem.ProductContainerBarcode)) {
                mode = Modes.DEFAULT;
            }
            else {
                mode = Modes.NEW_LOCATION;
            }
        }
        else {
            mode = Modes.FINISHED;
        }
    }

    /**
     * asks for confirmation before finishing the job
     */
    private void tryFinishJob() {
        Util.showYesNoAlert(PickingJobEditorActivity.this, getString(R.string.GeneralInformation), getString(R.string.JobEditorActivityFinishJob), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finishJob();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    /**
     * Saves current working UDS on local persistent file and server.
     */
    private void saveJob() {
        // Closes the working destination container. The open quantity of the current item is moved
        // into it before sending, and CurrentQuantity restarts at 0 for the next container.
        try {
            PickingItem item = job.getLastPickingItem();
            if (item != null && item.CurrentQuantity > 0) {
                job.getWorkingProductContainer().addProduct(item);
                item.CurrentQuantity = 0;
            }

            // Only after the server accepts the job are the working container cleared, the
            // persistent file written and the temp file deleted; then a new destination container
            // is requested. Every failure path shows an alert that returns to the jobs list.
            State.Instance.saveJob(PickingJobEditorActivity.this, job, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object obj, State.RequestType requestType) {
                    try {
                        job.resetWorkingContainer();
                        job.saveToLocalPersistentFile(PickingJobEditorActivity.this);
                        job.deleteTempFile(PickingJobEditorActivity.this);

                        mode = Modes.NEW_UDC;
                        updateControls();
                    } catch (Exception ex) {
                        Util.logException(ex);
                        Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                returnToJobsActivity();
                                dialogInterface.dismiss();
                            }
                        });
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), errorMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            returnToJobsActivity();
                            dialogInterface.dismiss();
                        }
                    });
                }
            });
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    returnToJobsActivity();
                    dialogInterface.dismiss();
                }
            });
        }
    }

    /**
     * Sends current working job back to server using save job api.
     */
    private void finishJob() {
        try {
            // The end time is stamped and empty containers are removed before the job is written
            // persistently and the temp file deleted, so the local copy is final even if the
            // server call fails; success returns to the jobs list, while an error keeps the user
            // here with an alert.
            job.EndTime = Calendar.getInstance().getTime();
            job.removeEmptyContainers(); // remove empty container if exists
            job.saveToLocalPersistentFile(this); // serialize recently added work
            job.deleteTempFile(this); // delete temp file
            // send it back to server
            State.Instance.saveJob(PickingJobEditorActivity.this, job, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object obj, State.RequestType requestType) {
                    returnToJobsActivity();
                }

                @Override
                public void onError(String errorMessage) {
                    Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), errorMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            });
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Camera scanning runs only while the scan button is held: a press starts it and a release
        // or cancel stops it. Returning true consumes these events, so the button never receives a
        // click. Once the scanner is released the button does nothing.
        if (view.getId() == R.id.btScan && scanner != null) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                scanner.setIsScanning(true);
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                scanner.setIsScanning(false);

                // After the last item the scanner is no longer needed and is released when the
                // button is let go; onResume then has nothing to restart.
                if (job.isPickingFinished()) {
                    releaseScanner();
                }

                return true;
            }
        }
        return false;
    }

    /**
     * release the scanner object to free CPU power
     */
    private void releaseScanner() {
        if (scanner != null) {
            scanner.stopScanner();
            scanner.destroy();
            // Clearing the field keeps onResume, onPause and onDestroy away from the destroyed
            // scanner.
            scanner = null;
        }
    }

    /**
     * saves recent work and pauses working on the remaining products.
     */
    private void pause() {
        // Keeps the work done so far: the job is written to the persistent file, the temp file is
        // deleted and the jobs list is shown. A failure still returns to the list after its alert.
        // Back press does the same.
        try {
            job.saveToLocalPersistentFile(PickingJobEditorActivity.this); // serialize recently added work
            job.deleteTempFile(PickingJobEditorActivity.this); // delete temp file

            returnToJobsActivity();
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    returnToJobsActivity();
                }
            });
        }
    }

    /**
     * Undo all of recenet works on job. Undo button deletes temporary job file.
     */
    private void tryToUndo() {
        Util.showYesNoAlert(PickingJobEditorActivity.this, getString(R.string.GeneralInformation), getString(R.string.JobEditorActivityUndoWork),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        undo();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    /**
     * undo work on job by deleting temporary file
     */
    private void undo() {
        // Only the temp file is deleted, so the last persistent copy written by pause, saveJob or
        // finishJob stays; the in-memory job itself is left as it is.
        try {
            // deleting temp file start file will be in its original form
            job.deleteTempFile(PickingJobEditorActivity.this);
            returnToJobsActivity();
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    returnToJobsActivity();
                }
            });
        }
    }

    private void returnToJobsActivity() {
        // If JobsActivity is already in the task, CLEAR_TOP with SINGLE_TOP brings that instance
        // back and finishes this editor above it, instead of stacking a new list screen.
        Intent intent = new Intent(this, JobsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Drops any partial keyboard-scanner input, so characters typed before leaving are not put
        // in front of the next barcode.
        barcode = "";
        if (scanner != null)
            scanner.stopScanner();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (scanner != null)
            scanner.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back saves and leaves the same way as the Pause menu item, instead of simply finishing
        // the activity.
        pause();
    }

    /**
     * Buffer for keyboard-scanner characters: dispatchKeyEvent fills it, and Enter or onPause
     * clears it.
     */
    String barcode = "";

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // collects characters typed by a keyboard-emulating scanner until Enter is pressed
            if (Settings.Instance.scannerType == 2) {
                // Only key-down events are used, so each key press adds at most one character.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // Enter with an empty buffer is not treated as a scan and goes on to the
                        // normal key handling.
                        if (!barcode.equals("")) {
                            // The buffer is cleared before the callback, so keys that arrive while
                            // the scan is handled start a new barcode.
                            String tmp = barcode;
                            barcode = "";
                            onBarcodeDetected(tmp);
                            return true;
                        }
                    }

                    // Characters that Util.isPrintableChar rejects are dropped from the buffer.
                    char keyPressed = (char) event.getUnicodeChar();
                    if (Util.isPrintableChar(keyPressed))
                        barcode += keyPressed;
                }
            }
        } catch (Exception ex) {
            Util.logException(ex);
            Util.showSimpleAlert(PickingJobEditorActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    returnToJobsActivity();
                }
            });
        }
        // Every key except a completed Enter still goes through the normal dispatch, even when it
        // was buffered.
        return super.dispatchKeyEvent(event);
    }

}
