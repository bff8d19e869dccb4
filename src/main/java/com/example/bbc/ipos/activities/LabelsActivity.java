/*
 * Shows products in a list, lets the user choose which ones get labels, and prints labels for the
 * chosen items on a background thread. onCreate runs binding, control setup, adapter setup,
 * listeners and label-type loading in that order, because each step uses the views or adapter
 * created by the steps before it. The showOnlyProductsWithLot flag holds the list filter and is
 * passed to the adapter whenever a radio button becomes checked. The print button is enabled only
 * after a positive default label type id is configured and the shared State holds at least one
 * label type.
 */
package com.example.bbc.ipos.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.adapters.LabelsAdapter;
import com.example.bbc.customViews.CustomProgressDialog;
import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.OperationListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.printers.ZebraLabelPrinter;
import com.example.bbc.utility.ThreadHelper;
import com.example.bbc.utility.Util;

import java.util.List;

/**
 * Implements the checked-change listener so both radio buttons can share one handler.
 */
public class LabelsActivity extends BaseAppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    RadioGroup rgLabelsMode;
    RadioButton rbProductsWithLot;
    RadioButton rbAllProducts;
    RecyclerView rvProducts;
    Button btPrintLabels;

    LabelsAdapter adapter;
    CustomProgressDialog progressDialog;

    /**
     * Matches the adapter's mode: true while only products with a lot are listed. setControls sets
     * it before the adapter exists, and onCheckedChanged changes it later.
     */
    boolean showOnlyProductsWithLot = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_labels);
        // Enables the Up arrow, which onOptionsItemSelected handles in its home case.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Bind user interface controls
        bindControls();

        // Set controls properties
        setControls();

        // Set adapters
        setAdapters();

        // Set Listeners
        setListeners();

        // Load the label type
        loadLabelType();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The Up arrow behaves like Back and leaves this screen.
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void bindControls() {
        rgLabelsMode = (RadioGroup) findViewById(R.id.rgLabelsMode);
        rbProductsWithLot = (RadioButton) findViewById(R.id.rbProductsWithLot);
        rbAllProducts = (RadioButton) findViewById(R.id.rbAllProducts);
        rvProducts = (RecyclerView) findViewById(R.id.rvProducts);
        btPrintLabels = (Button) findViewById(R.id.btPrintLabels);
    }

    private void setControls() {
        // Without lot management the mode group is hidden and all products are listed. With it,
        // the screen starts with products that have a lot. setChecked here runs before
        // setListeners, so no listener fires, which is why the flag is also set directly.
        if (!Settings.Instance.storeSetup.IsLotManagementEnabled) {
            rgLabelsMode.setVisibility(View.GONE);
            showOnlyProductsWithLot = false;
        }
        else {
            rbProductsWithLot.setChecked(true);
            showOnlyProductsWithLot = true;
        }
    }

    private void setAdapters() {
        // Create the adapter
        adapter = new LabelsAdapter();
        // The mode is set before the first refresh so the initial list matches the radio state.
        adapter.setMode(showOnlyProductsWithLot);

        rvProducts.setLayoutManager(new LinearLayoutManager(this));
        rvProducts.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setListeners() {
        btPrintLabels.setOnClickListener((View v) -> {
            printLabels();
        });

        rbProductsWithLot.setOnCheckedChangeListener(this);
        rbAllProducts.setOnCheckedChangeListener(this);
    }

    @Override // implement OnCheckedChangeListener
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int rbId = buttonView.getId();

        // The handler fires for the button being unchecked as well as the one being checked.
        // Acting only when isChecked is true means each switch refreshes the adapter once.
        if (isChecked) {
            if (rbId == R.id.rbProductsWithLot) {
                showOnlyProductsWithLot = true;
            } else if (rbId == R.id.rbAllProducts) {
                showOnlyProductsWithLot = false;
            } else {
                // An unrecognised button id returns without refreshing the list.
                return;
            }
            adapter.setMode(showOnlyProductsWithLot);
            adapter.notifyDataSetChanged();
        }
    }


    /*******************
     * Methods
     * *****************/

    private void loadLabelType() {
        // A null or non-positive id shows an alert and disables printing without trying to load
        // any label types.
        if (Settings.Instance.storeSetup.DefaultLabelTypeId == null || Settings.Instance.storeSetup.DefaultLabelTypeId <= 0) {
            Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.LabelsActivityInvalidDefaultLabelType));
            btPrintLabels.setEnabled(false);
            return;
        }

        // Label types are cached in the shared State and are loaded only when the cache is empty.
        // On a later visit, the cached list enables printing at once.
        if (State.Instance.labelTypes.size() == 0) {
            State.Instance.loadLabelTypes(this, Settings.Instance.storeSetup.DefaultLabelTypeId, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object responseObject, State.RequestType requestType) {
                    // A successful request can still leave the list empty, which is reported as
                    // the default type not being found.
                    if (State.Instance.labelTypes.size() == 0) {
                        Util.showSimpleAlert(LabelsActivity.this, getString(R.string.GeneralError), getString(R.string.LabelsActivityDefaultLabelTypeNotFound));
                        btPrintLabels.setEnabled(false);
                    } else {
                        btPrintLabels.setEnabled(true);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    Util.showSimpleAlert(LabelsActivity.this, getString(R.string.GeneralError), getString(R.string.LabelsActivityDefaultLabelTypeLoadingError));
                    btPrintLabels.setEnabled(false);
                }
            });
        }
        else {
            btPrintLabels.setEnabled(true);
        }
    }

    private void printLabels() {
        try {
            // The selection is captured before the background work starts, so the print uses the
            // items chosen at the moment of the click.
            List<ShoppingCartItem> selectedItems = adapter.getSelectedItems();

            if (selectedItems.size() == 0) {
                Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.LabelsActivityNoProductSelected));
                return;
            }

            // Show progress dialog
            showProgressDialog();

            // Start a background thread for printing
            ThreadHelper.runInBackground(new OperationListener() {
                @Override
                public void executedOperation() throws Exception {
                    // A new printer object is created for each print run, inside the background
                    // operation.
                    ZebraLabelPrinter labelPrinter = new ZebraLabelPrinter(getApplicationContext());
                    labelPrinter.printLabelsForItems(selectedItems);
                }

                @Override
                public void onFinish(Exception exception) {
                    try {
                        // Hide the progress dialog
                        hideProgressDialog();

                        // Exception checks
                        if (exception != null) {
                            Util.showSimpleAlert(LabelsActivity.this, getString(R.string.GeneralError), exception.getMessage());
                            Util.logException(exception);
                        }
                        else {
                            Util.showSimpleAlert(LabelsActivity.this, getString(R.string.GeneralInformation), getString(R.string.GeneralPrintingFinished));
                        }
                    }
                    catch (Exception ex) {
                        // Covers failures while hiding the dialog or showing the result alert.
                        Util.showSimpleAlert(LabelsActivity.this, getString(R.string.GeneralError), ex.getMessage());
                        Util.logException(ex);
                    }
                }
            });
        }
        catch (Exception ex) {
            // Catches only errors raised before the work is handed to the background thread, such
            // as from getSelectedItems or from showing the dialog.
            Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.GeneralPrintingError));
        }
    }

    private void showProgressDialog() {
        // A new dialog is created for each print, and hideProgressDialog dismisses the most recent
        // one.
        progressDialog = new CustomProgressDialog(this, getString(R.string.StatePrinting));
        progressDialog.show();
    }

    private void hideProgressDialog () {
        // The null check covers calls made before any dialog has been shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
