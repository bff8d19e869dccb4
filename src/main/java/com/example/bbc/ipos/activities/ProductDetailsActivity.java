/*
 * Shows one product's details from a ShoppingCartItem passed in the intent, lets the user pick a
 * color and size among the product's styles, and adds the chosen variant to the shared shopping
 * cart. onCreate binds the views, wires the adapters and fills the text from the item's barcode
 * info. It then asks State to load the styles, and the color and size choices are rebuilt after
 * that request whether it succeeds or fails. Images live in the shared
 * State.Instance.productImages list: onCreate clears it, onResume loads it when it is empty, and
 * onSaveInstanceState clears it when the app leaves the foreground. The color and size dialogs
 * edit barcodeInfo in place, and getStyle maps the chosen pair back to a style that supplies the
 * barcode, style id and stock.
 */
package com.example.bbc.ipos.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.example.bbc.adapters.ProductImagesAdapter;
import com.example.bbc.dataModels.ProductImage;
import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.dataModels.WSBarcodeInfo;
import com.example.bbc.dataModels.WSStylesView;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProductDetailsActivity extends BaseAppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    ViewPager vpProductImages;
    TabLayout tlProductImages;
    TextView tvProductName;
    TextView tvProductCode;
    TextView tvProductStock;
    TextView tvProductColor;
    TextView tvProductSize;
    TextView tvProductPrice;
    TextView tvProductPromoPrice;
    TextView tvProductBarcode;
    TextView tvProductDescription;
    BottomNavigationView bnProductDetails;

    ArrayAdapter<String> colorsAdapter;
    ArrayAdapter<String> sizesAdapter;
    ProductImagesAdapter adapter;
    MenuItem btGoToShoppingCart;
    TextView tvBadge;

    ShoppingCartItem shoppingCartItem;
    WSBarcodeInfo barcodeInfo;
    /**
     * Read from the intent in onCreate; when false, no options menu is inflated, so tvBadge stays
     * null and the badge is never shown.
     */
    boolean isShoppingCartButtonVisible = true;
    /**
     * The ProductAttribute lists are used only to detect duplicate ids, while the parallel name
     * lists are the ones the dialog adapters display.
     */
    List<ProductAttribute> productColors = new ArrayList<>();
    List<ProductAttribute> productSizes = new ArrayList<>();
    List<String> colorsName = new ArrayList<>();
    List<String> sizesName = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.GeneralDetails);

        // Emptying the shared list here makes onResume see size 0 and load this product's images
        // rather than reuse those already in the list.
        State.Instance.productImages.clear();  //To clear old images
        bindControls();
        setAdapters();
        setListeners();
        tlProductImages.setupWithViewPager(vpProductImages);

        //Get data from previous activity
        Intent intent = getIntent();
        isShoppingCartButtonVisible = intent.getBooleanExtra("isShoppingCartButtonVisible", true);
        shoppingCartItem = (ShoppingCartItem) intent.getSerializableExtra("ShoppingCartItem");
        // barcodeInfo is the same object as shoppingCartItem.barcodeInfo, so the color and size
        // dialogs change the item's data directly; the ShoppingCartItem extra must be present or
        // this line throws.
        barcodeInfo = shoppingCartItem.barcodeInfo;

        loadDataInControls();

        // Both callbacks rebuild the color and size lists, so the dialogs show whatever
        // State.Instance.styles holds even when the request fails.
        State.Instance.loadStylesView(this, barcodeInfo.ProductId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                fillProductColors();
                fillProductsSizes();
            }

            @Override
            public void onError(String errorMessage) {
                fillProductColors();
                fillProductsSizes();
                Util.showToastMessage(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // An empty list means a first display or a clear while in background, so images are
            // requested; otherwise the pager only needs a refresh.
            if(State.Instance.productImages.size() == 0){
                loadProductImages();
            }
            else {
                adapter.notifyDataSetChanged();
            }
            if(isShoppingCartButtonVisible) {
                setBadge();
            }
        }
        catch (Exception ex) { Util.logException(ex); }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // When the app is not in the foreground the shared image list is emptied, so the next
        // onResume finds it empty and reloads the images.
        if (!isAppOnForeground(getApplicationContext())) {
            //App is in background
            State.Instance.productImages.clear();
            adapter.notifyDataSetChanged();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returning false when the cart button is hidden means no options menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if(isShoppingCartButtonVisible) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.product_details_menu, menu);
            btGoToShoppingCart = menu.findItem(R.id.btGoToShoppingCart);
            // The badge TextView sits inside the cart item's action view; setBadge does nothing
            // until this lookup has run.
            tvBadge = (TextView) btGoToShoppingCart.getActionView().findViewById(R.id.tvBadge);
            setBadge();
            return true;
        }
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBadgeClick(View view) {
        goToShoppingCart();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.productColor) {
            showColorsAlertDialog();
        }
        else if (itemId == R.id.productSize) {
            showSizesAlertDialog();
        }
        else if (itemId == R.id.addToCart) {
            addNewItem();
        }
        // Returning true lets the bottom navigation mark the tapped item as selected.
        return true;
    }

    private void bindControls(){
        vpProductImages = (ViewPager) findViewById(R.id.vpProductImages);
        tlProductImages = (TabLayout) findViewById(R.id.tlProductImages);
        tvProductName = (TextView) findViewById(R.id.tvProductName);
        tvProductCode = (TextView) findViewById(R.id.tvProductCode);
        tvProductStock = (TextView) findViewById(R.id.tvProductStock);
        tvProductColor = (TextView) findViewById(R.id.tvProductColor);
        tvProductSize = (TextView) findViewById(R.id.tvProductSize);
        tvProductPrice = (TextView) findViewById(R.id.tvProductPrice);
        tvProductPromoPrice = (TextView) findViewById(R.id.tvProductPromoPrice);
        tvProductBarcode = (TextView) findViewById(R.id.tvProductBarcode);
        tvProductDescription = (TextView) findViewById(R.id.tvProductDescription);
        bnProductDetails = (BottomNavigationView) findViewById(R.id.bnProductDetails);
    }

    private void setAdapters(){
        adapter = new ProductImagesAdapter(this);
        vpProductImages.setAdapter(adapter);

        colorsAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, colorsName);
        sizesAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, sizesName);
    }

    private void setListeners(){
        bnProductDetails.setOnNavigationItemSelectedListener(this);
    }

    private void loadDataInControls(){
        tvProductName.setText(barcodeInfo.Name);
        tvProductCode.setText(barcodeInfo.Code);

        tvProductColor.setText(barcodeInfo.ColorName);
        // Bottom navigation item 0 carries the current color name and item 1 the current size
        // code; the dialogs keep these titles in step with the text views.
        bnProductDetails.getMenu().getItem(0).setTitle(barcodeInfo.ColorName);

        tvProductSize.setText(barcodeInfo.SizeCode);
        bnProductDetails.getMenu().getItem(1).setTitle(barcodeInfo.SizeCode);

        tvProductStock.setText(getStockText());

        // netRowValue is compared with grossUnitValue, and both are unboxed here, so neither may
        // be null. Example: gross 20.0 and net 15.0 strike through the 20.0 price and show 15.0 as
        // the promo price; when net is equal or higher, only the gross price appears.
        Double netUnitValue = shoppingCartItem.netRowValue;
        Double grossUnitValue = shoppingCartItem.grossUnitValue;
        tvProductPrice.setText(Util.getPriceString(grossUnitValue));
        if(netUnitValue < grossUnitValue){
            tvProductPrice.setPaintFlags(tvProductPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvProductPromoPrice.setText(Util.getPriceString(netUnitValue));
        }

        // A null barcode leaves the barcode view with its layout text.
        if(barcodeInfo.Barcode != null){
            tvProductBarcode.setText(barcodeInfo.Barcode);
        }

        tvProductDescription.setText(barcodeInfo.Description);
    }

    private void loadProductImages(){
        State.Instance.loadProductImages(ProductDetailsActivity.this, barcodeInfo.ProductId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                // If the loaded list is still empty, the cached tempBitmap is used as the single
                // image, or the default drawable if there is none. With fewer than two images the
                // tab strip is hidden.
                ProductImage productImage = new ProductImage();
                if(State.Instance.productImages.size() == 0){
                    if(State.Instance.tempBitmap != null){
                        productImage.ProductImage = State.Instance.tempBitmap;
                        State.Instance.productImages.add(0, productImage);
                    }
                    else {
                        productImage.ProductImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_product_big);
                        State.Instance.productImages.add(productImage);
                    }
                }
                if(State.Instance.productImages.size() < 2){
                    tlProductImages.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String errorMessage) {
                // On error the tempBitmap is inserted at the front even when images already exist.
                // The default drawable is added only if the list is still empty, which can happen
                // only when there was no tempBitmap.
                ProductImage productImage = new ProductImage();
                if(State.Instance.tempBitmap != null){
                    productImage.ProductImage = State.Instance.tempBitmap;
                    State.Instance.productImages.add(0, productImage);
                }

                if(State.Instance.productImages.size() == 0){
                    productImage.ProductImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_product_big);
                    State.Instance.productImages.add(productImage);
                }
                adapter.notifyDataSetChanged();
                Util.showToastMessage(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            }
        });
    }

    private String getStockText(){
        // Example: a quantity of 5 gives the GeneralStock text followed by ": 5"; null, 0 or a
        // negative quantity gives the out-of-stock text.
        if(barcodeInfo.AvailableStockQuantity != null && barcodeInfo.AvailableStockQuantity > 0){
            return (getString(R.string.GeneralStock) + ": " + barcodeInfo.AvailableStockQuantity.toString());
        }
        return getString(R.string.GeneralOutOfStock);
    }

    /**
     * Keeps the first ColorName seen for each ColorId and skips styles lacking a barcode or color
     * name. The names list is cleared and refilled in place because colorsAdapter wraps that same
     * list.
     */
    private void fillProductColors(){
        productColors.clear();
        colorsName.clear();
        boolean isColorAdded;
        for (WSStylesView style : State.Instance.styles) {
            isColorAdded = false;
            if(style.Barcode != null && style.ColorName != null) {
                for (ProductAttribute attribute : productColors) {
                    if (attribute.id.equals(style.ColorId)) {
                        isColorAdded = true;
                        break;
                    }
                }
                if (!isColorAdded) {
                    productColors.add(new ProductAttribute(style.ColorId, style.ColorName));
                    colorsName.add(style.ColorName);
                }
            }
        }

        colorsAdapter.notifyDataSetChanged();
    }

    private void fillProductsSizes(){
        productSizes.clear();
        sizesName.clear();
        boolean isSizeAdded;
        for (WSStylesView style : State.Instance.styles) {
            isSizeAdded = false;
            // Only styles whose color equals the currently chosen color contribute sizes,
            // deduplicated by SizeId. Objects.equals also matches when both colors are null.
            if(style.Barcode != null && Objects.equals(style.ColorName, barcodeInfo.ColorName) && style.SizeCode != null) {
                for (ProductAttribute attribute : productSizes) {
                    if (attribute.id.equals(style.SizeId)) {
                        isSizeAdded = true;
                        break;
                    }
                }
                if (!isSizeAdded) {
                    productSizes.add(new ProductAttribute(style.SizeId, style.SizeCode));
                    sizesName.add(style.SizeCode);
                }
            }
        }
        sizesAdapter.notifyDataSetChanged();
    }

    private void showColorsAlertDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.GeneralChooseColor);

        // -1 tells the dialog to preselect nothing; getPosition also returns -1 when the current
        // name is not in the list.
        int colorSelectedItem = -1;
        if(barcodeInfo.ColorName != null){
            colorSelectedItem = colorsAdapter.getPosition(barcodeInfo.ColorName);
        }

        alertDialog.setSingleChoiceItems(colorsAdapter, colorSelectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                String selectedColor = colorsAdapter.getItem(item);
                bnProductDetails.getMenu().getItem(0).setTitle(selectedColor); //Update menu item title
                //Update item details
                tvProductColor.setText(selectedColor);
                // A new color invalidates the previous variant: barcode, style id and stock are
                // cleared until a size is chosen. resetProductSize then clears the size and
                // rebuilds the size list for the new color.
                barcodeInfo.ColorName = selectedColor;
                tvProductBarcode.setText(null);
                barcodeInfo.Barcode = null;
                barcodeInfo.StyleId = null;
                barcodeInfo.AvailableStockQuantity = null;
                tvProductStock.setText(null);
                //Update product size
                resetProductSize();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void resetProductSize(){
        tvProductSize.setText(null);
        barcodeInfo.SizeCode = null;
        bnProductDetails.getMenu().getItem(1).setTitle(null); //Update menu item title
        fillProductsSizes();
    }

    private void showSizesAlertDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.GeneralChooseSize);

        int sizeSelectedItem = -1;
        if(barcodeInfo.SizeCode != null){
            sizeSelectedItem = sizesAdapter.getPosition(barcodeInfo.SizeCode);
        }

        alertDialog.setSingleChoiceItems(sizesAdapter, sizeSelectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                String selectedSize = sizesAdapter.getItem(item);
                //Update item details
                tvProductSize.setText(selectedSize);
                barcodeInfo.SizeCode = selectedSize;
                bnProductDetails.getMenu().getItem(1).setTitle(selectedSize); //Update menu item title

                // Barcode, style id and stock are filled only when some style matches both the
                // color and the size; if none matches they keep their previous values, which are
                // empty after a color change.
                WSStylesView style = getStyle(barcodeInfo.ColorName, barcodeInfo.SizeCode);
                if(style != null) {
                    tvProductBarcode.setText(style.Barcode);
                    barcodeInfo.Barcode = style.Barcode;
                    barcodeInfo.StyleId = style.StyleId;
                    barcodeInfo.AvailableStockQuantity = style.AvailableStockQuantity;
                    tvProductStock.setText(getStockText());
                }
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Pairs an attribute id with its display text; the fill methods compare ids to avoid adding
     * the same color or size twice.
     */
    class ProductAttribute{
        Integer id;
        String name;

        ProductAttribute(Integer id, String name){
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Returns the first style whose color name and size code both equal the arguments (null
     * matches null), or null when none matches.
     */
    private WSStylesView getStyle(String color, String size){
        for (WSStylesView style : State.Instance.styles) {
            if(Objects.equals(style.ColorName, color) && Objects.equals(style.SizeCode, size)){
                return style;
            }
        }
        return null;
    }

    private void goToShoppingCart(){
        Intent intent = new Intent(this, ShoppingCartActivity.class);
        startActivity(intent);
    }

    private void addNewItem(){
        // With no size chosen, the size dialog opens instead of adding anything, and the user must
        // tap add again after choosing.
        if(barcodeInfo.SizeCode == null){
            //Choose size
            showSizesAlertDialog();
        }
        else{
            // A DecimalPlaces value that is null or 0 adds a quantity of 1 at once. Otherwise Util
            // prompts for a quantity with that many decimals, and the add runs in its callback.
            int quantityDecimalPlaces = 0;
            if(barcodeInfo.DecimalPlaces != null){
                quantityDecimalPlaces = barcodeInfo.DecimalPlaces;
            }
            if(quantityDecimalPlaces == 0){
                addItemToCart(1);
            }
            else {
                Util.requestQuantityForProduct(this, quantityDecimalPlaces, quantity -> addItemToCart(quantity));
            }
        }
    }

    private void addItemToCart(double quantity){
        // The cached tempBitmap, when present, becomes the cart line's icon.
        if(State.Instance.tempBitmap != null){
            barcodeInfo.ImageIcon = State.Instance.tempBitmap;
        }
        // The item is added before the recalculation starts. The badge below is updated right
        // after the recalculation is requested, not inside its callbacks.
        State.Instance.shoppingCart.addItem(barcodeInfo, quantity);
        State.Instance.shoppingCart.recalculate(this, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralProductAddedToCart), Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String errorMessage) {
                Util.showToastMessage(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            }
        });

        if(isShoppingCartButtonVisible){
            setBadge();
        }
    }

    /**
     * Example: a count of 0 hides the badge, 42 shows "42", and 150 shows "+99". Visibility is
     * changed only when it differs from the current state.
     */
    private void setBadge(){
        if(tvBadge != null) {
            int totalQuantity = State.Instance.shoppingCart.getProductsNumber();
            if(totalQuantity == 0){
                if(tvBadge.getVisibility() != View.GONE) {
                    tvBadge.setVisibility(View.GONE);
                }
            }
            else {
                String totalQuantityText = (totalQuantity <= 99) ? String.valueOf(totalQuantity) : "+99";
                tvBadge.setText(totalQuantityText);
                if (tvBadge.getVisibility() != View.VISIBLE) {
                    tvBadge.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
