/*
 * Shows work orders from the shared State.Instance.workOrders list through WorkOrdersAdapter,
 * loading them in pages. A Contact passed in the arguments narrows loads to that contact, puts the
 * contact's name in the action bar subtitle, shows the add button and leaves out the search menu;
 * without one, a search intent's query becomes the filter for every load. onResume and closing the
 * search load the first 100 orders, and scrolling to the end requests 20 more after those already
 * held, with loadingData holding back further page requests while one is pending.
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
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.example.bbc.adapters.WorkOrdersAdapter;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.Searchable;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WorkOrdersFragment extends Fragment implements Searchable, AbsListView.OnScrollListener {

    Activity activity;
    View view;
    ListView lvWorkOrders;
    WorkOrdersAdapter adapter;
    FloatingActionButton fabAddWorkOrder;
    public SearchView searchView;
    /**
     * Set when a scroll load starts and cleared on error or when a load reports true; while set,
     * onScroll starts no further page.
     */
    boolean loadingData = false;
    /**
     * Search query applied as the filter on every load; null means unfiltered.
     */
    String filterString;
    Contact contact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        activity.setTitle(R.string.GeneralOrders);
        setHasOptionsMenu(true);
        // Runs before the arguments are read; it only stores the query, which the first load in
        // onResume then uses.
        this.handleIntent(activity.getIntent());

        Bundle bundle = this.getArguments();
        if ( bundle != null ) {
            // Expects a Serializable Contact under the key Contact; missing arguments or a missing
            // key leave contact null and the fragment in general mode.
            contact = (Contact) bundle.getSerializable("Contact");
        }
        if (contact != null  ) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if (appCompatActivity != null) {
                appCompatActivity.getSupportActionBar().setSubtitle(contact.getFullName());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_work_orders, container, false);
        bindControls();
        setAdapters();
        setListeners();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search menu is only offered when no contact was passed in.
        if( contact == null ) {
            inflater.inflate(R.menu.search_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_search);
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            this.searchView = (SearchView) menuItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            searchView.setOnCloseListener(this);
            searchView.setOnQueryTextListener(this);
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the start each time the fragment resumes, so coming back from another
        // screen shows fresh data.
        loadWorkOrders(100, 0);
    }

    private void bindControls() {
        lvWorkOrders = view.findViewById(R.id.lvWorkOrders);
        fabAddWorkOrder = view.findViewById(R.id.fabAddWorkOrder);
        if( contact == null ) {
            // The add button stays visible only when the list belongs to a contact.
            fabAddWorkOrder.setVisibility(View.GONE);
        }
    }

    private void setAdapters() {
        adapter = new WorkOrdersAdapter(activity);
        lvWorkOrders.setAdapter(adapter);
    }

    private void setListeners() {
        lvWorkOrders.setOnScrollListener(this);
    }

    private void loadWorkOrders(int count, int skip) {
        String contactId = null;
        if( contact != null ) {
            // ContactId is turned into a string here, so it must be set whenever a contact is
            // present.
            contactId = contact.ContactId.toString();
        }
        State.Instance.loadWorkOrders(activity, contactId, count, skip, this.filterString, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                adapter.notifyDataSetChanged();
                if (object != null && (Boolean) object) {  // an empty page ends the paging until a load from the start
                    loadingData = false;
                }
            }

            @Override
            public void onError(String message) {
                // Clearing the flag on error lets the next scroll retry the same page; the toast
                // shows a generic message rather than the loader's text.
                loadingData = false;
                adapter.notifyDataSetChanged();
                Util.showToastMessage(activity.getApplicationContext(), activity.getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
            }
        });
    }

    public void handleIntent(Intent intent) {
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            this.filterString = intent.getStringExtra(SearchManager.QUERY);
        }
    }

    @Override
    public boolean onClose() {
        // Clears the activity's intent so a later handleIntent(activity.getIntent()) in onCreate
        // finds no search action and does not apply the old query again.
        activity.setIntent(null);
        filterString = null;
        // Reloads the first 100 orders without a filter once the search is dismissed.
        loadWorkOrders(100, 0);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Queries under three characters are swallowed by returning true; longer ones return false
        // so the SearchView sends the search intent.
        if( query.length() < 3 ) {
            // do nothing
            return true;
        }
        searchView.clearFocus();
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Ignores scroll events from any list other than the work orders list.
        if( view.getId() == R.id.lvWorkOrders ) {
            // Asks for more only when the last visible row reaches the end of the data, at least
            // one full first page of 100 is held, and no page is pending. Example: 100 orders with
            // rows 90 to 99 visible gives 90 + 10 >= 100, so 20 are requested after skipping 100.
            if( (firstVisibleItem + visibleItemCount) >= State.Instance.workOrders.size() && State.Instance.workOrders.size() >= 100 && !loadingData  ) {
                // Set before the call so the stream of scroll events during the request starts no
                // duplicate load.
                loadingData = true;
                loadWorkOrders(20, State.Instance.workOrders.size());
            }
        }
    }
}
