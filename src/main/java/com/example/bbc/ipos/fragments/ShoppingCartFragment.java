/*
 * Runs the point-of-sale cart screen. It shows the shared cart held in State.Instance and lets the
 * operator add products by scanner, camera or typed barcode, change quantities and discounts, and
 * attach a contact, a fiscal code or a lottery code. Row edits change State.Instance.shoppingCart
 * directly. Pricing comes from a recalculate call, whose callbacks refresh the list, the quantity
 * snapshot and the totals. Paying follows a fixed chain: validity checks, an optional fiscal-code
 * check, the invoicing or printer check, PaymentActivity, then transaction numbering, printing and
 * saving, ending in renewShoppingCart. Child activities report back through onActivityResult,
 * keyed by the request codes declared here.
 */
package com.example.bbc.ipos.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.bbc.adapters.ShoppingCartAdapter;
import com.example.bbc.customViews.ChangeDiscountAlertDialog;
import com.example.bbc.customViews.CustomProgressDialog;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.DecodeBarcodeRequest;
import com.example.bbc.dataModels.DecodeBarcodeResult;
import com.example.bbc.dataModels.DecodedFiscalCode;
import com.example.bbc.dataModels.DiscountCause;
import com.example.bbc.dataModels.ElectronicPaymentResponse;
import com.example.bbc.dataModels.Payment;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.dataModels.PromoShoppingCart;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.dataModels.VoucherInfo;
import com.example.bbc.dataModels.WSBarcodeInfo;
import com.example.bbc.interfaces.ListViewEventListener;
import com.example.bbc.interfaces.OnPrintListener;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.Scanner;
import com.example.bbc.interfaces.ShoppingCartChildListListener;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.activities.BarcodeScannerActivity;
import com.example.bbc.ipos.activities.ContactsActivity;
import com.example.bbc.ipos.activities.IndividualPersonDetailsActivity;
import com.example.bbc.ipos.activities.IndividualPersonEditActivity;
import com.example.bbc.ipos.activities.InvoiceActivity;
import com.example.bbc.ipos.activities.KeyboardBarcodeSearchActivity;
import com.example.bbc.ipos.activities.LabelsActivity;
import com.example.bbc.ipos.activities.LegalPersonDetailsActivity;
import com.example.bbc.ipos.activities.LegalPersonEditActivity;
import com.example.bbc.ipos.activities.PaymentActivity;
import com.example.bbc.ipos.activities.ProductDetailsActivity;
import com.example.bbc.ipos.activities.TransactionStatusActivity;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.scanners.ScannerFactory;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements every list, button and scanner listener itself, so all events land on this one
 * object. Two fields coordinate them: previousGroup tracks the single expanded row and
 * currentDeleteButton tracks the single visible delete button.
 */
public class ShoppingCartFragment extends Fragment implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
        AdapterView.OnItemLongClickListener, ShoppingCartChildListListener, View.OnClickListener,
        ListViewEventListener, Scanner.OnBarcodeDetectedListener, View.OnLongClickListener {

    //region Members

    View view;

    //region API members

    ExpandableListView lvShoppingCart;
    /**
     * Built with this fragment as both listener arguments; its row buttons call the onMinus,
     * onPlus, onQuantity, onInfo, onDiscount and onDelete handlers below.
     */
    ShoppingCartAdapter adapter;

    ArrayAdapter<String> paymentTypesAdapter;
    /**
     * Created only when Settings.Instance.scannerType is 1 and stays null otherwise, which is why
     * every lifecycle call on it is null-guarded.
     */
    Scanner scanner;

    //endregion

    //region Controls

    TableLayout tlTopButtons;
    ImageButton btScanner;
    ImageButton btContact;
    TextView tvContact;
    TextView tvFidelity;

    /**
     * The delete button of the one row that was long-pressed, or null when none is showing. While
     * it is visible, its tag holds that row's position.
     */
    Button currentDeleteButton;

    TextView tvProductsNumber;
    TextView tvLotteryCode;
    ImageButton btKeyboard;
    Button btPayment;

    Button btClearLotteryCode;
    Button btScanLotteryCode;

    ConstraintLayout clBarcode;
    /**
     * Typed-barcode field used when scannerType is 2; pressing Enter sends its text to
     * onBarcodeDetected.
     */
    EditText etBarcode;

    Activity activity;

    //endregion

    //region Local variables

    boolean canDecodeBarcode = true;

    // Variable used to collapse if necessary the previously opened ExpandableGroup
    int previousGroup = -1; // -1 = The group is closed

    /**
     * Snapshot of each row's quantity, index-aligned with cartItems and rebuilt after every
     * recalculation. onGroupCollapse compares a row against it to tell whether the row was edited
     * while open and needs repricing.
     */
    List<Double> quantities = new ArrayList<>();

    /**
     * Backing list for paymentTypesAdapter; it starts empty.
     */
    List<String> paymentTypes = new ArrayList<>();

    ElectronicPaymentResponse paymentResponse;

    //endregion

    //region Request codes

    static final int SCAN_BARCODE_SHOPPING_CART = 1;
    /**
     * The first four request codes share one branch in onActivityResult, which reads whichever of
     * the contact, fiscal code or barcode extras came back.
     */
    static final int ADD_NEW_CONTACT = 2;
    static final int SEARCH_CONTACT = 3;
    static final int EDIT_CONTACT = 4;
    static final int ADD_PAYMENTS = 5;

    /**
     * The result for this code is expected to carry a "LotteryCode" string extra, which goes to
     * validateLotteryCode.
     */
    static final int SCAN_LOTTERY_CODE = 6;

    //endregion

    //endregion

    //region Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is cached here and used for dialogs, intents and async callbacks
        // throughout the fragment.
        this.activity = getActivity();
        this.activity.setTitle(R.string.GeneralShoppingCart);
        // Without this call onCreateOptionsMenu would never run, and the label-printing item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        this.view = inflater.inflate(R.layout.fragment_shopping_cart, container, false);

        // Controls must be bound first, because setAdapters, setListeners and setLotteryCode all
        // dereference the bound views.
        bindControls();
        setAdapters();
        setListeners();

        // Restores the lottery code kept in State, so a recreated view shows the code already
        // entered.
        setLotteryCode(State.Instance.lotteryCode);

        loadDiscountCauses();

        //region ScannerType

        if (Settings.Instance.scannerType == 1) {

            // scannerType 1 uses a factory-made scanner that reports to this fragment through
            // onBarcodeDetected. The text field stays hidden and the camera button is disabled.
            this.scanner = ScannerFactory.getScanner(this.activity, this);
            this.clBarcode.setVisibility(View.GONE);

            this.btScanner.setEnabled(false);

        } else if (Settings.Instance.scannerType == 0) {

            // scannerType 0 enables the camera button; its scans return through onActivityResult
            // with SCAN_BARCODE_SHOPPING_CART.
            this.clBarcode.setVisibility(View.GONE);

            this.btScanner.setEnabled(true);

        } else if (Settings.Instance.scannerType == 2) {

            // scannerType 2 shows and focuses the text field while keeping the soft keyboard
            // hidden, so input comes from a device that types into the field.
            this.clBarcode.setVisibility(View.VISIBLE);

            this.btScanner.setEnabled(false);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            this.etBarcode.requestFocus();
        }

        // Registered for every scanner type, although the field is visible at start only for type
        // 2; btKeyboard can also toggle it in that mode.
        this.etBarcode.setOnKeyListener((view, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_ENTER) {

                // Decoding happens only on ACTION_DOWN, so one Enter press decodes once instead of
                // twice. selectAll makes the next typed code replace the old text.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    String barcode = this.etBarcode.getText().toString();
                    onBarcodeDetected(barcode);

                    this.etBarcode.selectAll();
                }
                // Both the down and up events of Enter are consumed, so the field does nothing
                // else with them. Any other key returns false and edits normally.
                return true;
            }
            return false;

        });

        //endregion

        if (this.scanner != null) {
            // init receives the inflated view, so it can only run after inflation and control
            // binding.
            this.scanner.init(this.view);
        }

        return this.view;
    }

    private void loadDiscountCauses() {

        // The load happens only while State holds no causes, so the request is made at most until
        // it first succeeds.
        if (State.Instance.discountCauses.size() == 0) {

            State.Instance.loadDiscountCauses(this.activity, new OnRequestListener() {

                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    // DO NOTHING
                }

                @Override
                public void onError(String errorMessage) {
                    // After this failure the list stays empty, and showDiscountCauseList reports
                    // that no cause was found.
                    Util.showSimpleAlert(activity, getString(R.string.GeneralError), getString(R.string.GeneralCouldNotLoadDiscountCauses));
                }

            });

        }

    }

    private void setLotteryCode(String lotteryCode) {

        // All three controls are hidden first, so when the lottery is inactive they stay hidden
        // and State.Instance.lotteryCode is left untouched.
        this.tvLotteryCode.setVisibility(View.GONE);
        this.btClearLotteryCode.setVisibility(View.GONE);
        this.btScanLotteryCode.setVisibility(View.GONE);

        if (State.Instance.isLotteryActive()) {

            this.tvLotteryCode.setVisibility(View.VISIBLE);
            this.btClearLotteryCode.setVisibility(View.VISIBLE);
            this.btScanLotteryCode.setVisibility(View.VISIBLE);

            // A non-empty code is shown and stored in uppercase, for example "ab12cd34" becomes
            // "AB12CD34". A null or empty code shows the prompt text, hides the clear button and
            // clears the stored code.
            if (lotteryCode != null && !lotteryCode.isEmpty()) {

                this.btClearLotteryCode.setVisibility(View.VISIBLE);
                this.tvLotteryCode.setText(lotteryCode.toUpperCase());
                State.Instance.lotteryCode = lotteryCode.toUpperCase();

            } else {

                this.btClearLotteryCode.setVisibility(View.GONE);
                this.tvLotteryCode.setText(R.string.GeneralInsertLotteryCode);
                State.Instance.lotteryCode = null;

            }

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.shopping_cart_menu, menu);

        MenuItem printLabels = menu.findItem(R.id.menu_print_labels);
        // The item's visibility follows the store setup. The click handler checks for an empty
        // cart before checking the label printer, and returns true in every case so the click
        // counts as handled.
        printLabels.setVisible(Settings.Instance.storeSetup.AllowPrintLabels);
        printLabels.setOnMenuItemClickListener(item -> {

            if (State.Instance.shoppingCart.cartItems.size() == 0) {
                Util.showSimpleAlert(this.activity, getString(R.string.GeneralWarning), getString(R.string.ShoppingCartLabelPrinterEmptyCart));
                return true;
            }

            if (!Settings.Instance.canUseLabelPrinter()) {
                Util.showSimpleAlert(this.activity, getString(R.string.GeneralWarning), getString(R.string.ShoppingCartLabelPrinterNotSet));
                return true;
            }

            Intent labelsIntent = new Intent(this.activity, LabelsActivity.class);
            startActivity(labelsIntent);

            return true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-empty cart is repriced, and the recalculation callback refreshes the totals
        // itself. An empty cart only needs its totals redrawn. This also reprices items added
        // while a child activity was open.
        if (State.Instance.shoppingCart.cartItems.size() > 0) {
            recalculateShoppingCart();
        } else {
            refreshShoppingCartTotals();
        }

        if (this.scanner != null) {
            // The scanner started here is stopped in onPause, so it runs only while the fragment
            // is resumed.
            this.scanner.startScanner();
        }

        // The contact label prefers the selected contact's full name, then a bare fiscal code,
        // then the "no contact" placeholder.
        if (State.Instance.contactForTransaction != null) {
            this.tvContact.setText(State.Instance.contactForTransaction.getFullName());
        } else if (State.Instance.contactFiscalCodeForTransaction != null) {
            this.tvContact.setText(State.Instance.contactFiscalCodeForTransaction);
        } else {
            this.tvContact.setText(getString(R.string.ShoppingCartNoContactSelected));
        }

        setLotteryCode(State.Instance.lotteryCode);
    }

    @Override
    public void onPause() {

        // The scanner is stopped before super.onPause so that no barcode arrives after the
        // fragment begins pausing.
        if (this.scanner != null) {
            this.scanner.stopScanner();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Releases the scanner created in onCreateView; scanner types other than 1 have nothing to
        // release.
        if (this.scanner != null) {
            this.scanner.destroy();
        }

        super.onDestroy();
    }

    private void fillQuantities() {

        // The list is rebuilt from scratch, so after rows are deleted or added the indexes still
        // line up with cartItems.
        this.quantities.clear();

        for (ShoppingCartItem item : State.Instance.shoppingCart.cartItems) {
            this.quantities.add(item.quantity);
        }

        // After a data refresh, any open row is collapsed. collapseGroup calls onGroupCollapse,
        // which resets previousGroup and re-enables the buttons. Because quantities was just
        // refilled, that callback sees no change and does not recalculate again.
        if (this.previousGroup != -1) {

            if (State.Instance.shoppingCart.cartItems.size() > 0) {
                //Collapse the other expandable groups (only one group should be expanded at the time)
                this.lvShoppingCart.collapseGroup(this.previousGroup);
            }

        }
    }

    private void refreshShoppingCartTotals() {

        // The products count comes from the cart and can differ from the number of rows in
        // cartItems.
        int productsNumber = State.Instance.shoppingCart.getProductsNumber();

        this.tvProductsNumber.setText(String.valueOf(productsNumber));

        // The singular label is used only for exactly one product; for example 3 gives "3" plus
        // the plural label. Paying always requires no open row. For counts other than 1 it also
        // needs at least one row, so an empty cart disables the button.
        if (productsNumber == 1) {
            this.tvProductsNumber.append(" " + getString(R.string.GeneralProduct));
            this.btPayment.setEnabled(this.previousGroup == -1);
        } else {
            this.tvProductsNumber.append(" " + getString(R.string.GeneralProducts));
            this.btPayment.setEnabled(State.Instance.shoppingCart.cartItems.size() != 0
                    && this.previousGroup == -1);
        }

        String payButtonCaption;

        // A credit-note cart gets the "Return" caption on red backgrounds; any other cart gets
        // "Pay" on green. Either caption is followed by the cart's net value formatted by
        // Util.getPriceString.
        if (State.Instance.shoppingCart.isCreditNote()) {
            payButtonCaption = getString(R.string.GeneralReturn);
            this.tlTopButtons.setBackgroundColor(getResources().getColor(R.color.veryLightRed));
            this.btPayment.setBackgroundColor(getResources().getColor(R.color.darkRed));
        } else {
            payButtonCaption = getString(R.string.GeneralPay);
            this.tlTopButtons.setBackgroundColor(getResources().getColor(R.color.lightGray));
            this.btPayment.setBackgroundColor(getResources().getColor(R.color.darkGreen));
        }

        this.btPayment.setText(payButtonCaption + " "
                + Util.getPriceString(State.Instance.shoppingCart.netValue));

    }

    @Override
    public void onGroupExpand(int groupPosition) {

        // An open row and a visible delete button are never allowed at the same time.
        if (this.currentDeleteButton != null) {
            hideDeleteButton();
        }

        if (groupPosition != this.previousGroup) {

            // collapseGroup calls onGroupCollapse, which sets previousGroup to -1 and re-enables
            // the buttons. The assignment and the disabling below must therefore come after it, or
            // the new row would be left with enabled buttons.
            if (this.previousGroup != -1) {
                //Collapse the other expandable groups (only one group should be expanded at the time)
                this.lvShoppingCart.collapseGroup(this.previousGroup);
            }
        }

        this.previousGroup = groupPosition;

        // While a row is open, scanning, contact selection and payment are blocked until it is
        // collapsed.
        setButtonsEnabled(false);
    }

    //endregion

    //region Private methods

    private void bindControls() {

        // Each view is looked up by id in this fragment's inflated layout. Note that etBarcode and
        // clBarcode use the ids barcode and barcodeLayout.
        this.tlTopButtons = this.view.findViewById(R.id.tlTopButtons);
        this.btScanner = this.view.findViewById(R.id.btScanner);
        this.btKeyboard = this.view.findViewById(R.id.btKeyboard);
        this.btContact = this.view.findViewById(R.id.btContact);
        this.tvContact = this.view.findViewById(R.id.tvContact);
        this.tvFidelity = this.view.findViewById(R.id.tvFidelity);

        this.lvShoppingCart = this.view.findViewById(R.id.lvShoppingCart);
        this.tvProductsNumber = this.view.findViewById(R.id.tvProductsNumber);
        this.btPayment = this.view.findViewById(R.id.btPayment);

        this.tvLotteryCode = this.view.findViewById(R.id.tvLotteryCode);
        this.btClearLotteryCode = this.view.findViewById(R.id.btClearLotteryCode);
        this.btScanLotteryCode = this.view.findViewById(R.id.btScanLotteryCode);

        this.etBarcode = this.view.findViewById(R.id.barcode);
        this.clBarcode = this.view.findViewById(R.id.barcodeLayout);
    }

    private void setAdapters() {

        // The adapter is attached once here. Later cart changes reach the list only through
        // notifyDataSetChanged.
        this.adapter = new ShoppingCartAdapter(this.activity, this, this);
        this.lvShoppingCart.setAdapter(this.adapter);

        // Single-choice rows are shown over the paymentTypes list.
        this.paymentTypesAdapter = new ArrayAdapter<>(this.activity, android.R.layout.select_dialog_singlechoice, this.paymentTypes);
    }

    private void setListeners() {

        // Every click goes to onClick, which tells sources apart by reference. Only btContact also
        // has a long-click handler, onLongClick.
        this.etBarcode.setOnClickListener(this);

        this.lvShoppingCart.setOnGroupExpandListener(this);
        this.lvShoppingCart.setOnGroupCollapseListener(this);
        this.lvShoppingCart.setOnItemLongClickListener(this);

        this.btScanner.setOnClickListener(this);
        this.btKeyboard.setOnClickListener(this);
        this.btContact.setOnClickListener(this);
        this.btContact.setOnLongClickListener(this);
        this.btPayment.setOnClickListener(this);

        this.tvLotteryCode.setOnClickListener(this);
        this.btClearLotteryCode.setOnClickListener(this);
        this.btScanLotteryCode.setOnClickListener(this);

    }

    @Override
    public void onMinusButtonClick(int groupPosition) {

        ShoppingCartItem item = State.Instance.shoppingCart.cartItems.get(groupPosition);
        // Unit prices are read before the quantity changes, so the row totals below are computed
        // from per-unit values.
        double netUnitValueVatIncluded = item.getNetUnitPrice();
        double discountUnitValue = item.getUnitDiscount();

        // The quantity steps over zero. A value of 1 goes to -1, turning the row into a return,
        // while 3 goes to 2 and -1 goes to -2. This button never leaves a row at 0.
        if (item.quantity == 1) {
            item.quantity = -1d;
        } else {
            item.quantity--;
        }

        // Row net is quantity times the unit net price, rounded to two places; for example -1 ×
        // 4.50 gives -4.50.
        item.netRowValue = Util.formatDoubleToTwoDecimalPlaces(item.quantity * netUnitValueVatIncluded);

        // Rows with a manual discount (canApplyPromotions false) scale their discount with the
        // quantity. Other rows get their discount from the next recalculation.
        if (!item.canApplyPromotions) {
            item.discountValue = Util.formatDoubleToTwoDecimalPlaces(item.quantity * discountUnitValue);
        }

        // Marks this row as the last one removed, using fields kept on ShoppingCart.
        State.Instance.shoppingCart.lastItemRemoved = item;
        State.Instance.shoppingCart.isItemAdded = false;

        // No recalculation happens here. Repricing waits until the row collapses and
        // onGroupCollapse sees the quantity differ from the snapshot.
        this.adapter.notifyDataSetChanged();

    }

    @Override
    public void onPlusButtonClick(int groupPosition) {

        ShoppingCartItem item = State.Instance.shoppingCart.cartItems.get(groupPosition);

        // A row linked to a returned product movement cannot rise from a negative quantity to zero
        // or above. A quantity in [-1, 0), such as -1 or -0.5, stops here, while -2 may still go
        // to -1.
        if (item.quantity < 0 && item.quantity + 1 >= 0
                && item.ReturnProductMovementId != null) {
            return;
        }

        double netUnitValueVatIncluded = item.getNetUnitPrice();
        double discountUnitValue = item.getUnitDiscount();

        // The mirror of the minus button: -1 goes straight to 1, skipping 0.
        if (item.quantity == -1) {
            item.quantity = 1d;
        } else {
            item.quantity++;
        }

        item.netRowValue = Util.formatDoubleToTwoDecimalPlaces(item.quantity * netUnitValueVatIncluded);

        if (!item.canApplyPromotions) {
            item.discountValue = Util.formatDoubleToTwoDecimalPlaces(item.quantity * discountUnitValue);
        }

        // Marks this row as the last one added, the counterpart of the minus handler.
        State.Instance.shoppingCart.lastItemAdded = item;
        State.Instance.shoppingCart.isItemAdded = true;

        this.adapter.notifyDataSetChanged();

    }

    @Override
    public void onQuantityButtonClick(int groupPosition) {
        showQuantityEditTextAlert(groupPosition);
    }

    private void showQuantityEditTextAlert(final int groupPosition) {

        final ShoppingCartItem item = State.Instance.shoppingCart.cartItems.get(groupPosition);
        // Return-linked rows get a maximum of 0, so the dialog cannot make them positive. Other
        // rows pass null, meaning no upper limit is given.
        Integer maxValue = null;

        if (item.ReturnProductMovementId != null) {
            maxValue = 0;
        }

        // The product's DecimalPlaces sets the input precision, so weighed items can take
        // fractions.
        Util.requestQuantityForProduct(activity, item.barcodeInfo.DecimalPlaces, null, maxValue, input -> {

            double netUnitValueVatIncluded = item.getNetUnitPrice();
            double discountUnitValue = item.getUnitDiscount();

            // A lower new quantity is recorded as a removal. An equal or higher one is recorded as
            // an addition; for example 2 changed to 2 counts as added.
            if (item.quantity > input) {

                State.Instance.shoppingCart.lastItemRemoved = item;
                State.Instance.shoppingCart.isItemAdded = false;

            } else {

                State.Instance.shoppingCart.lastItemAdded = item;
                State.Instance.shoppingCart.isItemAdded = true;

            }

            // The quantity is assigned only after the comparison above, which needs the old value.
            item.quantity = input;
            item.netRowValue = Util.formatDoubleToTwoDecimalPlaces(item.quantity * netUnitValueVatIncluded);

            if (!item.canApplyPromotions) {
                item.discountValue = Util.formatDoubleToTwoDecimalPlaces(item.quantity * discountUnitValue);
            }

            // As with the plus and minus buttons, repricing is left to onGroupCollapse.
            adapter.notifyDataSetChanged();

        });

    }

    @Override
    public void onInfoButtonClick(final int groupPosition) {

        final ShoppingCartItem item = State.Instance.shoppingCart.cartItems.get(groupPosition);

        // The temporary cart holds a clone of the product, so pricing it for display leaves the
        // live cart and its rows untouched.
        ShoppingCart itemCart = new ShoppingCart();
        itemCart.addItem(item.barcodeInfo.clone());
        itemCart.recalculate(this.activity, new OnRequestListener() {

            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {

                if (response != null) {

                    ShoppingCart shoppingCart = (ShoppingCart) response;

                    if (shoppingCart.cartItems != null && shoppingCart.cartItems.size() > 0) {

                        // newItem is the same object that is put into the intent below, so
                        // clearing its icon removes the bitmap from the extra.
                        ShoppingCartItem newItem = shoppingCart.cartItems.get(0);

                        // The image travels through State.tempBitmap instead of the intent. When a
                        // product comes back, handleSelectedBarcodeInfo puts that bitmap onto it.
                        State.Instance.tempBitmap = item.barcodeInfo.ImageIcon;
                        newItem.barcodeInfo.ImageIcon = null;

                        Intent intent = new Intent(activity.getApplicationContext(), ProductDetailsActivity.class);

                        intent.putExtra("ShoppingCartItem", shoppingCart.cartItems.get(0));
                        // The details screen is told to hide its own add-to-cart button, because
                        // the product is already in this cart.
                        intent.putExtra("isShoppingCartButtonVisible", false);

                        startActivity(intent);

                    }

                }

            }

            @Override
            public void onError(String errorMessage) {
                //DO NOTHING
            }

        });

    }

    @Override
    public void onDiscountButtonClick(final int groupPosition) {
        showDiscountCauseList(groupPosition);
    }

    private void showDiscountCauseList(int itemPosition) {

        // An empty cause list, for example after loadDiscountCauses failed, shows an error instead
        // of an empty picker.
        if (State.Instance.discountCauses.size() == 0) {

            Util.showSimpleAlert(this.activity, getString(R.string.GeneralError), getString(R.string.GeneralNoDiscountCauseFound));

        } else {

            ArrayAdapter<DiscountCause> discountCausesAdapter = new ArrayAdapter<>(this.activity, android.R.layout.select_dialog_singlechoice, State.Instance.discountCauses);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.activity);

            alertDialog.setTitle(R.string.GeneralSelectReturnProductReason);

            // The clicked index maps straight into State.Instance.discountCauses, because the
            // adapter shows that same list. A checked item of -1 starts with nothing selected.
            alertDialog.setSingleChoiceItems(discountCausesAdapter, -1, (dialog, item) -> {
                handleSelectedDiscountCause(itemPosition, State.Instance.discountCauses.get(item));
                dialog.dismiss();
            });

            alertDialog.show();
        }

    }

    private void handleSelectedDiscountCause(int itemPosition, DiscountCause discountCause) {

        ShoppingCartItem item = State.Instance.shoppingCart.cartItems.get(itemPosition);

        // Fixed causes are applied at once at their MaxDiscount. Any other cause opens the dialog
        // where the operator enters the price or discount.
        if (discountCause.IsFixedDiscount) {
            applyFixedDiscount(item, discountCause);
        } else {
            showChangeDiscountAlertDialog(item, discountCause);
        }
    }

    private void applyFixedDiscount(ShoppingCartItem item, DiscountCause discountCause) {

        // The unit discount is the gap between grossUnitValue and what Util.applyDiscount returns
        // for MaxDiscount. The new unit price is gross minus that gap, rounded to two places.
        double discountValue = item.grossUnitValue - Util.applyDiscount(item.grossUnitValue, discountCause.MaxDiscount);
        double newPrice = Util.formatDoubleToTwoDecimalPlaces(item.grossUnitValue - discountValue);

        // When the new price does not exceed the gross price, the row net becomes quantity × new
        // price. A higher new price instead replaces grossUnitValue.
        if (item.grossUnitValue >= newPrice) {
            item.netRowValue = item.quantity * newPrice;
        } else {
            item.grossUnitValue = newPrice;
        }

        // The row discount is the unit discount times the quantity. MaxDiscount is held as a
        // fraction, so 0.15 becomes a stored percentage of 15.0.
        item.discountValue = item.quantity * discountValue;
        item.discountPercentage = Util.formatDoubleToTwoDecimalPlaces(discountCause.MaxDiscount * 100);

        // Promotions are switched off and earlier effects dropped, so this cause is the only
        // effect recorded on the row. Unlike quantity edits, the cart is repriced right away.
        item.canApplyPromotions = false;

        if (item.effects != null) {
            item.effects.clear();
        }

        item.addEffect(discountCause, 0, item.discountValue, item.discountPercentage, "PD%");

        recalculateShoppingCart();

    }

    private void showChangeDiscountAlertDialog(final ShoppingCartItem item, final DiscountCause discountCause) {

        final ChangeDiscountAlertDialog dialogBuilder = new ChangeDiscountAlertDialog(this.activity, item);

        dialogBuilder.setPositiveButton(getString(R.string.GeneralApply), (dialog, which) -> {

            // If any of the three values is missing, the item is left unchanged and nothing is
            // repriced.
            Double newPrice = dialogBuilder.getNewPrice();
            Double newDiscountPercentage = dialogBuilder.getDiscountPercentage();
            Double newDiscountValue = dialogBuilder.getDiscountValue();

            if (newPrice == null || newDiscountPercentage == null || newDiscountValue == null) {
                return;
            }

            // Same rule as applyFixedDiscount: a price at or below gross sets the row net, while a
            // higher price replaces grossUnitValue.
            if (item.grossUnitValue >= newPrice) {
                item.netRowValue = Util.formatDoubleToTwoDecimalPlaces(newPrice * item.quantity);
            } else {
                item.grossUnitValue = newPrice;
            }

            // The dialog gives a per-unit discount, which is scaled to the row; for example 1.20 ×
            // 3 gives 3.60.
            item.discountValue = Util.formatDoubleToTwoDecimalPlaces(newDiscountValue * item.quantity);
            item.discountPercentage = newDiscountPercentage; // the percentage entered (the cause's maximum is for fixed discounts)

            item.canApplyPromotions = false;

            if (item.effects != null) {
                item.effects.clear();
            }

            item.addEffect(discountCause, 0, item.discountValue, item.discountPercentage, "PD%");

            recalculateShoppingCart();
        });

        dialogBuilder.setNegativeButton(getString(R.string.GeneralClear), (dialog, which) -> {
            // Clear puts the row back to the product's SalePrice with no discount, lets promotions
            // apply again, drops all effects and reprices.
            item.grossUnitValue = item.barcodeInfo.SalePrice;
            item.netRowValue = Util.formatDoubleToTwoDecimalPlaces(item.barcodeInfo.SalePrice * item.quantity);
            item.discountPercentage = item.discountValue = 0.0;
            item.canApplyPromotions = true;

            if (item.effects != null) {
                item.effects.clear();
            }

            recalculateShoppingCart();
        });

        // Cancel has no listener, so the row is left exactly as it was.
        dialogBuilder.setNeutralButton(getString(R.string.GeneralCancel), null);

        AlertDialog alertDialog = dialogBuilder.create();
        // The dialog's positive Button exists only once the dialog is shown, so it is handed to
        // the builder from the show listener.
        alertDialog.setOnShowListener(dialog -> dialogBuilder.setPositiveButton(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)));

        // The soft keyboard is forced visible, since the dialog exists for typing a price or
        // discount.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();

    }

    @Override
    public void onGroupCollapse(int groupPosition) {

        // The open-row tracker is reset before the quantity check, so payment and scanning are
        // enabled again even if no repricing follows.
        this.previousGroup = -1;

        setButtonsEnabled(true);

        ShoppingCartItem item = State.Instance.shoppingCart.cartItems.get(groupPosition);

        // Compares the row with its snapshot. For example, a snapshot of 2.0 and two plus clicks
        // give 4.0, so the snapshot is updated and the cart is repriced. An unchanged quantity
        // makes no request.
        if (!(this.quantities.get(groupPosition).equals(item.quantity))) {

            this.quantities.set(groupPosition, item.quantity);

            recalculateShoppingCart();
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        // Covers the four actions that would add items, change the contact or start paying while a
        // row is open.
        this.btScanner.setEnabled(enabled);
        this.btKeyboard.setEnabled(enabled);
        this.btContact.setEnabled(enabled);
        this.btPayment.setEnabled(enabled);
    }

    private void recalculateShoppingCart() {

        // Success refreshes the list, rebuilds the quantity snapshot and redraws the totals.
        // Failure refreshes the list and snapshot but leaves the totals as they were, and shows
        // the error message as a toast.
        State.Instance.shoppingCart.recalculate(this.activity, new OnRequestListener() {

            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                adapter.notifyDataSetChanged();
                fillQuantities();
                refreshShoppingCartTotals();
            }

            @Override
            public void onError(String errorMessage) {
                adapter.notifyDataSetChanged();
                fillQuantities();
                Util.showToastMessage(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            }

        });
    }

    @Override
    public void onClick(View v) {

        // Any click first hides a visible delete button, so a pending delete is cancelled by
        // touching anything else.
        if (this.currentDeleteButton != null) {
            hideDeleteButton();
        }

        if (v == this.btScanner) {

            Intent intent = new Intent(this.activity.getApplicationContext(), BarcodeScannerActivity.class);
            // The "ParentActivity" extra names this screen to the scanner activity. Its result
            // returns under SCAN_BARCODE_SHOPPING_CART.
            intent.putExtra("ParentActivity", "ShoppingCart");
            startActivityForResult(intent, SCAN_BARCODE_SHOPPING_CART);

        } else if (v == this.btKeyboard) {

            // Outside scannerType 2 the keyboard button opens the search activity. In scannerType
            // 2 it toggles the typed-barcode field instead, focusing the field when it is shown.
            if (Settings.Instance.scannerType != 2) {
                // the keyboard search answers as the scanner does: a product, a contact or a fiscal code
                Intent intent = new Intent(this.activity.getApplicationContext(), KeyboardBarcodeSearchActivity.class);
                startActivityForResult(intent, SCAN_BARCODE_SHOPPING_CART);
            } else if (this.clBarcode.getVisibility() == View.VISIBLE) {
                this.clBarcode.setVisibility(View.GONE);
            } else {
                this.clBarcode.setVisibility(View.VISIBLE);
                this.etBarcode.requestFocus();
            }

        } else if (v == this.etBarcode) {

            this.etBarcode.requestFocus();

        } else if (v == this.btContact) {

            // With a contact already chosen, the button opens that contact's details. Otherwise it
            // opens the contact list to pick one.
            if (State.Instance.contactForTransaction != null) {
                goToContactDetailsActivity();
            } else {
                goToContactsActivity();
            }

        } else if (v == this.btPayment) {
            // Starts the payment chain, which begins with isValidTransaction.
            checkTransactionValidity();
        } else if (v == this.tvLotteryCode) {

        } else if (v == this.btClearLotteryCode) {

            // Passing null clears both the shown code and State.Instance.lotteryCode.
            setLotteryCode(null);

        } else if (v == this.btScanLotteryCode) {

            Intent intent = new Intent(this.activity.getApplicationContext(), BarcodeScannerActivity.class);
            // A separate "ParentActivity" value and request code keep lottery scans apart from
            // product scans in onActivityResult.
            intent.putExtra("ParentActivity", "ShoppingCartLotteryCode");
            startActivityForResult(intent, SCAN_LOTTERY_CODE);
        }

    }

    private void validateLotteryCode(String lotteryCode) {

        // An empty code clears the stored one, and a code of exactly 8 characters is accepted. Any
        // other length, such as "ABC", shows an alert and keeps the previous code.
        if (lotteryCode.isEmpty() || lotteryCode.length() == 8) {
            setLotteryCode(lotteryCode);
        } else {
            Util.showSimpleAlert(this.activity, getString(R.string.GeneralError), getString(R.string.GeneralLotteryCodeLength));
        }

    }

    private void checkTransactionValidity() {

        if (isValidTransaction()) {

            // The health-insurance check runs only when all of these hold: a fiscal code is set,
            // the cart qualifies for sending, and the contact is absent or not a legal person. Any
            // other case goes straight to finalizeTransaction.
            if (State.Instance.contactFiscalCodeForTransaction != null &&
                    State.Instance.shoppingCart.isValidForSendingToHI() &&
                    (State.Instance.contactForTransaction == null || !State.Instance.contactForTransaction.IsLegalPerson)) {
                checkFiscalCode();
            } else {
                finalizeTransaction();
            }

        }

    }

    private boolean isValidTransaction() {

        // Rows with quantity 0 count as neither positive nor negative.
        boolean itemsWithPositiveQuantity = false, itemsWithNegativeQuantity = false;

        for (ShoppingCartItem item : State.Instance.shoppingCart.cartItems) {

            if (item.quantity > 0) {
                itemsWithPositiveQuantity = true;
            }

            if (item.quantity < 0) {
                itemsWithNegativeQuantity = true;
            }

        }

        // A sale and a return cannot be mixed; for example rows of +2 and -1 are rejected.
        if (itemsWithPositiveQuantity && itemsWithNegativeQuantity) {

            Util.showSimpleAlert(
                    this.activity,
                    getString(R.string.GeneralWarning),
                    getString(R.string.ShoppingCartFragmentMixedTransactionsNotAllowed));

            return false;
        }

        // A cart with positive rows whose net value is still below zero, for example because of
        // discounts, is rejected.
        if (State.Instance.shoppingCart.netValue < 0 && itemsWithPositiveQuantity) {

            Util.showSimpleAlert(
                    this.activity,
                    getString(R.string.GeneralWarning),
                    getString(R.string.ShoppingCartFragmentInvalidTransaction));

            return false;
        }

        // The store setting can require a full contact; a bare fiscal code does not satisfy it.
        if (Settings.Instance.storeSetup.PosSalesContactRequired && State.Instance.contactForTransaction == null) {

            Util.showSimpleAlert(
                    this.activity,
                    getString(R.string.GeneralWarning),
                    getString(R.string.ShoppingCartFragmentContactRequiredToFinalizeSale));

            return false;
        }

        return true;
    }

    private void checkFiscalCode() {

        State.Instance.validateFiscalCode(this.activity, State.Instance.contactFiscalCodeForTransaction, new OnRequestListener() {

            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {

                // A valid code asks whether to send to health insurance, storing true or false
                // before continuing. An invalid code can go ahead with the flag set to null, or be
                // cancelled, which stops the chain.
                if (response != null && (boolean) response) {

                    Util.showCustomAlert(activity, getString(R.string.GeneralInformation), getString(R.string.ShoppingCartSendToHIMessage),
                            getString(R.string.GeneralYes), (dialog, which) -> {
                                State.Instance.shoppingCart.allowSendToHealthInsurance = true;
                                finalizeTransaction();
                            }, getString(R.string.GeneralNo), (dialog, which) -> {
                                State.Instance.shoppingCart.allowSendToHealthInsurance = false;
                                finalizeTransaction();
                            });
                } else {
                    String text = getString(R.string.ShoppingCartInvalidFiscalCodeForHI);
                    Util.showCustomAlert(activity, getString(R.string.GeneralWarning), text,
                            getString(R.string.GeneralContinueAnyway),
                            (dialog, which) -> {
                                State.Instance.shoppingCart.allowSendToHealthInsurance = null;
                                finalizeTransaction();
                            },
                            getString(R.string.GeneralCancel),
                            (dialog, which) -> {
                                //Do nothing
                            }
                    );
                }
            }

            @Override
            public void onError(String errorMessage) {
                // On a request failure only a toast is shown, and the chain stops.
                Util.showToastMessage(activity.getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
            }
        });

    }

    private void finalizeTransaction() {

        // fiscalDocumentType 1 requires a contact that is valid for invoicing before payment. Any
        // other type goes to the printer check.
        if (Settings.Instance.fiscalDocumentType == 1) {

            if (State.Instance.contactForTransaction != null) {

                if (State.Instance.contactForTransaction.isValidForInvoicing()) {

                    recalculateShoppingCartAndGoToPaymentsActivity();

                } else {

                    // With information missing, the alert opens the edit screen that matches the
                    // contact kind. The edited contact returns under EDIT_CONTACT to
                    // handleSelectedContact, and the operator then presses pay again.
                    Util.showSimpleAlert(
                            activity,
                            getString(R.string.app_name),
                            getString(R.string.ShoppingCartContactMissingInfo),
                            (dialog, which) -> {
                                if (State.Instance.contactForTransaction.IsLegalPerson) {
                                    Intent editContactIntent = new Intent(activity, LegalPersonEditActivity.class);
                                    editContactIntent.putExtra("Contact", State.Instance.contactForTransaction);
                                    startActivityForResult(editContactIntent, EDIT_CONTACT);

                                } else {
                                    Intent editContactIntent = new Intent(activity, IndividualPersonEditActivity.class);
                                    editContactIntent.putExtra("Contact", State.Instance.contactForTransaction);
                                    startActivityForResult(editContactIntent, EDIT_CONTACT);

                                }
                            }
                    );

                }

            } else {

                // With no contact, the alert opens the contact list and asks it to check that the
                // picked contact is valid for invoicing.
                Util.showSimpleAlert(
                        activity,
                        getString(R.string.app_name),
                        getString(R.string.ShoppingCartSelectContact),
                        (dialog, which) -> {
                            Intent intent = new Intent(activity.getApplicationContext(), ContactsActivity.class);
                            intent.putExtra("ShouldReturnContact", true);
                            intent.putExtra("ShouldCheckIfContactIsValidForInvoicing", true);
                            startActivityForResult(intent, SEARCH_CONTACT);
                        }
                );

            }

        } else {

            checkPrinterStatus();

        }

    }

    private void checkPrinterStatus() {

        // The status check runs only with an enabled, configured printer; otherwise the flow goes
        // straight to repricing and payment.
        if (Settings.Instance.isPrinterEnabled && Settings.Instance.printer != null) {

            final CustomProgressDialog progressDialog = new CustomProgressDialog(this.activity,
                    getString(R.string.StateCheckingPrinterStatus));
            progressDialog.delayedShow();

            // The status query runs on a new thread, and the callback below decides whether
            // payment may start.
            new Thread(() -> Settings.Instance.printer.isPrinterIdle(this.activity, status -> {

                progressDialog.dismiss();

                // A null status stops the chain with a read error.
                if (status == null) {

                    Util.showSimpleAlert(
                            activity,
                            getString(R.string.GeneralError),
                            getString(R.string.GeneralCouldNotReadPrinterStatus));

                } else if (!status.isPrinterStateIdle) {

                    // For a busy printer, the printer's own message is shown when non-empty,
                    // otherwise a generic "not idle" text. In both cases the chain stops.
                    if (!status.msg.equals("")) {
                        Util.showSimpleAlert(activity, getString(R.string.GeneralError), status.msg);
                    } else {
                        Util.showSimpleAlert(
                                activity, getString(R.string.GeneralError), getString(R.string.GeneralPrinterIsNotIdle));
                    }

                } else if (!status.msg.equals("")) {

                    // An idle printer with a message shows it as a warning, and payment continues
                    // once the alert is confirmed.
                    Util.showSimpleAlert(activity, getString(R.string.GeneralWarning), status.msg,
                            (dialog, which) -> recalculateShoppingCartAndGoToPaymentsActivity());

                } else {

                    recalculateShoppingCartAndGoToPaymentsActivity();
                }

            })).start();

        } else {

            recalculateShoppingCartAndGoToPaymentsActivity();

        }

    }

    private void recalculateShoppingCartAndGoToPaymentsActivity() {

        // A cart already marked as recalculated skips the request. On failure the operator stays
        // on this screen with a toast.
        if (!State.Instance.shoppingCart.isRecalculated) {

            State.Instance.shoppingCart.recalculate(this.activity, new OnRequestListener() {

                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    refreshShoppingCartTotals();
                    adapter.notifyDataSetChanged();
                    goToPaymentsActivity();
                }

                @Override
                public void onError(String errorMessage) {
                    Util.showToastMessage(activity.getApplicationContext(), getString(R.string.ShoppingCartFragmentCouldNotRecalculateShoppingCard), Toast.LENGTH_LONG);
                }

            });

        } else {
            goToPaymentsActivity();
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // Only btContact has a long-click action, and it returns true even when neither a contact
        // nor a fiscal code is set.
        if (v.getId() == R.id.btContact) {

            // With a contact: remove it or change it. With only a fiscal code: remove it or select
            // a contact. Removing clears the contact, the fiscal code and the health-insurance
            // choice together.
            if (State.Instance.contactForTransaction != null) {
                Util.showCustomAlert(this.activity, null, getString(R.string.GeneralChooseAction), true,
                        getString(R.string.GeneralRemoveContact), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                State.Instance.contactForTransaction = null;
                                State.Instance.contactFiscalCodeForTransaction = null;
                                State.Instance.shoppingCart.allowSendToHealthInsurance = null;

                                tvContact.setText(getString(R.string.ShoppingCartNoContactSelected));
                            }
                        }, getString(R.string.GeneralChangeContact), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goToContactsActivity();
                            }
                        });
            } else if (State.Instance.contactFiscalCodeForTransaction != null) {
                Util.showCustomAlert(this.activity, null, getString(R.string.GeneralChooseAction), true,
                        getString(R.string.GeneralRemoveFiscalCode), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                State.Instance.contactForTransaction = null;
                                State.Instance.contactFiscalCodeForTransaction = null;
                                State.Instance.shoppingCart.allowSendToHealthInsurance = null;

                                tvContact.setText(getString(R.string.ShoppingCartNoContactSelected));
                            }
                        }, getString(R.string.GeneralSelectContact), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goToContactsActivity();
                            }
                        });
            }

            return true;
        } else {
            return false;
        }
    }

    private void goToContactsActivity() {
        Intent intent = new Intent(this.activity, ContactsActivity.class);
        intent.putExtra("ShouldReturnContact", true);

        // The invoicing-validity check is requested only for fiscalDocumentType 1, matching
        // finalizeTransaction.
        if (Settings.Instance.fiscalDocumentType == 1) {
            intent.putExtra("ShouldCheckIfContactIsValidForInvoicing", true);
        }

        startActivityForResult(intent, SEARCH_CONTACT);
    }

    private void goToContactDetailsActivity() {

        Intent intent;

        // A null IsLegalPerson opens the individual-person screen, the same as false.
        if (State.Instance.contactForTransaction.IsLegalPerson != null &&
                State.Instance.contactForTransaction.IsLegalPerson) {
            intent = new Intent(this.activity, LegalPersonDetailsActivity.class);
        } else {
            intent = new Intent(this.activity, IndividualPersonDetailsActivity.class);
        }

        intent.putExtra("ParentActivity", "ShoppingCart");
        intent.putExtra("ContactId", State.Instance.contactForTransaction.ContactId.toString());
        startActivity(intent);
    }

    private void goToPaymentsActivity() {

        Intent intent = new Intent(this.activity, PaymentActivity.class);

        // TicketType tells PaymentActivity whether this is a receipt or a credit note. The
        // returned payments arrive under ADD_PAYMENTS.
        String ticketType = "Receipt";

        if (State.Instance.shoppingCart.isCreditNote()) {
            ticketType = "CreditNote";
        }

        intent.putExtra("TicketType", ticketType);
        intent.putExtra("ReceiptType", "ShoppingCart");

        startActivityForResult(intent, ADD_PAYMENTS);
    }

    private void trySaveTransaction(final PromoShoppingCart promoCart) {

        // Success moves on to the status or invoice screen. Retry resends the same promoCart.
        // Giving up discards the cart unsaved, first showing a warning when it holds electronic
        // payments.
        State.Instance.saveTransaction(this.activity, promoCart, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                onPostTransaction();
            }

            @Override
            public void onError(String errorMessage) {

                Util.showRetryActionAlert(activity, getString(R.string.GeneralError), getString(R.string.GeneralTransactionNotSaved),
                        (dialog, which) -> trySaveTransaction(promoCart),
                        (dialog, which) -> {

                            if (State.Instance.shoppingCart.containsElectronicPayments()) {

                                Util.showSimpleAlert(activity, getString(R.string.GeneralWarning),
                                        getString(R.string.ShoppingCartFragmentTransactionNotSavedCancelEP), (dialog1, which1) -> renewShoppingCart());

                            } else {
                                renewShoppingCart();
                            }
                        });

            }
        });

    }

    private void tryPrintReceipt(final PromoShoppingCart promoShoppingCart) {

        final CustomProgressDialog progressDialog = new CustomProgressDialog(this.activity,
                this.activity.getString(R.string.StatePrinting));
        progressDialog.delayedShow();

        // Printing runs on a new thread and works from State.Instance.shoppingCart, not from the
        // promo cart.
        new Thread(() -> Settings.Instance.printer.printShoppingCartReceipt(this.activity,
                State.Instance.shoppingCart, new OnPrintListener() {

                    @Override
                    public void onSuccess() {

                        progressDialog.dismiss();

                        // After a successful print, the fiscal receipt number, Z report number and
                        // printer serial currently held in State are copied into the promo cart
                        // before saving.
                        promoShoppingCart.ReceiptFiscalNumber = State.Instance.receiptFiscalNumber;
                        promoShoppingCart.ZReportNumber = State.Instance.zReportNumber;
                        promoShoppingCart.FiscalPrinterSN = State.Instance.fiscalPrinterSN;

                        trySaveTransaction(promoShoppingCart);
                    }

                    @Override
                    public void onError(String errorMessage) {

                        progressDialog.dismiss();

                        // Declining the retry does nothing further: the cart stays on screen,
                        // unprinted and unsaved.
                        Util.showRetryActionAlert(activity,
                                getString(R.string.GeneralError),
                                getString(R.string.GeneralReceiptNotPrinted),
                                (dialog, which) -> tryPrintReceipt(promoShoppingCart),
                                (dialog, which) -> {
                                    // DO NOTHING
                                });

                    }
                })).start();

    }

    private void tryPrintCreditNote(final PromoShoppingCart promoShoppingCart) {

        final CustomProgressDialog progressDialog = new CustomProgressDialog(this.activity,
                this.activity.getString(R.string.StatePrinting));
        progressDialog.delayedShow();

        new Thread(() -> Settings.Instance.printer.printShoppingCartRefund(this.activity,
                State.Instance.shoppingCart, new OnPrintListener() {

                    @Override
                    public void onSuccess() {

                        progressDialog.dismiss();

                        promoShoppingCart.ReceiptFiscalNumber = State.Instance.receiptFiscalNumber;
                        promoShoppingCart.ZReportNumber = State.Instance.zReportNumber;
                        promoShoppingCart.FiscalPrinterSN = State.Instance.fiscalPrinterSN;

                        // A credit note paid by a BR-type payment prints its voucher before
                        // saving; otherwise it is saved directly.
                        if (shouldPrintVouchers(promoShoppingCart)) {
                            tryPrintVouchers(promoShoppingCart);
                        } else {
                            trySaveTransaction(promoShoppingCart);
                        }

                    }

                    @Override
                    public void onError(String errorMessage) {

                        progressDialog.dismiss();

                        Util.showRetryActionAlert(activity,
                                getString(R.string.GeneralError),
                                getString(R.string.GeneralCreditNoteNotPrinted),
                                (dialog, which) -> tryPrintCreditNote(promoShoppingCart),
                                (dialog, which) -> {
                                    // DO NOTHING
                                });

                    }
                })).start();

    }

    private boolean shouldPrintVouchers(PromoShoppingCart promoShoppingCart) {

        // Vouchers apply only to carts with TransactionSign -1 that have at least one payment
        // whose type code is BR.
        if (promoShoppingCart.TransactionSign == -1) {

            for (Payment payment : promoShoppingCart.Payments) {

                if (payment.PaymentType.Code.equals(PaymentType.PaymentTypeString.BR)) {
                    return true;
                }
            }
        }

        return false;
    }

    private List<VoucherInfo> getVouchers(PromoShoppingCart promoShoppingCart) {

        List<VoucherInfo> vouchers = new ArrayList<>();

        // Collects the voucher info of each payment that has one, in payment order.
        for (Payment payment : promoShoppingCart.Payments) {

            if (payment.VoucherInfo != null) {
                vouchers.add(payment.VoucherInfo);
            }
        }

        return vouchers;
    }

    private void tryPrintVouchers(final PromoShoppingCart promoShoppingCart) {

        final List<VoucherInfo> vouchers = getVouchers(promoShoppingCart);

        final CustomProgressDialog progressDialog = new CustomProgressDialog(this.activity,
                this.activity.getString(R.string.StatePrinting));
        progressDialog.delayedShow();

        // Prints the first voucher in the list as a non-fiscal document and then saves. A failure
        // offers a retry of this step.
        new Thread(() -> Settings.Instance.printer.printVoucherNonFiscal(ShoppingCartFragment.this.activity,
                vouchers.get(0), null, new OnPrintListener() {

                    @Override
                    public void onSuccess() {

                        progressDialog.dismiss();

                        trySaveTransaction(promoShoppingCart);
                    }

                    @Override
                    public void onError(String errorMessage) {

                        progressDialog.dismiss();

                        Util.showRetryActionAlert(activity,
                                getString(R.string.GeneralError),
                                getString(R.string.GeneralCreditNoteNotPrinted),
                                (dialog, which) -> tryPrintVouchers(promoShoppingCart),
                                (dialog, which) -> {
                                    // DO NOTHING
                                });

                    }
                })).start();

    }

    private void onPostTransaction() {

        // fiscalDocumentType 0 shows the transaction status screen; any other type shows the
        // invoice screen.
        if (Settings.Instance.fiscalDocumentType == 0) {
            goToTransactionStatusActivity();
        } else {
            goToInvoiceActivity();
        }

    }

    private void goToInvoiceActivity() {

        Intent intent = new Intent(this.activity, InvoiceActivity.class);

        // The extras are read before renewShoppingCart, because it clears
        // State.Instance.contactForTransaction.
        intent.putExtra("ReceiptId", State.Instance.transactionId.toString());
        intent.putExtra("Contact", State.Instance.contactForTransaction);

        renewShoppingCart();

        startActivity(intent);
    }

    private void renewShoppingCart() {

        // Replacing the cart empties the list and disables payment once the totals are redrawn.
        // The contact, fiscal code, lottery code and quantity snapshot are all cleared with it.
        State.Instance.shoppingCart = new ShoppingCart();

        refreshShoppingCartTotals();

        this.adapter.notifyDataSetChanged();
        this.tvContact.setText(getString(R.string.ShoppingCartNoContactSelected));
        this.tvFidelity.setText(getString(R.string.ShoppingCartNoFidelityCard));
        State.Instance.contactForTransaction = null;
        State.Instance.contactFiscalCodeForTransaction = null;
        State.Instance.lotteryCode = null;
        this.quantities.clear();

    }

    private void goToTransactionStatusActivity() {

        Intent intent = new Intent(this.activity, TransactionStatusActivity.class);

        // As in goToInvoiceActivity, the receipt id is taken before the cart is renewed.
        intent.putExtra("ReceiptId", State.Instance.transactionId.toString());

        renewShoppingCart();

        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed child activities are ignored.
        if (resultCode == Activity.RESULT_OK) {

            if ((requestCode == SCAN_BARCODE_SHOPPING_CART || requestCode == ADD_NEW_CONTACT ||
                    requestCode == SEARCH_CONTACT || requestCode == EDIT_CONTACT) && data != null) {

                Contact contact = (Contact) data.getSerializableExtra("Contact");
                String fiscalCode = data.getStringExtra("FiscalCode");
                DecodedFiscalCode decodedFiscalCode = (DecodedFiscalCode) data.getSerializableExtra("DecodedFiscalCode");
                WSBarcodeInfo barcodeInfo = (WSBarcodeInfo) data.getSerializableExtra("WSBarcodeInfo");
                // A missing Quantity extra gives null, which is passed on to addItem unchanged.
                Double quantity = (Double) data.getSerializableExtra("Quantity");

                // If several extras come back, the contact wins over a fiscal code, and a fiscal
                // code wins over a product.
                if (contact != null) {

                    handleSelectedContact(contact);

                } else if (fiscalCode != null) {

                    handleSelectedFiscalCode(fiscalCode, decodedFiscalCode);

                } else if (barcodeInfo != null) {

                    handleSelectedBarcodeInfo(barcodeInfo, quantity);

                }

            } else if (requestCode == ADD_PAYMENTS && data != null) {

                ArrayList<Payment> payments = (ArrayList<Payment>) data.getSerializableExtra("Payments");
                // Missing totals default to 0.
                double totalPaid = data.getDoubleExtra("TotalPaid", 0);
                double change = data.getDoubleExtra("Change", 0);

                handleSelectedPayments(payments, totalPaid, change);

            } else if (requestCode == SCAN_LOTTERY_CODE) {

                String lotteryCode = data.getStringExtra("LotteryCode");
                // The lottery scan result goes through the 8-character length check before it is
                // stored.
                validateLotteryCode(lotteryCode);

            }
        }

    }

    //region ScanBarcodeShoppingCart handlers

    private void handleSelectedBarcodeInfo(WSBarcodeInfo barcodeInfo, Double quantity) {

        // Restores an image parked in State.tempBitmap by onInfoButtonClick.
        if (State.Instance.tempBitmap != null) {
            barcodeInfo.ImageIcon = State.Instance.tempBitmap;
        }

        // No repricing happens here. Decoded scans call recalculateShoppingCart next, and activity
        // results are repriced in onResume.
        State.Instance.shoppingCart.addItem(barcodeInfo, quantity);

        adapter.notifyDataSetChanged();

    }

    //endregion

    //region Search contact handlers

    private void handleSelectedContact(Contact contact) {

        // The earlier health-insurance answer is cleared, since it belonged to the previous fiscal
        // code.
        State.Instance.shoppingCart.allowSendToHealthInsurance = null;

        tvContact.setText(contact.getFullName());
        State.Instance.contactForTransaction = contact;
        // The contact's fiscal code becomes the transaction fiscal code, so
        // checkTransactionValidity can still run the health-insurance check.
        State.Instance.contactFiscalCodeForTransaction = contact.FiscalCode;

    }

    private void handleSelectedFiscalCode(final String fiscalCode, DecodedFiscalCode decodedFiscalCode) {

        State.Instance.contactForTransaction = null;
        State.Instance.shoppingCart.allowSendToHealthInsurance = null;

        // Without decoded data the code is just stored and shown. With decoded data the operator
        // is offered to create a new contact.
        if (decodedFiscalCode == null) {

            this.tvContact.setText(fiscalCode);
            State.Instance.contactFiscalCodeForTransaction = fiscalCode;

        } else {

            String title = getString(R.string.app_name);
            String message = getString(R.string.ShoppingCartContactNotFound);
            String positiveLabel = getString(R.string.GeneralYes);
            // Yes prefills a new individual contact from the decoded birth city, birth date,
            // gender and region plus the code. The saved contact returns under ADD_NEW_CONTACT.
            DialogInterface.OnClickListener positiveHandler = (dialog, which) -> {

                Contact contact = new Contact();
                contact.BirthCity = decodedFiscalCode.BirthCity;
                contact.BirthDate = decodedFiscalCode.BirthDate;
                contact.Gender = decodedFiscalCode.Gender;
                contact.RegionCode = decodedFiscalCode.Region;
                contact.FiscalCode = fiscalCode;

                Intent intent = new Intent(activity.getApplicationContext(), IndividualPersonEditActivity.class);

                intent.putExtra("IsNew", true);
                intent.putExtra("Contact", contact);
                intent.putExtra("ShouldReturnContact", true);

                startActivityForResult(intent, ADD_NEW_CONTACT);

            };
            String negativeLabel = getString(R.string.GeneralNo);
            // No keeps the bare fiscal code, just as in the undecoded case.
            DialogInterface.OnClickListener negativeHandler = (dialog, which) -> {
                tvContact.setText(fiscalCode);
                State.Instance.contactFiscalCodeForTransaction = fiscalCode;
            };

            Util.showCustomAlert(this.activity, title, message, positiveLabel, positiveHandler, negativeLabel, negativeHandler);

        }

    }
    //endregion

    //region Add payments handlers

    private void handleSelectedPayments(List<Payment> payments, double totalPaid, double change) {

        // An empty or missing payment list stops here, before any number is requested.
        if (payments == null || payments.size() == 0) {
            Util.showSimpleAlert(this.activity, getString(R.string.GeneralError), getString(R.string.ShoppingCartFragmentNoPaymentReturned));
            return;
        }

        // A new transaction number is fetched first; a credit note also fetches a credit-note
        // number. A numbering error still proceeds to finalizeSale with whatever numbers State
        // already holds.
        State.Instance.getNextTransactionNumber(this.activity, new OnRequestListener() {

            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {

                if (State.Instance.shoppingCart.isCreditNote()) {
                    getNextCreditNoteNumber(payments, totalPaid, change);
                } else {
                    finalizeSale(payments, totalPaid, change);
                }

            }

            @Override
            public void onError(String errorMessage) {
                finalizeSale(payments, totalPaid, change);
            }
        });
    }

    private void getNextCreditNoteNumber(final List<Payment> payments, final double totalPaid, final double change) {

        // Success and failure both continue to finalizeSale; "StoreCreditNote" names the
        // progressive being requested.
        State.Instance.getNextProgressive(this.activity, "StoreCreditNote", new OnRequestListener() {

            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                finalizeSale(payments, totalPaid, change);
            }

            @Override
            public void onError(String errorMessage) {
                finalizeSale(payments, totalPaid, change);
            }

        });

    }

    private void finalizeSale(List<Payment> payments, double totalPaid, double change) {

        // The cart's payments are replaced, not appended, so a repeated result cannot double them.
        State.Instance.shoppingCart.payments.clear();
        State.Instance.shoppingCart.payments.addAll(payments);
        State.Instance.shoppingCart.totalPaid = totalPaid;
        State.Instance.shoppingCart.change = change;

        final PromoShoppingCart promoShoppingCart = createPromoCart();

        // Only fiscalDocumentType 0 with an enabled, configured printer prints before saving.
        // Otherwise the transaction is saved straight away.
        if (Settings.Instance.fiscalDocumentType == 0
                && Settings.Instance.isPrinterEnabled && Settings.Instance.printer != null) {

            if (State.Instance.shoppingCart.isCreditNote()) {
                tryPrintCreditNote(promoShoppingCart);
            } else {
                tryPrintReceipt(promoShoppingCart);
            }
        } else {
            trySaveTransaction(promoShoppingCart);
        }
    }

    private PromoShoppingCart createPromoCart() {
        PromoShoppingCart promoCart = State.Instance.shoppingCart.createPromoShoppingCart();

        if (State.Instance.shoppingCart.isCreditNote()) {
            promoCart.convertToCreditNote();
            promoCart.convertSetQuantitiesForCreditNote(); // once: a save retry sends the same cart
            promoCart.CreditNoteNumber = State.Instance.newCreditNoteNumber;
        }

        // The transaction number, fiscal numbers and printer serial come from State at creation
        // time. After printing, the print callbacks overwrite the fiscal numbers and serial.
        promoCart.TransactionNumber = State.Instance.newTransactionNumber;
        promoCart.ReceiptFiscalNumber = State.Instance.receiptFiscalNumber;
        promoCart.ZReportNumber = State.Instance.zReportNumber;
        promoCart.FiscalPrinterSN = State.Instance.fiscalPrinterSN;

        if (!Settings.Instance.userSettings.CountryCode.equals("ITA")) { // TransactionTime is set here only outside Italy
            promoCart.TransactionTime = Util.dateToLongDateString(new Date());
        }

        // HasLotteryCode is set only when the lottery is active and a non-empty code is stored.
        if (State.Instance.isLotteryActive()) {

            if (State.Instance.lotteryCode != null && !State.Instance.lotteryCode.isEmpty()) {
                promoCart.HasLotteryCode = true;
            }

        }

        return promoCart;
    }

    //endregion

    //endregion

    //region Shopping cart's item actions delete handlers

    //Delete button clicked
    @Override
    public void onDeleteButtonClick(int itemPosition) {

        // The row is removed by position, and the recalculation then rebuilds the quantity
        // snapshot so indexes match again.
        State.Instance.shoppingCart.cartItems.remove(itemPosition);

        hideDeleteButton();

        this.adapter.notifyDataSetChanged();

        recalculateShoppingCart();
    }

    // On item long pressed
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        try {

            if (this.currentDeleteButton != null) {
                hideDeleteButton();
            }

            // Expects a parent row's view holder as the tag. Any failure here, such as a different
            // tag type, is caught and shown as a toast.
            ShoppingCartAdapter.ParentViewHolder viewHolder = (ShoppingCartAdapter.ParentViewHolder) view.getTag();
            this.currentDeleteButton = viewHolder.btDelete;
            this.currentDeleteButton.setVisibility(View.VISIBLE);
            // The row position is kept on the button while it is visible.
            this.currentDeleteButton.setTag(position);

            // An open row is collapsed, so a delete button never shows alongside an expanded row.
            if (previousGroup != -1) {
                //Collapse the other expandable groups
                this.lvShoppingCart.collapseGroup(previousGroup);
            }

        } catch (Exception ex) {
            Util.showToastMessage(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT);
        }

        // Always returns true, so the long press never also acts as a click.
        return true;
    }

    //endregion

    //region Public methods

    // Hides the delete button if shown; returns true when the back press was handled
    public boolean onBackPressed() {

        // A visible delete button absorbs the back press; otherwise false tells the caller to
        // handle it.
        if (this.currentDeleteButton != null) {
            hideDeleteButton();
            return true;
        }

        return false;
    }

    //endregion

    //region Private methods

    private void hideDeleteButton() {
        // Needs a non-null currentDeleteButton; every caller checks that first.
        this.currentDeleteButton.setVisibility(View.GONE);
        this.currentDeleteButton.setTag(null);
        this.currentDeleteButton = null;
    }

    //endregion

    //region Scanner

    @Override
    public void onBarcodeDetected(final String barcode) {

        // Only one decode runs at a time. Barcodes that arrive while a request is pending are
        // dropped, not queued.
        if (this.canDecodeBarcode) {
            this.canDecodeBarcode = false;
            decodeBarcode(barcode);
        }
    }

    private void decodeBarcode(final String barcode) {

        DecodeBarcodeRequest request = new DecodeBarcodeRequest(barcode);

        State.Instance.decodeBarcode(this.activity, request, new OnRequestListener() {

            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                handleDecodeBarcodeResponse(response, barcode);
            }

            @Override
            public void onError(String errorMessage) {
                // The gate reopens on error too, so scanning can continue.
                canDecodeBarcode = true;
                Util.showToastMessage(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            }
        });

    }

    private void handleDecodeBarcodeResponse(final Object response, String barcode) {

        // The gate reopens before any branch, so every response, valid or not, allows the next
        // scan.
        canDecodeBarcode = true;

        DecodeBarcodeResult result = (DecodeBarcodeResult) response;

        if (result == null) {

            Util.showToastMessage(this.activity.getApplicationContext(), getString(R.string.DefaultErrorMessage), Toast.LENGTH_SHORT);

        } else if (result.ResultCode.equals("BARCODE_LEN_INV")) {

            Util.showToastMessage(this.activity.getApplicationContext(), getString(R.string.GeneralInvalidBarcodeLength), Toast.LENGTH_SHORT);

        } else if (result.ResultCode.equals("OK") ||
                result.ResultCode.equals("BARCODE_INV")) {

            switch (result.getResultType()) {

                case Product:

                    // A missing DecimalPlaces counts as 0. Zero adds one unit at once, while any
                    // other value asks for a quantity first.
                    int decimalPlaces = 0;

                    if (result.BarcodeInfo.DecimalPlaces != null) {
                        decimalPlaces = result.BarcodeInfo.DecimalPlaces;
                    }

                    if (decimalPlaces == 0) {
                        handleSelectedBarcodeInfo(result.BarcodeInfo, 1d);
                        recalculateShoppingCart();
                    } else {
                        Util.requestQuantityForProduct(this.activity, decimalPlaces, input -> {
                            handleSelectedBarcodeInfo(result.BarcodeInfo, input);
                            recalculateShoppingCart(); // priced once the quantity is known
                        });
                    }
                    break;

                case Contact:

                    handleSelectedContact(result.Contact);
                    break;

                case FiscalCode:

                    // The scanned text itself is used as the fiscal code, together with any
                    // decoded data.
                    handleSelectedFiscalCode(barcode, result.DecodedFiscalCode);
                    break;

                case None:

                    Util.showToastMessage(this.activity.getApplicationContext(), getString(R.string.GeneralBarcodeNotFound), Toast.LENGTH_SHORT);
                    break;

                case WorkOrder:
                case Voucher:
                case Receipt:

                    // Work orders, vouchers and receipts decode correctly but cannot be added to
                    // the cart, so they are reported as invalid.
                    Util.showToastMessage(this.activity.getApplicationContext(), getString(R.string.GeneralInvalidBarcode), Toast.LENGTH_SHORT);
                    break;

            }

        } else {

            // Any other result code shows the default error message.
            Util.showToastMessage(this.activity.getApplicationContext(), getString(R.string.DefaultErrorMessage), Toast.LENGTH_SHORT);

        }

    }

    //endregion

}
