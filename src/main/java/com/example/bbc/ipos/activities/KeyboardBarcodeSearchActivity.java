/*
 * Lets the operator type a barcode, asks the server to decode it, and returns the decoded contact,
 * product with quantity, fidelity card or fiscal code to the caller as a RESULT_OK Intent before
 * finishing. A search starts from either the keyboard action or the button; both go through
 * searchBarcode, which uses isDecodeEnable to allow only one decode in flight at a time. Each path
 * that keeps the screen open sets the flag back to true, while paths that finish leave it false.
 * Product images are passed back through State.Instance.tempBitmap rather than in the Intent.
 */
package com.example.bbc.ipos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.DecodeBarcodeRequest;
import com.example.bbc.dataModels.DecodeBarcodeResult;
import com.example.bbc.dataModels.DecodedFiscalCode;
import com.example.bbc.dataModels.FidelityCard;
import com.example.bbc.dataModels.WSBarcodeInfo;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

public class KeyboardBarcodeSearchActivity extends BaseAppCompatActivity {

    EditText etBarcode;
    Button btSearch;

    /**
     * Blocks a second decode while one is pending or while the quantity prompt is open. It is
     * false from the moment searchBarcode starts until an error, an unusable result or a cancelled
     * quantity prompt sets it back.
     */
    boolean isDecodeEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard_barcode_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindControls();
        setListeners();
        etBarcode.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Discards any bitmap left in the shared State, so an image from an earlier lookup is not
        // returned with the next result.
        State.Instance.tempBitmap = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void bindControls() {
        etBarcode = findViewById(R.id.etBarcode);
        btSearch = findViewById(R.id.btSearch);
    }

    private void setListeners() {
        etBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the IME search action or on a hardware Enter key-down without Shift.
                // The event is consumed even when the field is empty, in which case nothing is
                // searched.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !event.isShiftPressed())) {

                    if (!v.getText().toString().isEmpty())
                        searchBarcode(v.getText().toString());

                    return true;
                }
                return false;
            }
        });
        etBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Keeps the soft keyboard visible whenever the field gains focus, including the
                // focus requested in onCreate.
                if (hasFocus)
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        btSearch.setOnClickListener((View view) -> {
            if (!etBarcode.getText().toString().isEmpty())
                searchBarcode(etBarcode.getText().toString());
        });

    }

    private void searchBarcode(final String barcode) {
        // Repeated Enter presses or button taps while a decode is pending are ignored, so no
        // duplicate requests are sent.
        if (isDecodeEnable) {
            isDecodeEnable = false;

            decodeBarcode(barcode);
        }
    }

    private void decodeBarcode(final String barcode) {
        DecodeBarcodeRequest request = new DecodeBarcodeRequest(barcode);
        State.Instance.decodeBarcode(this, request, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                handleDecodeBarcodeResponse(result, barcode);
            }

            @Override
            public void onError(String error) {
                // Re-enables searching so the operator can retry after the error toast.
                isDecodeEnable = true;
                Util.showToastMessage(KeyboardBarcodeSearchActivity.this.getApplicationContext(), error, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Screens the result code first: a null result, BARCODE_LEN_INV, or any code other than OK or
     * BARCODE_INV shows a toast and re-enables search. Results with OK or BARCODE_INV both go on
     * to the result-type switch.
     */
    private void handleDecodeBarcodeResponse(Object result, String barcode) {
        final DecodeBarcodeResult decodeBarcodeResult = (DecodeBarcodeResult)result;
        if (decodeBarcodeResult == null) {
            isDecodeEnable = true;
            Util.showToastMessage(getApplicationContext(), getString(R.string.DefaultErrorMessage), Toast.LENGTH_SHORT);
            return;
        } else if (decodeBarcodeResult.ResultCode.equals("BARCODE_LEN_INV")) {
            isDecodeEnable = true;
            Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralInvalidBarcodeLength), Toast.LENGTH_SHORT);
            return;
        } else if (!decodeBarcodeResult.ResultCode.equals("OK") && !decodeBarcodeResult.ResultCode.equals("BARCODE_INV")){
            isDecodeEnable = true;
            Util.showToastMessage(getApplicationContext(), getString(R.string.DefaultErrorMessage), Toast.LENGTH_SHORT);
            return;
        }

        // Receipt, Voucher and WorkOrder results are not accepted here and get the invalid-barcode
        // toast; Contact, FidelityCard, Product and FiscalCode each finish the activity with a
        // result.
        switch (decodeBarcodeResult.getResultType()) {
            case None:
                isDecodeEnable = true;
                Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralBarcodeNotFound), Toast.LENGTH_SHORT);
                break;
            case Contact:
                processContact(decodeBarcodeResult.Contact);
                break;
            case Receipt:
                isDecodeEnable = true;
                Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralInvalidBarcode), Toast.LENGTH_SHORT);
                break;
            case Voucher:
                isDecodeEnable = true;
                Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralInvalidBarcode), Toast.LENGTH_SHORT);
                break;
            case FidelityCard:
                processFidelityCard(decodeBarcodeResult.FidelityCard);
                break;
            case Product:
                processBarcodeInfo(decodeBarcodeResult.BarcodeInfo);
                break;
            case WorkOrder:
                isDecodeEnable = true;
                Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralInvalidBarcode), Toast.LENGTH_SHORT);
                break;
            case FiscalCode:
                // The barcode as typed is returned as the fiscal code, together with the decoded
                // data.
                processContactFiscalCode(barcode, decodeBarcodeResult.DecodedFiscalCode);
                break;
        }

    }

    private void processContact(Contact contact) {
        Intent intent = new Intent();
        intent.putExtra("Contact", contact);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void processBarcodeInfo(WSBarcodeInfo barcodeInfo) {
        // The image is moved into State and cleared on the object before the object goes into the
        // Intent, so the bitmap does not travel as an extra.
        State.Instance.tempBitmap = barcodeInfo.ImageIcon;
        barcodeInfo.ImageIcon = null;

        // A null DecimalPlaces counts as 0. Example: 0 returns the product at once with quantity
        // 1; 3 passes 3 to the quantity prompt, and cancelling the prompt re-enables search while
        // the screen stays open.
        int decimalPlaces = 0;
        if (barcodeInfo.DecimalPlaces != null)
            decimalPlaces = barcodeInfo.DecimalPlaces;

        if (decimalPlaces == 0) {
            returnBarcodeInfoToShoppingCart(barcodeInfo, 1);
        } else {
            Util.requestQuantityForProduct(
                    KeyboardBarcodeSearchActivity.this,
                    decimalPlaces,
                    (double quantity) -> {
                        returnBarcodeInfoToShoppingCart(barcodeInfo, quantity);
                    },
                    () -> {
                        isDecodeEnable = true;
                    });
        }

    }

    private void returnBarcodeInfoToShoppingCart(WSBarcodeInfo barcodeInfo, double quantity) {
        // The product goes under "WSBarcodeInfo" and the quantity, as a double, under "Quantity".
        Intent returnIntent = new Intent();
        returnIntent.putExtra("WSBarcodeInfo", barcodeInfo);
        returnIntent.putExtra("Quantity", quantity);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void processContactFiscalCode(String fiscalCode, DecodedFiscalCode decodedFiscalCode) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("FiscalCode", fiscalCode);
        returnIntent.putExtra("DecodedFiscalCode", decodedFiscalCode);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void processFidelityCard(FidelityCard fidelityCard) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("FidelityCard", fidelityCard);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

}
