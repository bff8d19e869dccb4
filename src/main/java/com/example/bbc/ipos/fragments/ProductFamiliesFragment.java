/*
 * Shows the named product families held in State.Instance.productFamilies as a plain text list and
 * routes the user onward from it. onCreateView starts a load of the families, and requestListener
 * rebuilds the name list and refreshes the adapter when that load succeeds. Tapping a row maps the
 * displayed index back to the full family list and opens the subfamilies screen for that family. A
 * search started from the action bar comes back as a search intent in handleIntent, which opens
 * the products screen with the query and the field picked in the tab strip.
 */
package com.example.bbc.ipos.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.example.bbc.dataModels.ProductFamily;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.Searchable;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.activities.BarcodeScannerActivity;
import com.example.bbc.ipos.activities.ProductSubfamiliesActivity;
import com.example.bbc.ipos.activities.ProductsActivity;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ProductFamiliesFragment extends Fragment implements  AdapterView.OnItemClickListener,
        Searchable, View.OnClickListener, TabLayout.OnTabSelectedListener {

    View view;
    Activity activity;
    ListView lvProductFamilies;
    public SearchView searchView;
    TabLayout tlSearchField;
    /**
     * Backing list of the ArrayAdapter; it is cleared and refilled in place, so the adapter keeps
     * reading the same list object and only needs notifyDataSetChanged.
     */
    List<String> productFamiliesName = new ArrayList<>();
    ArrayAdapter<String> adapter;
    /**
     * Field sent along with a search; tab selection switches it between Name, Code and
     * DefaultBarcode, and it stays Name until a tab is chosen.
     */
    String field = "Name";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        activity.setTitle(R.string.GeneralProducts);
        setHasOptionsMenu(true);
        // When the hosting activity was started by a search intent, the query is forwarded
        // straight to the products screen.
        this.handleIntent(activity.getIntent());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_product_family, container, false);
        bindControls();
        setAdapters();
        setListeners();

        // The loaded families land in the shared State list, which requestListener reads back on
        // success.
        State.Instance.loadProductFamilies(activity, null, requestListener);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.products_families_fragment_menu, menu);
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        this.searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSearchClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_scanner) {
            Intent intent = new Intent(activity.getApplicationContext(), BarcodeScannerActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Takes keyboard focus off an open search field before leaving this screen.
        if( !this.searchView.isIconified() ) {
            this.searchView.clearFocus();
        }
        // Rows show only named families, so position is pushed past every unnamed family at or
        // before it to reach its index in the full list. Example: families A, empty, B and a tap
        // on row 1: i=0 changes nothing, i=1 raises position to 2, i=2 sees B, so index 2 (B) is
        // opened.
        for (int i = 0; i <= position && i < State.Instance.productFamilies.size(); i++) { // the list shows only the named ones
            String name = State.Instance.productFamilies.get(i).Name;
            if (name == null || name.isEmpty()) position++;
        }
        if( State.Instance.productFamilies.size() >= position ) {
            ProductFamily productFamily = State.Instance.productFamilies.get(position);
            Intent intent = new Intent(activity.getApplicationContext(), ProductSubfamiliesActivity.class);
            // The whole ProductFamily object travels in the intent under the key ProductFamily,
            // for the subfamilies screen to read.
            intent.putExtra("ProductFamily", productFamily);
            startActivity(intent);
        }
    }

    private void bindControls() {
        lvProductFamilies = view.findViewById(R.id.lvProductFamilies);
        tlSearchField = view.findViewById(R.id.tlSearchField);
    }

    private void setAdapters() {
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, productFamiliesName);
        lvProductFamilies.setAdapter(adapter);
    }

    private void setListeners() {
        lvProductFamilies.setOnItemClickListener(this);
        tlSearchField.addOnTabSelectedListener(this);
    }

    /**
     * Created with the fragment instance, so it already exists when onCreateView hands it to the
     * load.
     */
    OnRequestListener requestListener = new OnRequestListener() {
        @Override
        public void onSuccessfulResponse(Object object, State.RequestType requestType) {
            // The response object is ignored; names are rebuilt from the shared State list, so the
            // adapter shows its current contents.
            fillProductFamiliesName();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String message) {
            // Shows the loader's own error text as a long toast and leaves the displayed list as
            // it was.
            Util.showToastMessage(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
        }
    };

    /**
     * Skips families with a null or empty Name, which is why onItemClick has to shift its
     * position; a null family list leaves the display empty.
     */
    private void fillProductFamiliesName() {
        productFamiliesName.clear();
        if( State.Instance.productFamilies != null ) {
            for (ProductFamily productFamily : State.Instance.productFamilies) {
                if (productFamily.Name != null && !productFamily.Name.isEmpty()) {
                    productFamiliesName.add(productFamily.Name);
                }
            }
        }
    }

    @Override
    public boolean onClose() {
        // Hides the field tabs that onClick revealed; returning false lets the SearchView carry
        // out its own close handling.
        tlSearchField.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the query as handled, so a query under three characters, such as
        // "ab", starts no search; returning false lets the SearchView send its search intent,
        // which ends in handleIntent.
        if( query.length() < 3 ) {
            // do nothing
            return true;
        }
        searchView.clearFocus();
        return false;
    }

    public void handleIntent(Intent intent) {
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String filterString = intent.getStringExtra(SearchManager.QUERY);
            Intent productsIntent = new Intent(activity.getApplicationContext(), ProductsActivity.class);
            productsIntent.putExtra("Filter", filterString);
            productsIntent.putExtra("Field", this.field);
            startActivity(productsIntent);
        }
    }

    @Override
    public void onClick(View v) {
        // Registered through setOnSearchClickListener, so this fires when the search icon is
        // tapped and reveals the tabs for choosing the search field.
        if( v == this.searchView ) {
            tlSearchField.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions must match the layout's tab order: 0 Name, 1 Code, 2 DefaultBarcode; any
        // other position keeps the previous field.
        if( tab.getPosition() == 0 ) {
            this.field = "Name";
        } else if( tab.getPosition() == 1 ) {
            this.field = "Code";
        } else if( tab.getPosition() == 2 ) {
            this.field = "DefaultBarcode";
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
