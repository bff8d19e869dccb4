/*
 * Lists the named subfamilies of a product family passed in the intent and opens ProductsActivity
 * for a tapped subfamily or for a search. onCreate reads the family, sets it as the title and asks
 * State to load its subfamilies; requestListener then rebuilds the name list that backs the
 * ListView. Opening the SearchView shows a tab strip that chooses the search field, and closing
 * the SearchView hides it. Submitted queries come back as ACTION_SEARCH intents, through onCreate
 * or onNewIntent, and handleIntent forwards the filter, the family and the field to
 * ProductsActivity.
 */
package com.example.bbc.ipos.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.example.bbc.dataModels.ProductFamily;
import com.example.bbc.dataModels.ProductSubfamily;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.Searchable;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ProductSubfamiliesActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener, Searchable, View.OnClickListener, TabLayout.OnTabSelectedListener {

    ListView lvProductSubfamilies;
    TabLayout tlSearchField;
    ArrayAdapter<String> adapter;
    SearchView searchView;
    ProductFamily productFamily;
    /**
     * Set only by onTabSelected, so it stays null until the user selects a tab, and the Field
     * extra is then null.
     */
    String field;

    List<String> productSubfamiliesName = new ArrayList<>();

    /**
     * Shared by every subfamily load: on success it rebuilds the names and refreshes the list; on
     * error it only shows the message.
     */
    OnRequestListener requestListener = new OnRequestListener() {
        @Override
        public void onSuccessfulResponse(Object response, State.RequestType requestType) {
            fillProductSubfamiliesName();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String errorMessage) {
            Util.showToastMessage(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_subfamilies);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindControls();

        //Get data from the previous activity
        Intent intent = getIntent();
        productFamily = (ProductFamily) intent.getSerializableExtra("ProductFamily");

        // The title is replaced only when the family has a non-empty name.
        if(productFamily != null && productFamily.Name != null && !productFamily.Name.isEmpty()){
            setTitle(productFamily.Name);
        }

        // Without a family or family id nothing is loaded and the list stays empty.
        if(productFamily != null && productFamily.ProductFamilyId != null){
            State.Instance.loadProductSubfamilies(this, productFamily.ProductFamilyId, null, requestListener);
        }

        handleIntent(getIntent());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        //Configuring SearchView
        SearchManager searchManager =  (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo( searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSearchClickListener(this);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindControls(){
        lvProductSubfamilies = (ListView) findViewById(R.id.lvProductSubfamilies);
        lvProductSubfamilies.setOnItemClickListener(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, productSubfamiliesName);
        lvProductSubfamilies.setAdapter(adapter);

        tlSearchField = (TabLayout) findViewById(R.id.tlSearchField);
        tlSearchField.addOnTabSelectedListener(this);
    }

    private void fillProductSubfamiliesName(){
        //Fill product subfamily names
        productSubfamiliesName.clear();
        if(State.Instance.productSubfamilies != null){
            for (ProductSubfamily productSubfamily: State.Instance.productSubfamilies) {
                if(productSubfamily.Name != null && !productSubfamily.Name.isEmpty()){
                    productSubfamiliesName.add(productSubfamily.Name);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clears focus from an expanded search field before navigating.
        if(!searchView.isIconified()){
            searchView.clearFocus();
        }

        // The list omits unnamed subfamilies, so each unnamed entry at or before the tapped row
        // shifts the index by one. Example: with [A, "", B], tapping row 1 (B) visits i=0 (A,
        // named) and i=1 ("" raises position to 2), then i=2 is B and the loop stops, so get(2)
        // returns B.
        for(int i = 0; i <= position && i < State.Instance.productSubfamilies.size(); i++){ //the list shows only the named ones
            String name = State.Instance.productSubfamilies.get(i).Name;
            if(name == null || name.isEmpty()) position++;
        }
        if(State.Instance.productSubfamilies.size() > position){
            ProductSubfamily productSubfamily = State.Instance.productSubfamilies.get(position);

            Intent intent = new Intent(getApplicationContext(), ProductsActivity.class);
            intent.putExtra("ProductFamily", productFamily);
            intent.putExtra("ProductSubfamily", productSubfamily);
            startActivity(intent);
        }
    }

    @Override
    public boolean onClose() {
        tlSearchField.setVisibility(View.GONE);
        // Returning false keeps the SearchView's default close behavior.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled, so no search is launched: "ab" is ignored
        // while "abc" proceeds. Returning false lets the SearchView send the search intent.
        if(query.length() < 3){
            return true;
        }
        searchView.clearFocus();
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the search icon reveal the field tabs.
        if(v == searchView){
            tlSearchField.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions 0, 1 and 2 choose the field passed to ProductsActivity; any other position
        // leaves field unchanged.
        if(tab.getPosition() == 0){
            field = "Name";
        }
        else if(tab.getPosition() == 1){
            field = "Code";
        }
        else if(tab.getPosition() == 2){
            field = "DefaultBarcode";
        }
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
        // setIntent makes later getIntent calls return the search intent rather than the one that
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    public void handleIntent(Intent intent) {
        // Only search intents are forwarded; the family intent from onCreate passes through this
        // check without effect.
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String filter = intent.getStringExtra(SearchManager.QUERY);
            Intent intentProducts = new Intent(getApplicationContext(), ProductsActivity.class);
            intentProducts.putExtra("Filter", filter);
            intentProducts.putExtra("ProductFamily", productFamily);
            intentProducts.putExtra("Field", field);
            startActivity(intentProducts);
        }
    }
}
