/*
 * Shows the product movements of one receipt or, when no receipt is passed, a contact's general
 * purchases filtered by families, and lets the user pick rows to add to the shared shopping cart
 * as sales or as returns. onCreate reads the intent extras and wires the list to a
 * ReceiptDetailsAdapter. It then loads movements asynchronously through State.Instance, and each
 * callback recomputes the totals before refreshing the list. A long press enters edit mode, where
 * taps toggle row checkboxes and the return and add buttons write the checked rows into
 * State.Instance.shoppingCart before leaving edit mode. The action-bar badge mirrors the cart
 * count and is refreshed on resume and after every add.
 */
package com.example.bbc.ipos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.bbc.adapters.ReceiptDetailsAdapter;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.Movement;
import com.example.bbc.dataModels.Receipt;
import com.example.bbc.dataModels.ReturnProductReason;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class ReceiptDetailsActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    Receipt receipt;
    Contact contact;
    /**
     * Replaced in onCreate by the "Families" extra and passed only to the contact-based movement
     * load, never to the receipt-based one.
     */
    List<Integer> families = new ArrayList<>();

    ReceiptDetailsAdapter adapter;
    ListView lvReceiptDetails;

    TextView tvProductsNumber;
    TextView tvPrice;

    TableRow trBottomDetails;
    TableRow trButtons;
    Button btReturn;
    Button btAddToCart;

    //Initialize badge controls
    MenuItem btGoToShoppingCart;
    TextView tvBadge;

    /**
     * Assigned when the menu is built; it is hidden when no receipt was passed, because the
     * transaction status screen needs a ReceiptId.
     */
    MenuItem btInfo;

    //Edit mode means that custom selection is enabled for selecting returned products
    boolean isEditMode = false;
    /**
     * When false, the options menu is never inflated, so tvBadge stays null and setBadge does
     * nothing.
     */
    boolean isShowMenuItemsEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindControls();
        setAdapters();
        setListeners();

        Intent intent = getIntent();
        // Either a receipt or a contact is expected; with neither, the title is left unchanged and
        // loadMovements has no id to request with.
        receipt = (Receipt) intent.getSerializableExtra("Receipt");
        contact = (Contact) intent.getSerializableExtra("Contact");
        families = (List<Integer>) intent.getSerializableExtra("Families");
        isShowMenuItemsEnabled = intent.getBooleanExtra("IsShowMenuItemsEnabled", true);
        if(receipt == null){
            if(contact != null){
                getSupportActionBar().setSubtitle(contact.getFullName());
                setTitle(getString(R.string.GeneralPurchases));
            }
        }
        else{
            setTitle("#" + receipt.ReceiptNumber + "/" + Util.dateToShortDateString(receipt.Day));
        }

        // Shows the adapter's totals before any movements arrive; both load callbacks call it
        // again once data is in.
        setTotals();
        loadMovements();
        loadReturnProductReasons();
    }

    private void loadReturnProductReasons(){
        // Reasons are cached in State and fetched only while that cache is empty. The success
        // handler is empty because requestReturnReason reads State.Instance.returnProductReasons
        // directly.
        if(State.Instance.returnProductReasons.size() == 0){
            State.Instance.getReturnProductReasons(this, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                }

                @Override
                public void onError(String message) {
                    Util.showSimpleAlert(ReceiptDetailsActivity.this, getString(R.string.GeneralError), getString(R.string.CouldNotLoadReturnProductReasons));
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if(isShowMenuItemsEnabled){
            getMenuInflater().inflate(R.menu.receipt_details_menu, menu);

            //Initialize "shopping cart" button and set the number of shopping cart items as a badge
            btGoToShoppingCart = menu.findItem(R.id.btGoToShoppingCart);

            //Get shopping cart badge textview from the menu item
            tvBadge = (TextView) btGoToShoppingCart.getActionView().findViewById(R.id.tvBadge);
            // Called here as well as in onResume, because onResume can run before the menu exists,
            // while tvBadge is still null.
            setBadge();

            btInfo = menu.findItem(R.id.btInfo);
            if(receipt == null){
                btInfo.setVisible(false);
            }

            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Edit mode is cleared first, so the Up button always leaves the screen; the back key
            // alone only exits edit mode, as handled in onBackPressed.
            if(isEditMode){
                setEditMode(false);
            }
            onBackPressed();
            return false;
        }
        if (itemId == R.id.btInfo) {
            goToTransactionStatusActivity();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setBadge();
    }

    private void bindControls() {
        lvReceiptDetails = findViewById(R.id.lvReceiptDetails);
        tvProductsNumber = findViewById(R.id.tvProductsNumber);
        tvPrice = findViewById(R.id.tvPrice);
        trBottomDetails = findViewById(R.id.trBottomDetails);
        trButtons = findViewById(R.id.trButtons);
        btReturn = findViewById(R.id.btReturn);
        btAddToCart = findViewById(R.id.btAddToCart);
    }

    private void setAdapters() {
        adapter = new ReceiptDetailsAdapter(this);
        lvReceiptDetails.setAdapter(adapter);
    }

    private void setListeners() {
        lvReceiptDetails.setOnItemClickListener(this);
        lvReceiptDetails.setOnItemLongClickListener(this);
        btReturn.setOnClickListener(this);
        btAddToCart.setOnClickListener(this);
    }

    private void setTotals() {
        // The singular label is used only for exactly 1, so 0 and 2 both read as plural.
        int productNumber = adapter.getProductsNumber();
        if(productNumber == 1){
            tvProductsNumber.setText(productNumber + " " + getString(R.string.GeneralProduct));
        }
        else{
            tvProductsNumber.setText(productNumber + " " + getString(R.string.GeneralProducts));
        }
        tvPrice.setText(Util.getPriceString(adapter.getTotalPrice()));
    }

    private void loadMovements() {
        if(receipt != null) {
            // A receipt is loaded by its ReceiptId; without one, the other branch loads by contact
            // and families.
            State.Instance.loadMovements(this, receipt.ReceiptId.toString(), new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object result, State.RequestType requestType) {

                    if (result != null) {
                        List<Movement> movements = (List<Movement>) result;
                        // A null result is treated as an empty list. The totals are recomputed
                        // before notifying, so the footer and the rows always come from the same
                        // data.
                        adapter.setMovements(movements);
                    } else {
                        adapter.clearMovements();
                    }

                    setTotals();
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(String message) {
                    Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);

                    // On error the list is emptied, so rows from an earlier load are not shown
                    // alongside a failure.
                    adapter.clearMovements();

                    setTotals();
                    adapter.notifyDataSetChanged();
                }
            });
        }
        else{
            // Reached only when no receipt was passed, so a contact is required here, since its
            // ContactId keys the request.
            State.Instance.loadMovements(this, contact.ContactId.toString(), families, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object result, State.RequestType requestType) {

                    if (result != null) {
                        List<Movement> movements = (List<Movement>) result;
                        adapter.setMovements(movements);
                    } else {
                        adapter.clearMovements();
                    }

                    setTotals();
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(String message) {
                    Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);

                    adapter.clearMovements();

                    setTotals();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void setBadge(){

        // tvBadge is null until the menu has been created, and it stays null when menu items are
        // disabled.
        if(tvBadge != null) {
            int productsNumber = State.Instance.shoppingCart.getProductsNumber();
            if (productsNumber == 0) {
                if (tvBadge.getVisibility() != View.GONE) {
                    tvBadge.setVisibility(View.GONE);
                }
            } else {
                // Counts above 99 are capped, so 150 shows "+99" while 42 shows "42". A count of 0
                // hides the badge instead.
                tvBadge.setText(productsNumber > 99 ? "+99" : String.valueOf(productsNumber));
                if (tvBadge.getVisibility() != View.VISIBLE) {
                    tvBadge.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void onBadgeClick(View v){
        Intent intent = new Intent(this, ShoppingCartActivity.class);
        startActivity(intent);
    }

    private void goToTransactionStatusActivity() {
        Intent intent = new Intent(this, TransactionStatusActivity.class);
        // receipt is non-null here, because the info item that leads to this method is hidden when
        // there is no receipt.
        intent.putExtra("ReceiptId", receipt.ReceiptId.toString());
        intent.putExtra("IsSkipButtonVisible", false);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside edit mode a tap does nothing. Inside it, the row checkbox is flipped and the
        // same state is stored in the adapter, which getCheckedItems later reads.
        if(isEditMode){
            CheckBox cbRow = view.findViewById(R.id.cbRow);
            boolean isChecked = !cbRow.isChecked();
            cbRow.setChecked(isChecked);
            adapter.setItemChecked(position, isChecked);

            // Both action buttons follow the checked count: they are disabled when the last check
            // is removed and enabled as soon as one row is checked.
            if(adapter.getCheckedItemsCount() == 0){
                btReturn.setEnabled(false);
                btAddToCart.setEnabled(false);
            }
            else{
                if(!btReturn.isEnabled()){
                    btReturn.setEnabled(true);
                }
                if(!btAddToCart.isEnabled()){
                    btAddToCart.setEnabled(true);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Checks the pressed row and enters edit mode. Returning true consumes the long press, so
        // onItemClick does not fire and untoggle the same row.
        if(!isEditMode){
            adapter.setItemChecked(position, true);
            btReturn.setEnabled(true);
            btAddToCart.setEnabled(true);
            setEditMode(true);
        }
        return true;
    }

    /**
     * Swaps the totals row for the action buttons and shows the row checkboxes. Leaving edit mode
     * also clears every check, so a later edit session starts empty.
     */
    private void setEditMode(boolean isEditMode) {
        if(isEditMode){
            trBottomDetails.setVisibility(View.GONE);
            trButtons.setVisibility(View.VISIBLE);
            lvReceiptDetails.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        else{
            adapter.resetItemsCheck();
            trBottomDetails.setVisibility(View.VISIBLE);
            trButtons.setVisibility(View.GONE);
            lvReceiptDetails.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        this.isEditMode = isEditMode;
        adapter.setCheckBoxVisible(isEditMode);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btReturn) {
            requestReturnReason();
        } else if (id == R.id.btAddToCart) {
            // false marks a sale, so quantities are forced positive and no reason is attached.
            addSelectedMovementsToCart(false, null);
            setBadge();
        }
    }

    private void requestReturnReason(){
        // When reasons are cached, the user must pick one, and picking it both adds the rows and
        // closes the dialog. Dismissing the dialog adds nothing and stays in edit mode. With no
        // cached reasons, the returns are added with a null reason.
        if(State.Instance.returnProductReasons.size() > 0){
            ArrayAdapter<ReturnProductReason> reasonsAdapter =
                    new ArrayAdapter<>(ReceiptDetailsActivity.this, android.R.layout.select_dialog_singlechoice, State.Instance.returnProductReasons);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReceiptDetailsActivity.this);
            alertDialog.setTitle(R.string.GeneralSelectReturnProductReason);
            // -1 means no reason is preselected.
            int checkedItem = -1;
            alertDialog.setSingleChoiceItems(reasonsAdapter, checkedItem, (dialog, item) -> {
                addSelectedMovementsToCart(true, State.Instance.returnProductReasons.get(item));
                dialog.dismiss();
                setBadge();
            });
            alertDialog.show();
        }
        else{
            addSelectedMovementsToCart(true, null);
            setBadge();
        }
    }

    /**
     * Normalises the sign of each checked movement's quantity. A return of 3 becomes -3, a sale of
     * -2 becomes 2, and a return of -2 stays -2.
     */
    private void addSelectedMovementsToCart(boolean isReturn, ReturnProductReason returnProductReason) {
        List<Movement> selectedMovements = adapter.getCheckedItems();

        for(Movement movement : selectedMovements){
            double quantity = movement.Quantity;

            //If is return and quantity is positive then make it negative
            if(isReturn && quantity > 0){
                quantity = quantity * (-1);
            }
            //If not return but the original quantity was negative, then make it positive
            else if(!isReturn && quantity < 0){
                quantity = quantity * (-1);
            }

            State.Instance.shoppingCart.addItem(movement, quantity, returnProductReason);
        }
        // Sets the cart's contact only when none is chosen yet, preferring the passed contact over
        // the receipt's own, so an existing cart contact is never overwritten.
        if(State.Instance.contactForTransaction == null) {
            if(contact != null) {
                State.Instance.contactForTransaction = contact;
            }
            else if(receipt != null) {
                State.Instance.contactForTransaction = receipt.Contact;
            }
        }

        //Exit edit mode
        setEditMode(false);
    }


    @Override
    public void onBackPressed() {
        // The first back press only leaves edit mode, and a second one closes the screen.
        if(isEditMode){
            setEditMode(false);
        }
        else{
            super.onBackPressed();
        }
    }
}
