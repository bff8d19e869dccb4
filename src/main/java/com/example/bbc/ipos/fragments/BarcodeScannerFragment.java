/*
 * Runs a barcode scanner inside a fragment and turns each detected code into either a result
 * handed back to the activity that launched it or a newly opened screen. The scanner comes from
 * ScannerFactory in onCreate. For a Camera scanner, init and start wait for camera permission,
 * which is either already granted or arrives later in onRequestPermissionsResult.
 * onBarcodeDetected closes a one-shot gate (canDecodeBarcode) before decodeBarcode runs. The
 * launch flags set by findParentActivity then decide whether the raw code is returned at once or
 * sent to State.Instance.decodeBarcode, whose typed result is dispatched to a handler. Error,
 * rejection and cancel paths reopen the gate, and onResume reopens it whenever the fragment
 * becomes visible again.
 */
package com.example.bbc.ipos.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.DecodeBarcodeRequest;
import com.example.bbc.dataModels.DecodeBarcodeResult;
import com.example.bbc.dataModels.DecodedFiscalCode;
import com.example.bbc.dataModels.Receipt;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.dataModels.WSBarcodeInfo;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.Scanner;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.activities.IndividualPersonDetailsActivity;
import com.example.bbc.ipos.activities.IndividualPersonEditActivity;
import com.example.bbc.ipos.activities.LegalPersonDetailsActivity;
import com.example.bbc.ipos.activities.ProductDetailsActivity;
import com.example.bbc.ipos.activities.ReceiptDetailsActivity;
import com.example.bbc.modules.State;
import com.example.bbc.scanners.Camera;
import com.example.bbc.scanners.ScannerFactory;
import com.example.bbc.utility.Util;

public class BarcodeScannerFragment extends Fragment implements Scanner.OnBarcodeDetectedListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to pick
     * out the camera request.
     */
    private static final int CAMERA_PERMISSION_CODE = 1;

    View view;
    Activity activity;
    Scanner scanner;
    MenuItem btFlash;
    /**
     * Gate that lets only one detected code be processed at a time; it is cleared on each decode
     * and set again by error paths, cancel paths and onResume.
     */
    boolean canDecodeBarcode = true;
    /**
     * These launch flags are set by findParentActivity from the "ParentActivity" extra, and at
     * most one of them becomes true; when all are false the fragment works standalone and opens
     * detail screens.
     */
    boolean isStartedFromShoppingCart = false;
    boolean isStartedFromEditContact = false;
    boolean isStartedFromVoucher = false;
    boolean isStartedFromShoppingCartLotteryCode = false;
    boolean isStartedFromLegalPersonEditEIDestinationCode = false;

    private static final String TAG = "BarcodeScanner";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        activity.setTitle(R.string.GeneralBarcodeScanner);

        // Runs before the scanner is created so the launch flags are in place before any barcode
        // can reach decodeBarcode; it needs the activity field assigned just above.
        findParentActivity();

        scanner = ScannerFactory.getScanner(activity, this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_barcode_scanner, container, false);

        // The factory may return null, in which case nothing is initialised and no options menu is
        // added.
        if (scanner != null) {
            if (scanner instanceof Camera) {
                // Without permission, init is deferred to onRequestPermissionsResult after the
                // user answers the request.
                if (hasPermission()) {
                    scanner.init(view);
                } else {
                    requestCameraPermission();
                }

                // Only Camera scanners get an options menu, which holds the flash toggle.
                setHasOptionsMenu(true);
            } else {
                //init barcodeScanner if needed
                scanner.init(view);
            }
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the skip-button menu: its single btSkip item is renamed to act as the flash
        // toggle and stays hidden until checkIfScannerSupportsFlash shows it.
        activity.getMenuInflater().inflate(R.menu.skip_button_menu, menu);

        btFlash = menu.findItem(R.id.btSkip);
        btFlash.setTitle(getString(R.string.GeneralFlash));
        btFlash.setVisible(false);

        checkIfScannerSupportsFlash();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // btSkip is the relabelled flash item, so selecting it toggles the scanner's flash.
        if (item.getItemId() == R.id.btSkip) {
            scanner.changeFlashMode();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only ever shows the item and never hides it. The null checks cover calls made from
     * onRequestPermissionsResult before the menu exists, or when no scanner was created.
     */
    private void checkIfScannerSupportsFlash() {
        if (btFlash != null && scanner != null) {
            if (scanner.supportsFlash()) {
                btFlash.setVisible(true);
            }
        }
    }

    private void findParentActivity() {
        // Extras are read only when the activity was started for a result (getCallingActivity is
        // non-null); an unrecognised "ParentActivity" value leaves every flag false.
        if (activity.getCallingActivity() != null) {
            Intent intent = activity.getIntent();

            if (intent != null) {
                String parentActivity = intent.getStringExtra("ParentActivity");

                if (parentActivity != null) {
                    if (parentActivity.equals("ShoppingCart")) {
                        isStartedFromShoppingCart = true;
                    } else if (parentActivity.equals("IndividualPersonEditActivity")) {
                        isStartedFromEditContact = true;
                    } else if (parentActivity.equals("VoucherActivity")) {
                        isStartedFromVoucher = true;
                    } else if (parentActivity.equals("ShoppingCartLotteryCode")){
                        isStartedFromShoppingCartLotteryCode = true;
                    }else if(parentActivity.equals("LegalPersonEditEIDestinationCode")){
                        isStartedFromLegalPersonEditEIDestinationCode = true;
                    }
                }
            }
        }
    }


    private boolean hasPermission() {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(activity, permissions, CAMERA_PERMISSION_CODE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drops any product image parked in State by handleSelectedBarcodeInfo once the user
        // returns to the scanner.
        State.Instance.tempBitmap = null;
        // Reopens the gate, because paths that launch another screen leave it closed until the
        // user comes back.
        canDecodeBarcode = true;

        if (scanner != null) {
            if (scanner instanceof Camera) {
                // Without permission the scanner is not started here; the permission callback
                // starts it once permission is granted.
                if (hasPermission()) {
                    scanner.startScanner();
                }
            } else {
                //start barcodeScanner if needed
                scanner.startScanner();
            }
        }
    }

    @Override
    public void onPause() {
        if (scanner != null) {
            // The scanner is stopped before super.onPause, so it does not keep running while the
            // fragment is paused.
            scanner.stopScanner();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(scanner != null){
            scanner.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_CODE:
                // grantResults can be empty when the request is interrupted. Only index 0 is
                // checked because exactly one permission is requested.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanner.init(view);
                    scanner.startScanner();

                    // The menu may already have been built while the scanner was uninitialised, so
                    // flash support is checked again now.
                    checkIfScannerSupportsFlash();
                } else {
                    Log.e(TAG, "Permission not granted: results len = " + grantResults.length + " Result code = " + ((grantResults.length > 0) ? grantResults[0] : "(empty)"));

                    // On denial the scanner stays uninitialised; the alert's listener does
                    // nothing.
                    Util.showSimpleAlert(activity, getString(R.string.GeneralWarning), getString(R.string.GeneralNoCameraPermission), (dialog, which) -> {
                    });
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onBarcodeDetected(String barcode) {
        // Cameras report the same code on many frames, so without this gate one scan would start
        // several decodes and could finish the activity more than once.
        if (canDecodeBarcode) {
            canDecodeBarcode = false;
            decodeBarcode(barcode);
        }
    }

    private void decodeBarcode(final String barcode) {
        // The voucher, lottery-code and EI-destination callers receive the raw string with no
        // server decode; these flags are checked in that order, and each branch returns the code
        // and finishes the activity.
        if(isStartedFromVoucher){
            Intent intent = new Intent();
            intent.putExtra("VoucherCode", barcode);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            return;
        }

        if(isStartedFromShoppingCartLotteryCode){
            Intent intent = new Intent();
            intent.putExtra("LotteryCode", barcode);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            return;
        }

        if(isStartedFromLegalPersonEditEIDestinationCode){
            Intent intent = new Intent();
            intent.putExtra("LegalPersonEditEIDestinationCode", barcode);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            return;
        }

        DecodeBarcodeRequest request = new DecodeBarcodeRequest(barcode);

        // Every other launch sends the code to the server. Success is dispatched by result type,
        // and an error reopens the gate and shows the server's message as a long toast.
        State.Instance.decodeBarcode(activity, request, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object data, State.RequestType requestType) {
                handleDecodeBarcodeResponse(data, barcode);
            }

            @Override
            public void onError(String errorMessage) {
                canDecodeBarcode = true;
                Util.showToastMessage(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            }
        });
    }

    private void handleDecodeBarcodeResponse(Object data, String barcode) {
        // A null result (no data) gets the generic error toast and reopens the gate.
        DecodeBarcodeResult result = (DecodeBarcodeResult) data;

        if (result == null) {
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.DefaultErrorMessage), Toast.LENGTH_SHORT);
            canDecodeBarcode = true;
            return;
        }

        // A length error gets its own message before the general check below.
        if (result.ResultCode.equals("BARCODE_LEN_INV")) {
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.GeneralInvalidBarcodeLength), Toast.LENGTH_SHORT);
            canDecodeBarcode = true;
            return;
        }

        // Only "OK" and "BARCODE_INV" reach the type switch; for example, "BARCODE_INV" passes
        // this check and is then handled according to getResultType. Any other code shows the
        // generic error and reopens the gate.
        if(!result.ResultCode.equals("OK") && !result.ResultCode.equals("BARCODE_INV")){
            canDecodeBarcode = true;
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.DefaultErrorMessage), Toast.LENGTH_SHORT);
            return;
        }

        // None, WorkOrder and Voucher are rejected and reopen the gate. Contact, Product,
        // FiscalCode and Receipt go to their handlers, which decide for themselves whether to
        // reopen it.
        switch (result.getResultType()) {
            case None:
                Util.showToastMessage(activity.getApplicationContext(), getString(R.string.GeneralBarcodeNotFound), Toast.LENGTH_SHORT);
                canDecodeBarcode = true;
                break;
            case Contact:
                handleSelectedContact(result.Contact);
                break;
            case Product:
                handleSelectedBarcodeInfo(result.BarcodeInfo);
                break;
            case FiscalCode:
                handleSelectedFiscalCode(barcode, result.DecodedFiscalCode);
                break;
            case Receipt:
                handleSelectedReceipt(result.Receipt);
                break;
            case WorkOrder:
                Util.showToastMessage(activity.getApplicationContext(), getString(R.string.GeneralInvalidBarcode), Toast.LENGTH_SHORT);
                canDecodeBarcode = true;
                break;
            case Voucher:
                Util.showToastMessage(activity.getApplicationContext(), getString(R.string.GeneralInvalidBarcode), Toast.LENGTH_SHORT);
                canDecodeBarcode = true;
                break;
        }
    }

    private void handleSelectedContact(Contact contact) {
        // The shopping cart and contact edit callers get the whole Contact back. Standalone, a
        // details screen is chosen by IsLegalPerson and receives only the id as a string, and the
        // gate stays closed until onResume.
        if (isStartedFromShoppingCart || isStartedFromEditContact) {
            Intent intent = new Intent();
            intent.putExtra("Contact", contact);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            Intent intent;

            if (contact.IsLegalPerson) {
                intent = new Intent(activity, LegalPersonDetailsActivity.class);
            } else {
                intent = new Intent(activity, IndividualPersonDetailsActivity.class);
            }

            intent.putExtra("ContactId", contact.ContactId.toString());
            startActivity(intent);
        }
    }


    private void handleSelectedBarcodeInfo(WSBarcodeInfo barcodeInfo) {
        // A product code is rejected when editing a contact.
        if (isStartedFromEditContact) {
            canDecodeBarcode = true;
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.GeneralInvalidBarcode), Toast.LENGTH_SHORT);
        } else {
            // The icon is moved into shared State and cleared on the info object, so the bitmap is
            // not placed in the intent extras; onResume clears it from State again.
            State.Instance.tempBitmap = barcodeInfo.ImageIcon;
            barcodeInfo.ImageIcon = null;

            if (isStartedFromShoppingCart) {
                int decimalPlaces = 0;

                // A null DecimalPlaces counts as 0, so the item is returned with quantity 1. With
                // a value such as 3, the user is asked for a quantity, and cancelling reopens the
                // gate.
                if (barcodeInfo.DecimalPlaces != null) {
                    decimalPlaces = barcodeInfo.DecimalPlaces;
                }

                if (decimalPlaces == 0) {
                    returnBarcodeInfoToShoppingCart(barcodeInfo, 1); //case for decimalPlaces = 0 -> 1 quantity
                } else {
                    //case for decimalPlaces > 0 -> enter a custom quantity
                    Util.requestQuantityForProduct(activity, decimalPlaces, selectedQuantity -> returnBarcodeInfoToShoppingCart(barcodeInfo, selectedQuantity), () -> {
                        canDecodeBarcode = true;
                    });
                }
            } else {
                // Standalone, a one-item cart is priced through recalculate and its first item is
                // shown in ProductDetailsActivity. A success with null data or an empty cart opens
                // nothing and leaves the gate closed until onResume.
                ShoppingCart shoppingCart = new ShoppingCart();
                shoppingCart.addItem(barcodeInfo);

                shoppingCart.recalculate(activity, new OnRequestListener() {
                    @Override
                    public void onSuccessfulResponse(Object data, State.RequestType requestType) {
                        if (data != null) {
                            ShoppingCart shoppingCart = (ShoppingCart) data;

                            if (shoppingCart.cartItems != null && shoppingCart.cartItems.size() > 0) {
                                // The recalculated item carries its own icon, which is cleared
                                // again before the item is put into the intent.
                                shoppingCart.cartItems.get(0).barcodeInfo.ImageIcon = null;

                                Intent intent = new Intent(activity.getApplicationContext(), ProductDetailsActivity.class);
                                intent.putExtra("ShoppingCartItem", shoppingCart.cartItems.get(0));
                                startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        canDecodeBarcode = true;
                        Util.showToastMessage(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
                    }
                });
            }
        }
    }

    /**
     * Quantity is a double so fractional amounts from the quantity prompt pass through unchanged;
     * the caller reads the "WSBarcodeInfo" and "Quantity" extras.
     */
    private void returnBarcodeInfoToShoppingCart(WSBarcodeInfo barcodeInfo, double quantity) {
        Intent intent = new Intent();
        intent.putExtra("WSBarcodeInfo", barcodeInfo);
        intent.putExtra("Quantity", quantity);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    private void handleSelectedFiscalCode(String fiscalCode, DecodedFiscalCode decodedFiscalCode) {
        // The contact edit caller gets both the decoded fields and the raw code. Elsewhere the
        // user is asked whether to create a new contact from the code.
        if (isStartedFromEditContact) {
            Intent intent = new Intent();
            intent.putExtra("DecodedFiscalCode", decodedFiscalCode);
            intent.putExtra("FiscalCode", fiscalCode);

            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            Util.showCustomAlert(activity, getString(R.string.app_name), getString(R.string.ShoppingCartContactNotFound), getString(R.string.GeneralYes), (dialog, which) -> {
                // Yes opens a new-contact editor pre-filled with birth city, birth date, gender,
                // region and the code itself. ShouldReturnContact is false, so this editor is
                // opened with startActivity and not for a result.
                Contact contact = new Contact();
                contact.BirthCity = decodedFiscalCode.BirthCity;
                contact.BirthDate = decodedFiscalCode.BirthDate;
                contact.Gender = decodedFiscalCode.Gender;
                contact.RegionCode = decodedFiscalCode.Region;
                contact.FiscalCode = fiscalCode;

                Intent intent = new Intent(activity.getApplicationContext(), IndividualPersonEditActivity.class);
                intent.putExtra("IsNew", true);
                intent.putExtra("Contact", contact);
                intent.putExtra("ShouldReturnContact", false);
                startActivity(intent);
            }, getString(R.string.GeneralNo), (dialog, which) -> {
                // No reopens the gate so scanning can continue.
                canDecodeBarcode = true;
            });
        }
    }

    private void handleSelectedReceipt(Receipt receipt) {
        // Receipts are accepted only when the scanner runs standalone; the cart and contact edit
        // callers get an invalid-barcode toast and the gate reopens.
        if (isStartedFromShoppingCart || isStartedFromEditContact) {
            canDecodeBarcode = true;
            Util.showToastMessage(activity.getApplicationContext(), getString(R.string.GeneralInvalidBarcode), Toast.LENGTH_SHORT);
        } else {
            Intent intent = new Intent(activity, ReceiptDetailsActivity.class);
            intent.putExtra("Receipt", receipt);
            startActivity(intent);
        }
    }
}
