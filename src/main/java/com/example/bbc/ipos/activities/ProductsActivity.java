/*
 * Shows a paged, sortable product list for an optional product family and subfamily, with a text
 * search, a choice of search field and a filter by producer. Each load goes through
 * State.Instance.loadProductsView with the current family, subfamily, sort, search text, field and
 * selected producer ids, and the rows are read back from State.Instance.products. A fresh load
 * (start, search, closing search) also reloads the producer list, which resets the producer
 * selection and feeds the filter dialog and the counts in the filter header. Sort changes, filter
 * changes and scrolling reload products only, so the producer selection they depend on is kept.
 * Tapping a row prices that product in a one-item ShoppingCart and opens ProductDetailsActivity
 * with the result.
 */
package com.example.bbc.ipos.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.bbc.adapters.ProductsAdapter;
import com.example.bbc.dataModels.ProducerView;
import com.example.bbc.dataModels.ProductFamily;
import com.example.bbc.dataModels.ProductSubfamily;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.dataModels.WSBarcodeInfo;
import com.example.bbc.dataModels.WSProductView;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.Searchable;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductsActivity extends BaseAppCompatActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Searchable, View.OnClickListener, TabLayout.OnTabSelectedListener {
    SearchView searchView;
    TabLayout tlSearchField;
    /**
     * Search field sent with each load; "Name", "Code" and "DefaultBarcode" match tabs 0, 1 and 2
     * of tlSearchField in getDataFromIntent and onTabSelected.
     */
    String field = "Name";
    TableRow trButtons;
    ConstraintLayout clSort, clFilter;
    TextView tvSortSubtitle, tvFilterTitle, tvFilterSubtitle;

    ListView lvProducts;
    ProductsAdapter adapter;
    ProductFamily productFamily;
    ProductSubfamily productSubfamily;
    String filter;
    Integer productFamilyId;
    Integer productSubfamilyId;
    /**
     * Set by onScroll before it requests the next page, so further scroll events cannot request
     * the same page again; it is cleared only when a load reports true or fails.
     */
    boolean loadingData = false;

    String sortString;
    /**
     * Sort orders sent to the server, indexed 0 to 3 in the same order as the four items handled
     * in showSortPopUp; index 0 (best sellers) is the default set in onCreate.
     */
    List<String> sortStrings = Arrays.asList("SoldQuantity desc", "CreateTime desc", "SalePrice asc", "SalePrice desc");

    /**
     * availableProducers, availableProducersStrings and selectedProducers are parallel by index
     * once fillAvailableProducersStringsList has run, while selectedProducersId holds the ids
     * actually sent as the producer filter.
     */
    List<ProducerView> availableProducers = new ArrayList<>();
    String[] availableProducersStrings;
    boolean[] selectedProducers;
    List<Integer> selectedProducersId = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Controls are bound before getDataFromIntent, which selects a tab on tlSearchField, and
        // listeners are attached last so that tab selection does not reach onTabSelected;
        // getDataFromIntent sets field itself instead.
        bindControls();
        setAdapters();
        Intent intent = getIntent();
        getDataFromIntent(intent);
        tvSortSubtitle.setText(getString(R.string.GeneralBestSellers));
        // sortString must be set before the first loadProducts, because it is passed to the
        // request and later compared in showSortPopUp.
        sortString = sortStrings.get(0);
        if (!Intent.ACTION_SEARCH.equals(intent.getAction())) // a search is loaded by handleIntent
            loadProducts(100, 0, true);
        handleIntent(intent);
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drops the image that onItemClick stored for the detail screen, so it is not kept after
        // returning to the list.
        State.Instance.tempBitmap = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // When the screen was opened with a search text, the search view is shown expanded with
        // that text but not submitted (second argument false), and focus is removed so it is not
        // left in edit mode.
        if (filter != null) {
            searchView.setQuery(filter, false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }

        // The activity handles close, query text and the click that expands the search icon; that
        // click is what reveals the search field tabs in onClick.
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSearchClickListener(this);

        return true;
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
        lvProducts = findViewById(R.id.lvProducts);
        tlSearchField = findViewById(R.id.tlSearchField);
        trButtons = findViewById(R.id.trButtons);
        clSort = findViewById(R.id.clSort);
        clFilter = findViewById(R.id.clFilter);
        tvSortSubtitle = findViewById(R.id.tvSortSubtitle);
        tvFilterTitle = findViewById(R.id.tvFilterTitle);
        tvFilterSubtitle = findViewById(R.id.tvFilterSubtitle);
    }

    private void setAdapters() {
        adapter = new ProductsAdapter(this);
        lvProducts.setAdapter(adapter);
    }

    private void setListeners() {
        lvProducts.setOnScrollListener(this);
        lvProducts.setOnItemClickListener(this);
        tlSearchField.addOnTabSelectedListener(this);
        clSort.setOnClickListener(this);
        clFilter.setOnClickListener(this);
    }

    /**
     * Reads the family, subfamily, search text and search field that the caller put in the intent.
     * Any exception, such as an extra of the wrong type, ends the method early and shows an error
     * alert, leaving the values read so far.
     */
    private void getDataFromIntent(Intent intent) {
        try {
            productFamily = (ProductFamily) intent.getSerializableExtra("ProductFamily");
            productSubfamily = (ProductSubfamily) intent.getSerializableExtra("ProductSubfamily");
            filter = intent.getStringExtra("Filter");
            String tempField = intent.getStringExtra("Field");
            // The field is honoured only together with a search text; an unknown value is still
            // stored in field but selects no tab.
            if (tempField != null && filter != null) {
                field = tempField;
                tlSearchField.setVisibility(View.VISIBLE);
                switch (tempField) {
                    case "Name":
                        tlSearchField.getTabAt(0).select();
                        break;
                    case "Code":
                        tlSearchField.getTabAt(1).select();
                        break;
                    case "DefaultBarcode":
                        tlSearchField.getTabAt(2).select();
                        break;
                }
            }

            // The title falls back to the generic products title when there is no subfamily or its
            // name is null or empty.
            if (productSubfamily != null && productSubfamily.Name != null && !productSubfamily.Name.isEmpty())
                setTitle(productSubfamily.Name);
            else
                setTitle(R.string.GeneralProducts);

            if (productFamily != null)
                productFamilyId = productFamily.ProductFamilyId;

            if (productSubfamily != null)
                productSubfamilyId = productSubfamily.ProductSubfamilyId;
        } catch (Exception e) {
            Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view.getId() == R.id.lvProducts) {
            // Requests the next page when the last visible row reaches the end of the loaded list.
            // Paging starts only once at least 100 products are loaded, matching the first page
            // size. Example: with 100 products loaded, first visible 92 and 8 visible rows give
            // 100 >= 100, so 20 more are requested skipping the first 100; no more are requested
            // until loadingData is cleared.
            if (State.Instance != null && firstVisibleItem + visibleItemCount >= State.Instance.products.size() && State.Instance.products.size() >= 100 && !loadingData) {
                loadingData = true;
                loadProducts(20, State.Instance.products.size(), false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Collapses the keyboard of an expanded search before leaving for the detail screen.
        if (!searchView.isIconified())
            searchView.clearFocus();

        // The tapped position is used directly as an index into State.Instance.products, so the
        // list rows must be in that list's order.
        WSProductView product = State.Instance.products.get(position);
        // Two requests are chained: first the barcode info of the product, then a recalculation of
        // a cart holding only that item, so the detail screen gets a priced cart item.
        State.Instance.loadBarcodeInfo(this, product.ProductId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                if (object != null) {
                    WSBarcodeInfo barcodeInfo = (WSBarcodeInfo) object;
                    State.Instance.tempBitmap = barcodeInfo.ImageIcon;
                    ShoppingCart shoppingCart = new ShoppingCart();
                    shoppingCart.addItem(barcodeInfo);
                    shoppingCart.recalculate(ProductsActivity.this, new OnRequestListener() {
                        @Override
                        public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                            if (object != null) {
                                ShoppingCart shoppingCart = (ShoppingCart) object;
                                if (shoppingCart.cartItems != null && shoppingCart.cartItems.size() > 0) {
                                    // The icon is removed from the item put into the intent; the
                                    // detail screen can get it from State.Instance.tempBitmap, set
                                    // above.
                                    shoppingCart.cartItems.get(0).barcodeInfo.ImageIcon = null;
                                    Intent intent = new Intent(getApplicationContext(), ProductDetailsActivity.class);
                                    intent.putExtra("ShoppingCartItem", shoppingCart.cartItems.get(0));
                                    startActivity(intent);
                                }
                            } else {
                                Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void onError(String message) {
                            Util.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
                        }
                    });
                } else {
                    Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onError(String message) {
                Util.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
            }
        });

    }

    @Override
    public boolean onClose() {
        // Closing the search hides the field tabs, drops the search text and reloads the first 100
        // products with the producers; returning false lets the SearchView close as usual.
        tlSearchField.setVisibility(View.GONE);
        filter = null;
        loadProducts(100, 0, true);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled, so queries shorter than 3 characters start
        // no search. Longer ones return false, letting the SearchView send its search intent,
        // which arrives in onNewIntent and is loaded by handleIntent.
        if (query.length() < 3)
            return true;
        else {
            searchView.clearFocus();
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // menu_search is the search icon view, whose click is routed here through
        // setOnSearchClickListener in onCreateOptionsMenu.
        if (id == R.id.menu_search)
            tlSearchField.setVisibility(View.VISIBLE);
        else if (id == R.id.clSort)
            showSortPopUp();
        else if (id == R.id.clFilter)
            showFilterDialog();
    }

    private void showSortPopUp() {
        PopupMenu popup = new PopupMenu(ProductsActivity.this, clSort);
        popup.getMenuInflater().inflate(R.menu.products_sort_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Each new sort reloads from the first row with the first page size of 100,
                // keeping the current producers and filter; picking the sort already in use makes
                // no request.
                Integer top = 100;
                Integer skip = 0;
                if (itemId == R.id.bestSellers) {
                    if (!sortString.equals(sortStrings.get(0))) {
                        sortString = sortStrings.get(0);
                        tvSortSubtitle.setText(getString(R.string.GeneralBestSellers));
                        loadProducts(top, skip, false);
                    }
                    return true;
                } else if (itemId == R.id.newest) {
                    if (!sortString.equals(sortStrings.get(1))) {
                        sortString = sortStrings.get(1);
                        tvSortSubtitle.setText(getString(R.string.GeneralNewest));
                        loadProducts(top, skip, false);
                    }
                    return true;
                } else if (itemId == R.id.priceAscending) {
                    if (!sortString.equals(sortStrings.get(2))) {
                        sortString = sortStrings.get(2);
                        tvSortSubtitle.setText(getString(R.string.GeneralPriceAscending));
                        loadProducts(top, skip, false);
                    }
                    return true;
                } else if (itemId == R.id.priceDescending) {
                    if (!sortString.equals(sortStrings.get(3))) {
                        sortString = sortStrings.get(3);
                        tvSortSubtitle.setText(getString(R.string.GeneralPriceDescending));
                        loadProducts(top, skip, false);
                    }
                    return true;
                } else
                    return true;
            }
        });

        popup.show();
    }

    private void showFilterDialog() {
        // Nothing is shown until producers have loaded; resetProducers empties this list, so the
        // arrays passed below are never null when the dialog opens.
        if (availableProducers.size() == 0)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.GeneralFilter);
        builder.setMultiChoiceItems(availableProducersStrings, selectedProducers, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Keeps selectedProducersId in step with the checked boxes: unchecking removes the
                // first matching id, checking appends the producer id.
                if (!isChecked) {
                    selectedProducers[which] = false;
                    for (int i = 0; i < selectedProducersId.size(); i++) {
                        if (selectedProducersId.get(i).equals(availableProducers.get(which).ProducerId)) {
                            selectedProducersId.remove(i);
                            break;
                        }
                    }
                } else {
                    selectedProducers[which] = true;
                    selectedProducersId.add(availableProducers.get(which).ProducerId);
                }
            }
        });
        // Cancel only closes the dialog; the checked state changed while it was open stays in
        // selectedProducers and selectedProducersId and is sent with the next load.
        builder.setNeutralButton(getString(R.string.GeneralCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.GeneralDelete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing all producers reloads without reloading the producer list, so the
                // counts stay available for the dialog.
                selectedProducersId.clear();
                Arrays.fill(selectedProducers, false);
                loadProducts(100, 0, false);
            }
        });
        builder.setPositiveButton(getString(R.string.GeneralApply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadProducts(100, 0, false);
            }
        });
        builder.show();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab.getPosition() == 0)
            field = "Name";
        else if (tab.getPosition() == 1)
            field = "Code";
        else if (tab.getPosition() == 2)
            field = "DefaultBarcode";
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it, then loads its search.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Used at creation and for each new intent; only ACTION_SEARCH intents start a load, taking
     * the query text as the new filter with the field currently selected.
     */
    public void handleIntent(Intent intent) {
        if (intent != null) { // Get the intent, verify the action and get the query
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                filter = intent.getStringExtra(SearchManager.QUERY);
                loadProducts(100, 0, true);
            }
        }
    }

    private void loadProducts(Integer top, Integer skip, final boolean shouldLoadProducers) {
        if (shouldLoadProducers)
            selectedProducersId.clear(); // the producers, and their selection, are loaded anew
        // The response object is read as a boolean; only true clears loadingData and refreshes the
        // counts, while the list is refreshed in every case.
        State.Instance.loadProductsView(this, top, skip, productFamilyId, productSubfamilyId, sortString, filter, field, selectedProducersId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                adapter.notifyDataSetChanged();
                if (object != null && (boolean) object) {
                    loadingData = false;
                    setProductsAndFiltersCount();
                }

                // Producers are requested only after the products response, so their list and the
                // producer selection are reset after the product request has been sent with the
                // old selection cleared.
                if (shouldLoadProducers)
                    loadProducers();
            }

            @Override
            public void onError(String message) {
                loadingData = false;
                adapter.notifyDataSetChanged();
                Util.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
            }
        });
    }

    private void loadProducers() {
        // The filter control stays disabled until the producers arrive, and remains disabled if
        // their request fails.
        clFilter.setEnabled(false);
        resetProducers();

        State.Instance.loadProducersView(this, productFamilyId, productSubfamilyId, filter, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                if (object != null) {
                    // The new producers are appended to the list emptied by resetProducers, then
                    // the counts and the dialog arrays are built from them.
                    availableProducers.addAll((List<ProducerView>) object);
                    setProductsAndFiltersCount();
                    clFilter.setEnabled(true);
                    fillAvailableProducersStringsList();
                } else
                    Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String message) {
                Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Fills the filter header: the product count with singular or plural label, and the number of
     * selected producers. Example: one selected producer gives "1" with the singular filter label;
     * none gives the plain filter label.
     */
    private void setProductsAndFiltersCount() {
        int productsCount = getProductsCount();
        if (productsCount == 1)
            tvFilterSubtitle.setText(productsCount + " " + getString(R.string.GeneralProduct));
        else
            tvFilterSubtitle.setText(productsCount + " " + getString(R.string.GeneralProducts));

        int filtersCount = selectedProducersId.size();
        if (filtersCount > 0) {
            if (filtersCount == 1)
                tvFilterTitle.setText(filtersCount + " " + getString(R.string.GeneralFilter));
            else
                tvFilterTitle.setText(filtersCount + " " + getString(R.string.GeneralFilters));
        } else
            tvFilterTitle.setText(getString(R.string.GeneralFilter));
    }

    private void fillAvailableProducersStringsList() {
        // Rebuilds the dialog labels as name followed by the product count in brackets, e.g. a
        // producer with 12 products shows as its name and "(12)", and starts every box unchecked.
        availableProducersStrings = new String[availableProducers.size()];
        selectedProducers = new boolean[availableProducers.size()];
        for (int i = 0; i < availableProducers.size(); i++) {
            availableProducersStrings[i] = availableProducers.get(i).ProducerName + "(" + availableProducers.get(i).CountProducts + ")";
            selectedProducers[i] = false;
        }
    }

    /**
     * Sums the product counts of the selected producers, or of all producers when none are
     * selected. Example: producers with 5, 3 and 2 products give 10 with no selection and 7 with
     * the first and third selected; a selected id missing from the list adds nothing.
     */
    private int getProductsCount() {
        int productsCount = 0;
        if (selectedProducersId.size() > 0) {
            for (Integer selectedProducerId : selectedProducersId)
                for (ProducerView producer : availableProducers)
                    if (producer.ProducerId.equals(selectedProducerId)) {
                        productsCount += producer.CountProducts;
                        break;
                    }
        } else
            for (ProducerView producerView : availableProducers)
                productsCount += producerView.CountProducts;

        return productsCount;
    }

    /**
     * Empties the producer list and selection and shows "..." until loadProducers receives the new
     * producers.
     */
    private void resetProducers() {
        availableProducers.clear();
        availableProducersStrings = null;
        selectedProducersId.clear();
        selectedProducers = null;
        tvFilterTitle.setText(getString(R.string.GeneralFilter));
        tvFilterSubtitle.setText("...");
    }
}
