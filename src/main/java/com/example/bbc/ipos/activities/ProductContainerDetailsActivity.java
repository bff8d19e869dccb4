/*
 * Shows the barcode lines of one product container passed in the launching intent, and lets the
 * user add lines by hardware or camera scanner or by typing, change quantities, and delete checked
 * lines. Scanned or typed barcodes go through onBarcodeDetected, are optionally checked remotely
 * through State.Instance, and are then appended to the adapter. The isEditMode, isEdited and isNew
 * flags drive which menu items are visible, what Back does, and whether save replaces an existing
 * file. Saving writes every adapter line to a file under the app's external "Items" directory and
 * closes the screen. Containers with EXPORTED status get no scanner and cannot enter edit mode by
 * long press.
 */
package com.example.bbc.ipos.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bbc.adapters.ProductContainerDetailsAdapter;
import com.example.bbc.dataModels.InvProductContainer;
import com.example.bbc.dataModels.InvProductContainerDetail;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.Scanner;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.scanners.Camera;
import com.example.bbc.scanners.ScannerFactory;
import com.example.bbc.utility.Util;

import java.io.File;
import java.util.ArrayList;

public class ProductContainerDetailsActivity
        extends BaseAppCompatActivity
        implements
        Scanner.OnBarcodeDetectedListener,
        View.OnTouchListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "ProductContainerDetails";

    //<editor-fold desc="Declarations">

    ProductContainerDetailsAdapter adapter;
    /**
     * Stays null for exported containers or when ScannerFactory returns none, so the lifecycle
     * methods check it before use.
     */
    Scanner scanner;

    TextView tvEnableBarcodeValidation;
    Switch swEnableBarcodeValidation;

    ListView lvBarcodes;
    EditText textEditBarcode;
    Button btScan;

    MenuItem btEdit;
    MenuItem btSave;
    MenuItem btDelete;

    /**
     * Deserialized from the "InvProductContainer" extra; onCreate calls setTitle on it at once, so
     * the extra must be present.
     */
    InvProductContainer productContainer;
    /**
     * When true, save only creates the file; when false it first deletes the existing one.
     */
    boolean isNew = false;
    /**
     * True while rows show checkboxes for multi-select deletion.
     */
    boolean isEditMode = false;
    /**
     * Set by adding a barcode, deleting lines or changing a quantity on a not-exported container;
     * it keeps Save visible and makes Back ask before discarding.
     */
    boolean isEdited = false;
    /**
     * Toggled by the validation switch; when false, barcodes skip the remote lookup and are stored
     * as not valid.
     */
    boolean isBarcodeValidationEnabled = true;
    //</editor-fold>

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_product_container_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before setAdapters, which attaches the adapter to lvBarcodes.
        bindControls();
        setAdapters();

        //<editor-fold desc="Get Intent Extras">
        Intent intent = getIntent();

        productContainer = (InvProductContainer) intent.getSerializableExtra("InvProductContainer");
        isNew = intent.getBooleanExtra("IsNew", false);
        setTitle(productContainer.title);

        // The Enter key on this field feeds the typed text through the same path as a scanned
        // barcode.
        textEditBarcode = (EditText) findViewById(R.id.inputBarcode);
        textEditBarcode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter produces both a down and an up event; acting only on ACTION_DOWN adds
                    // the barcode once.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        String barcode = textEditBarcode.getText().toString();
                        onBarcodeDetected(barcode);
                        // Selecting the text lets the next typed or wedged barcode replace it
                        // instead of being appended.
                        textEditBarcode.selectAll();
                    }
                    // Consuming both Enter events keeps the field from handling Enter itself.
                    return true;
                }
                return false;
            }
        });

        // Needs productContainer to be set, since the scanner and validation switch depend on its
        // status.
        setLayoutAndScanner();

        // A new container has no file yet, so the list starts empty.
        if(!isNew) {
            loadProductContainer();
        }
        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.product_container_details_menu, menu);
        this.btEdit = menu.findItem(R.id.btEdit);
        this.btSave = menu.findItem(R.id.btSave);
        this.btDelete = menu.findItem(R.id.btDelete);

        this.btSave.setVisible(false);
        // Edit is hidden when there are no lines to select or when the container is exported; Save
        // starts hidden until something changes.
        if(adapter.getCount() == 0
                || productContainer.status == InvProductContainer.Status.EXPORTED) {
            btEdit.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Leaving edit mode first means onBackPressed then acts on isEdited. For example, in
            // edit mode with no changes, one tap of Up leaves edit mode and closes the screen,
            // while the Back key only leaves edit mode.
            if (this.isEditMode) {
                setEditMode(false);
            }

            onBackPressed();
            return true;

        } else if (id == R.id.btSave) {
            this.save();
            return true;

        } else if(id == R.id.btEdit) {
            setEditMode(true);
            return true;

        } else if(id == R.id.btDelete) {
            // Deleting counts as a change, so leaving edit mode afterward shows Save.
            this.adapter.deleteCheckedItems();
            this.isEdited = true;
            setEditMode(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The scanner is started on every resume and stopped in onPause, so it only runs while the
        // screen is in the foreground.
        if (this.scanner != null) {
            this.scanner.startScanner();
        }
    }

    private void bindControls() {
        this.tvEnableBarcodeValidation = findViewById(R.id.tvEnableBarcodeValidation);
        this.swEnableBarcodeValidation = findViewById(R.id.swEnableBarcodeValidation);

        this.lvBarcodes = findViewById(R.id.lvBarcodes);
        this.btScan = findViewById(R.id.btScan);
    }

    private void setAdapters() {
        this.adapter = new ProductContainerDetailsAdapter(this,  new ArrayList<InvProductContainerDetail>());
        this.lvBarcodes.setAdapter(this.adapter);
    }

    /**
     * Only not-exported containers get a scanner; exported ones also hide the validation switch,
     * since no barcodes can be added by scanning.
     */
    private void setLayoutAndScanner() {
        if(this.productContainer.status == InvProductContainer.Status.NOT_EXPORTED) {
            this.scanner = ScannerFactory.getScanner(this, this);
            if (this.scanner != null) {
                this.scanner.init(findViewById(R.id.clProductContainerDetails));

                // The camera scanner starts idle and only scans while btScan is held, see onTouch.
                if (this.scanner instanceof Camera) {
                    this.scanner.setIsScanning(false);
                }

                // The on-screen scan button is shown only for scanner type 0, matching the touch
                // listener set in setListeners.
                if (Settings.Instance.scannerType == 0) {
                    btScan.setVisibility(View.VISIBLE);
                }
            }
        } else {
            tvEnableBarcodeValidation.setVisibility(View.GONE);
            swEnableBarcodeValidation.setVisibility(View.GONE);
        }
    }

    private void loadProductContainer() {

        try {
            File productContainersDir = new File(getExternalFilesDir(null), "Items");

            // Reads the saved lines from the file named by the container inside the "Items" folder
            // of the app's external files directory.
            this.adapter.setProductContainerDetails(InvProductContainer.readDetails(productContainersDir, this.productContainer.getFilename()));

        } catch (Exception ex) {
            // On any read failure the user gets a toast and the list stays as it was, empty on
            // first load.
            Util.showToastMessage(this.getApplicationContext(), getString(R.string.ProductContainerDetailsLoadProductContainerDetailsError), Toast.LENGTH_SHORT);
            Log.e(TAG, "loadProductContainer: Error: " + ex.getMessage());
        }

        // Runs whether loading succeeded or failed, so the list view always reflects the adapter's
        // contents.
        this.adapter.notifyDataSetChanged();
    }

    private void setListeners() {
        if(Settings.Instance.scannerType == 0) {
            this.btScan.setOnTouchListener(this);
        }
        this.lvBarcodes.setOnItemClickListener(this);
        this.lvBarcodes.setOnItemLongClickListener(this);
        this.swEnableBarcodeValidation.setOnCheckedChangeListener(this);
    }

    private void setEditMode(boolean isEditMode) {
        // Rows are redrawn so checkboxes appear or disappear with the mode.
        this.adapter.setCheckBoxVisible(isEditMode);
        this.adapter.notifyDataSetChanged();

        if(isEditMode) {
            if (Settings.Instance.scannerType == 0) {
                this.btScan.setEnabled(false);
                this.scanner.setIsScanning(false);
            }
            this.lvBarcodes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // In edit mode only Delete may be shown; it becomes visible once at least one line is
            // checked.
            this.btEdit.setVisible(false);
            this.btSave.setVisible(false);

            this.swEnableBarcodeValidation.setEnabled(false);
        } else {
            // Leaving edit mode clears every check so a later edit session starts with nothing
            // selected.
            this.adapter.resetItemsCheck();

            if (Settings.Instance.scannerType == 0) {
                this.btScan.setEnabled(true);
            }

            this.btDelete.setVisible(false);

            this.lvBarcodes.setChoiceMode(ListView.CHOICE_MODE_NONE);

            // Edit returns only if lines remain, and Save only if something changed, for example
            // after deleting checked lines.
            if(this.adapter.getCount() > 0) {
                this.btEdit.setVisible(true);
            }
            if(isEdited) {
                this.btSave.setVisible(true);
            }

            this.swEnableBarcodeValidation.setEnabled(true);
        }

        // Stored last, after all views reflect the new mode.
        this.isEditMode = isEditMode;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.btScan) {
            // Scanning runs only while the button is held: pressing starts it and scrolls to the
            // last line, and releasing or cancelling stops it.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                this.lvBarcodes.smoothScrollToPosition(this.adapter.getCount() - 1);
                this.scanner.setIsScanning(true);
                // Returning true consumes the touch so the button's normal click handling does not
                // also run.
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                this.scanner.setIsScanning(false);

                return true;
            }
        }

        return false;
    }

    //<editor-fold desc="OnBarcodeDetectedListener Override">
    @Override
    public void onBarcodeDetected(String barcode) {
        // With validation on, the barcode is only added once the asynchronous lookup answers.
        if(isBarcodeValidationEnabled) {
            this.validateBarcode(barcode);
        } else {
            addBarcode(barcode, false);
        }
    }

    private void validateBarcode(final String barcode) {
        State.Instance.validateBarcode(this, barcode, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                // The response is cast to boolean: true adds the barcode as valid, false shows a
                // not-found alert.
                if((boolean)response) {
                    addBarcode(barcode, true);
                } else {
                    showAlertValidateBarcodeError(barcode,
                            getString(R.string.GeneralWarning),
                            getString(R.string.GeneralBarcodeNotFound));
                }
            }

            @Override
            public void onError(String errorMessage) {
                // A failed request gets the same alert, so the user can still keep the barcode
                // unvalidated.
                showAlertValidateBarcodeError(barcode,
                        getString(R.string.GeneralError),
                        getString(R.string.GeneralValidateBarcodeError, barcode));
            }
        });
    }

    private void showAlertValidateBarcodeError(final String barcode, String title, String message) {
        Util.showCustomAlert(this,
                title,
                message,
                getString(R.string.GeneralDeleteBarcode),
                new DialogInterface.OnClickListener() {
                    // Choosing the delete option adds nothing, so the barcode is dropped from this
                    // session.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                },
                getString(R.string.GeneralKeepBarcode),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Keeping stores the barcode with isValid false.
                        addBarcode(barcode, false);
                    }
                });
    }

    private void addBarcode(String barcode, boolean isValid) {
        this.adapter.addItem(new InvProductContainerDetail(barcode, isValid));
        this.adapter.notifyDataSetChanged();

        Util.showToastMessage(this.getApplicationContext(),"Barcode " + barcode + " added to list!", Toast.LENGTH_SHORT);
        this.lvBarcodes.smoothScrollToPosition(this.adapter.getCount() - 1);

        // Uses btSave's visibility as the signal that the first change since the last Save-hidden
        // state just happened; if Save is already visible, the flags are left alone. This needs
        // the options menu to exist before any barcode arrives.
        if(!btSave.isVisible()) {
            this.isEdited = true;
            this.btSave.setVisible(true);
            this.btEdit.setVisible(true);
        }
    }
    //</editor-fold>

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(this.isEditMode) {

            // The row's checkbox and the adapter's checked state are flipped together so the view
            // and data agree.
            CheckBox cbBarcode = view.findViewById(R.id.cbBarcode);
            boolean isChecked = !cbBarcode.isChecked();
            cbBarcode.setChecked(isChecked);

            this.adapter.setItemChecked(position, isChecked);

            // Delete is visible exactly when one or more lines are checked. For example,
            // unchecking the last checked line hides it.
            if (this.adapter.getCheckedItemsCount() == 0) {
                if (this.btDelete.isVisible()) {
                    this.btDelete.setVisible(false);
                }

            } else if (!btDelete.isVisible()) {
                this.btDelete.setVisible(true);
            }

        } else {
            // Outside edit mode a tap asks for a new quantity for that line.
            Integer maxValue = null;
            final InvProductContainerDetail item = this.adapter.getItem(position);
            Util.requestQuantityForProduct(this, 0, 1, maxValue, input -> {
                item.Quantity = input.intValue();
                adapter.notifyDataSetChanged();
                if(productContainer.status == InvProductContainer.Status.NOT_EXPORTED) { // an exported container stays as sent
                    isEdited = true;
                    btSave.setVisible(true);
                }
            });
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Exported containers ignore long presses but still consume them.
        if(productContainer.status == InvProductContainer.Status.EXPORTED) {
            return true;
        } else if(!this.isEditMode) {
            // A long press checks the pressed line and enters edit mode with Delete already
            // visible, since setEditMode(true) does not hide Delete.
            this.adapter.setItemChecked(position, true);

            this.btDelete.setVisible(true);

            setEditMode(true);
        }

        // Always true, so a long press never also fires onItemClick.
        return true;
    }

    private void save() {
        try {
            File productContainersDir = new File(getExternalFilesDir(null), "Items");
            // The container's own filename is the target, the same file loadProductContainer
            // reads.
            File productContainerFile = new File(productContainersDir, this.productContainer.getFilename());

            // An existing container's file is deleted and recreated. For a new container,
            // createNewFile fails if the file already exists, which also ends in the error toast.
            if (!this.isNew && !productContainerFile.delete()) {
                throw new Exception("Could not delete the existing productContainer.");
            }

            if (!productContainerFile.createNewFile()) {
                throw new Exception("Could not create new productContainer.");
            }

            InvProductContainer.writeDetails(
                    this.adapter.getProductContainerDetails(),
                    productContainerFile);

            Util.showToastMessage(this.getApplicationContext(), getString(R.string.GeneralSavedSuccessfully), Toast.LENGTH_LONG);

            // The screen closes only after a successful write; on any failure it stays open with
            // the edits still in the adapter.
            this.finish();

        } catch (Exception ex) {
            Util.showToastMessage(this.getApplicationContext(), getString(R.string.ProductContainerDetailsActivitySaveError), Toast.LENGTH_LONG);
            Log.e(TAG, "save: Error: " + ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, then asks before discarding changes, and only closes
        // directly when nothing changed.
        if(this.isEditMode) {
            this.setEditMode(false);
        } else if (this.isEdited) {
            this.checkIfUserWantsToCancel();
        } else {
            super.onBackPressed();
        }
    }

    private void checkIfUserWantsToCancel() {
        Util.showCustomAlert(this,
                getString(R.string.GeneralWarning),
                getString(R.string.ContactEditActivityCancelMessage),
                getString(R.string.GeneralYes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming closes the screen without saving; the other choice leaves
                        // everything as it is.
                        ProductContainerDetailsActivity.this.finish();
                    }
                },
                getString(R.string.GeneralNo),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
    }

    //<editor-fold desc="Activity lifecycle">

    @Override
    protected void onPause() {
        if (this.scanner != null) {
            this.scanner.stopScanner();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (this.scanner != null) {
            this.scanner.destroy();
        }

        super.onDestroy();
    }
    //</editor-fold>

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Read on each detected barcode, so the switch affects only barcodes that arrive after it
        // changes.
        this.isBarcodeValidationEnabled = isChecked;
    }
}
