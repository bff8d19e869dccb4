/*
 * Looks up a product's label by barcode and print date and prints it on a Zebra label printer,
 * reporting each outcome in tvMessage. Barcodes come either from a hardware scanner, created only
 * when the settings' scanner type is 1, or from typing into etBarcode. Both paths go through
 * onBarcodeDetected, where canDecodeBarcode lets one barcode through at a time until the lookup's
 * or the print's result handler sets it back to true. The chosen date lives in calendar; it starts
 * at today, a picker that blocks earlier days changes it, and it is sent as the request's
 * FilterDate. Each resume also loads the store into State if it isn't loaded yet, and offers a
 * retry on failure.
 */
package com.example.bbc.ipos.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.example.bbc.customViews.CustomProgressDialog;
import com.example.bbc.dataModels.GetLabelForProductRequest;
import com.example.bbc.dataModels.GetLabelForProductResponse;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.OperationListener;
import com.example.bbc.interfaces.Scanner;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.printers.ZebraLabelPrinter;
import com.example.bbc.scanners.ScannerFactory;
import com.example.bbc.utility.ThreadHelper;
import com.example.bbc.utility.Util;

import java.util.Calendar;
import java.util.Date;

public class LabelsFragment extends Fragment implements Scanner.OnBarcodeDetectedListener, DatePickerDialog.OnDateSetListener {
    private Activity activity;

    // Widgets
    EditText etDate;
    EditText etBarcode;
    CustomProgressDialog progressDialog;
    TextView tvMessage;
    Scanner scanner;
    Calendar calendar;
    //prevent duplicated scanning
    private boolean canDecodeBarcode = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        activity.setTitle(R.string.GeneralPrintLabels);

        // For any other scanner type, scanner stays null, and every lifecycle call below checks
        // for that.
        if(Settings.Instance.scannerType.intValue() == 1)
            scanner = ScannerFactory.getScanner(activity, this);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_labels, container, false);
        bindControls(view);
        setListeners();
        //set initial values
        calendar = Util.getCalendar(new Date());
        etDate.setText(Util.dateToShortDateString(new Date()));

        // The scanner is initialised with the inflated view, so this must run after inflating.
        if(scanner!=null)
            scanner.init(view);
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The scanner runs only while the fragment is resumed. It is stopped in onPause and
        // released in onDestroy.
        if(scanner!=null)
            scanner.startScanner();
        loadStore();
    }
    @Override
    public void onPause() {
        if(scanner!=null)
            scanner.stopScanner();
        super.onPause();
    }
    @Override
    public void onDestroy() {
        if(scanner!=null)
            scanner.destroy();
        super.onDestroy();
    }

    private void bindControls(View view){
        etDate = (EditText) view.findViewById(R.id.etDate);
        etBarcode = (EditText) view.findViewById(R.id.etBarcode);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
    }

    private void setListeners(){
        etBarcode.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts the keyboard's Done action, or a hardware Enter press without Shift. Empty
            // text is ignored, but the key is still consumed.
            if ((actionId == EditorInfo.IME_ACTION_DONE)// software keyboard
                    || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && !event.isShiftPressed())) {// hardware keyboard
                if(!v.getText().toString().isEmpty())
                    onBarcodeDetected(v.getText().toString());
                return true;
            }
            return false;
        });
        etDate.setOnClickListener(view -> showDatePicker());
    }

    private void showDatePicker(){
        DatePickerDialog dpd = new DatePickerDialog(activity, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The minimum is one second before now, so today can be picked but earlier days cannot.
        dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dpd.show();
    }

    private void loadStore(){
        // Loads the store only when State has none yet.
        if(State.Instance.store==null){
            State.Instance.loadStore(activity, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                    // A false result is handled like an error and offers a retry.
                    if(!(boolean)object)
                        showLoadStoreErrorAlert();
                }

                @Override
                public void onError(String errorMessage) {
                    showLoadStoreErrorAlert();
                }
            });
        }
    }

    private void showLoadStoreErrorAlert(){
        // Retry simply calls loadStore again.
        Util.showRetryActionAlert(activity, getString(R.string.GeneralError),
                getString(R.string.GeneralLoadStoreError),
                (dialog, which) -> loadStore(), null);
    }

    @Override
    public void onBarcodeDetected(String barcode) {
        if(canDecodeBarcode){
            // The flag is cleared before the request starts, so a repeat scan of the same code is
            // ignored while the request is pending.
            canDecodeBarcode = false;
            decodeBarcode(barcode);
        }
    }

    private void decodeBarcode(final String barcode){
        // Puts the barcode into the field so a scanned code is shown like a typed one.
        etBarcode.setText(barcode);
        GetLabelForProductRequest request = new GetLabelForProductRequest();
        request.StoreId = Settings.Instance.storeId;
        request.CashRegister = Settings.Instance.cashRegister;
        request.Barcode = barcode;
        request.FilterDate = calendar.getTime();
        State.Instance.getLabelForProduct(activity, request, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                GetLabelForProductResponse response = (GetLabelForProductResponse) object;
                // A response counts as usable when ResultCode is 0 or the message is
                // "NO_PROMO_FOUND". The message is checked first, so a response with code 0 and
                // that message shows the no-promo text and prints nothing.
                if(response != null && (response.ResultCode == 0 || response.ResultMessage.equals("NO_PROMO_FOUND"))) {
                    if(response.ResultMessage.equals("NO_PROMO_FOUND")) {
                        tvMessage.setText(getString(R.string.LabelsFragmentNoPromoFoundForProduct));
                        tvMessage.setTextColor(Color.RED);
                        canDecodeBarcode = true;
                    } else {
                        // When printing starts, canDecodeBarcode stays false until printing
                        // finishes.
                        if (Settings.Instance.canUseLabelPrinter())
                            printLabel(response.Label);
                        else {
                            tvMessage.setText(getString(R.string.ShoppingCartLabelPrinterNotSet));
                            tvMessage.setTextColor(Color.RED);
                            canDecodeBarcode = true;
                        }
                    }
                }
                else{
                    tvMessage.setText(getString(R.string.LabelsFragmentCouldNotLoadLabel));
                    tvMessage.setTextColor(Color.RED);
                    canDecodeBarcode = true;
                }
            }

            @Override
            public void onError(String errorMessage) {
                tvMessage.setText(getString(R.string.LabelsFragmentCouldNotLoadLabel));
                tvMessage.setTextColor(Color.RED);
                canDecodeBarcode = true;
            }
        });
    }

    private void printLabel(final String label){
        try {
            showProgressDialog();
            // The printer is driven off the calling thread, and onFinish reports the result, with
            // the exception or null.
            ThreadHelper.runInBackground(new OperationListener() {
                @Override
                public void executedOperation() throws Exception {
                    // A new printer object is created for each label.
                    ZebraLabelPrinter printer = new ZebraLabelPrinter(activity.getApplicationContext());
                    printer.printLabel(label);
                }

                @Override
                public void onFinish(Exception exception) {
                    // If updating the UI fails here, scanning is still re-enabled and the error is
                    // shown.
                    try {
                        hideProgressDialog();
                        canDecodeBarcode = true;
                        if(exception!=null) {
                            tvMessage.setText(exception.getMessage());
                            tvMessage.setTextColor(Color.RED);
                            Util.logException(exception);
                        }
                        else {
                            tvMessage.setText(R.string.GeneralLabelPrinted);
                            tvMessage.setTextColor(Color.GREEN);
                        }
                    } catch (Exception e){
                        canDecodeBarcode = true;
                        tvMessage.setText(e.getMessage());
                        tvMessage.setTextColor(Color.RED);
                        Util.logException(e);
                    }
                }
            });
        } catch (Exception e){
            // Covers a failure while showing the dialog or starting the background work.
            tvMessage.setText(getString(R.string.GeneralPrintingError));
            tvMessage.setTextColor(Color.RED);
            canDecodeBarcode = true;
        }
    }

    private void showProgressDialog(){
        // A new dialog is made for each print, and hideProgressDialog dismisses the latest one.
        progressDialog = new CustomProgressDialog(activity, getString(R.string.StatePrinting));
        progressDialog.show();
    }

    private void hideProgressDialog(){
        if(progressDialog!=null) progressDialog.dismiss();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The picker's month is zero-based like Calendar.MONTH, so it passes straight through; the
        // time of day in calendar is left as it was.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        etDate.setText(Util.dateToShortDateString(calendar.getTime()));
    }
}
