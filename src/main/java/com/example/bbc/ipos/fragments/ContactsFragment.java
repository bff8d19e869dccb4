/*
 * Shows a paged, searchable list of the contacts held in State.Instance.contacts, and either opens
 * a contact's details screen or, when started to pick a contact, hands the chosen one back to the
 * calling activity. onCreate reads the launching intent to set the search filter or the picking
 * mode. onResume loads the first 100 rows, and onScroll asks for pages of 20 more as the end of
 * the list comes into view; loadingData keeps those requests from overlapping until
 * requestListener reports a page. A long press reveals that row's delete button, tracked in
 * currentDeleteButton, and clicks, search focus and back presses hide it again. In picking mode
 * with the invoicing check on, the freshly loaded contact passes through warning and confirmation
 * dialogs before it is returned.
 */
package com.example.bbc.ipos.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.example.bbc.adapters.ContactsAdapter;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.interfaces.ListViewEventListener;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.Searchable;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.activities.IndividualPersonDetailsActivity;
import com.example.bbc.ipos.activities.IndividualPersonEditActivity;
import com.example.bbc.ipos.activities.LegalPersonDetailsActivity;
import com.example.bbc.ipos.activities.LegalPersonEditActivity;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Serves as its own search, scroll, row click, row long-click and add-button listener, so each
 * callback below is wired to this instance.
 */
public class ContactsFragment extends Fragment implements
        Searchable,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        View.OnClickListener {
    /**
     * Cached in onCreate and used by every callback below as the context, for dialogs and for
     * setting the result.
     */
    Activity activity;
    ContactsAdapter adapter;

    //controls
    View view;
    FloatingActionButton fabAddContacts;
    ListView lvContacts;
    /**
     * The single delete button now shown, or null when none is. hideDeleteButton needs it
     * non-null, which is why every caller checks first.
     */
    Button currentDeleteButton;

    //activity intents codes
    int EDIT_CONTACT = 1;
    //prevents overlapping page loads
    boolean loadingData = false;

    ///Search
    String filterString = null;
    /**
     * Assigned only in onCreateOptionsMenu.
     */
    public SearchView searchView;

    //if this activity is opened to choose a contact, then it returns the chosen contact
    boolean shouldReturnContact = false;
    /**
     * Read only when shouldReturnContact is also true.
     */
    boolean shouldCheckIfContactIsValidForInvoicing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        activity.setTitle(R.string.GeneralContacts);

        setHasOptionsMenu(true);
        // Runs before the first onResume, so a search query from the intent is already in
        // filterString when the first page loads.
        handleIntent(activity.getIntent());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_contacts, container, false);
        // bindControls must run first, because setAdapters and setListeners both use lvContacts.
        bindControls();
        setAdapters();
        setListeners();
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads from offset 0 on every resume, for example after coming back from a details or
        // edit screen, so the list reflects changes made there.
        State.Instance.loadContacts(activity, 100, 0, filterString, requestListener);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.menu_search);
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

        // The fragment is passed as the close and query listener because it implements Searchable.
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the search box dismisses any open delete button.
                if(currentDeleteButton!=null)
                    hideDeleteButton();
            }
        });
    }

    ///////////////////////////// BINDING /////////////////////////

    private void bindControls() {
        fabAddContacts = (FloatingActionButton) view.findViewById(R.id.fabAddContacts);
        lvContacts = (ListView) view.findViewById(R.id.lvContacts);
    }

    private void setAdapters() {
        adapter = new ContactsAdapter(activity, listViewEventListener);
        lvContacts.setAdapter(adapter);
    }

    private void setListeners() {
        lvContacts.setOnItemLongClickListener(this);
        lvContacts.setOnItemClickListener(this);
        lvContacts.setOnScrollListener(this);
        fabAddContacts.setOnClickListener(this);
    }

    ///////////////////////// SEARCH //////////////////////////
    @Override
    public boolean onClose() {
        // Clearing the activity's intent and the filter makes the reload below return the first
        // 100 unfiltered rows. Returning false keeps SearchView's default close behaviour.
        activity.setIntent(null);
        filterString = null;
        State.Instance.loadContacts(activity, 100, 0, filterString, requestListener);
        return false;
    }
    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false means typing does no live filtering; only a submitted query changes the
        // list.
        return false;
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // A query under 3 characters returns true, which marks the submit as handled, so no search
        // intent is sent. Longer queries return false, and SearchView sends its search intent,
        // which handleIntent reads as ACTION_SEARCH.
        if(query.length()<3)
            return true;

        searchView.clearFocus();
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    @Override
    public void onScroll(AbsListView listView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        if (listView.getId() == R.id.lvContacts) {
            // Example: with 100 rows loaded and rows 90 to 99 on screen, 90 + 10 >= 100, so 20
            // more are requested from offset 100. A list holding fewer than 100 rows never
            // requests more.
            if(State.Instance!=null && (firstVisibleItem + visibleItemCount >= State.Instance.contacts.size()) && State.Instance.contacts.size()>=100)
            {
                // last item is visible.
                if(!loadingData) {
                    loadingData = true;
                    State.Instance.loadContacts(activity, 20, State.Instance.contacts.size(), filterString, requestListener);
                }
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While a delete button is shown, a row click only hides it and opens nothing.
        if(currentDeleteButton!=null)
            hideDeleteButton();
        else {
            if (!searchView.isIconified())
                searchView.clearFocus();

            // Skips positions beyond the rows loaded so far.
            if(State.Instance.contacts.size() > position) {
                final Contact contact = State.Instance.contacts.get(position);

                if (shouldReturnContact) {
                    // In picking mode the contact is fetched again by id, and the fetched record,
                    // not the list row, is checked and returned.
                    State.Instance.loadContact(activity, contact.ContactId.toString(), new OnRequestListener() {
                        @Override
                        public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                            if (object != null) {
                                Contact loadedContact = (Contact) object;
                                // Checks run in this order: missing invoicing data blocks first,
                                // then a missing destination code warns, and only then is
                                // confirmation asked.
                                if (shouldCheckIfContactIsValidForInvoicing) {
                                    if (!loadedContact.isValidForInvoicing())
                                        showAlertContactIsMissingInfoForInvoicing(loadedContact);
                                    else if(loadedContact.isEIDestinationCodeMissing())
                                        showAlertEIDestinationCodeMissing(loadedContact);
                                    else
                                        //It is valid for invoicing, so ask for confirmation
                                        showAlertCheckIfUserWantsToCreateInvoiceForContact(loadedContact);
                                }
                                else
                                    returnContact(loadedContact);
                            } else
                                Util.showToastMessage(activity.getApplicationContext(), activity.getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                        }
                        @Override
                        public void onError(String errorMessage) {
                            Util.showToastMessage(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
                        }
                    });
                } else {
                    Intent intent;
                    // A null IsLegalPerson is treated as an individual person.
                    if (contact.IsLegalPerson != null && contact.IsLegalPerson) {
                        intent = new Intent(activity.getApplicationContext(), LegalPersonDetailsActivity.class);
                        intent.putExtra("ContactId", contact.ContactId.toString());
                        startActivity(intent);
                    } else {
                        intent = new Intent(activity.getApplicationContext(), IndividualPersonDetailsActivity.class);
                        intent.putExtra("ContactId", contact.ContactId.toString());
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Offers to edit the contact, or to skip the warning and go on to the invoice confirmation.
     */
    private void showAlertEIDestinationCodeMissing(final Contact contact) {
        Util.showCustomAlert(activity,
                getString(R.string.GeneralWarning),
                getString(R.string.DestinationCodeMissing),
                getString(R.string.GeneralEditContact),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToEditContactActivity(contact);
                    }
                },
                getString(R.string.GeneralContinueAnyway),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showAlertCheckIfUserWantsToCreateInvoiceForContact(contact);
                    }
                });
    }

    private void showAlertCheckIfUserWantsToCreateInvoiceForContact(final Contact contact) {
        // Legal persons are identified by VAT number and everyone else by fiscal code, and this
        // text is shown in the confirmation.
        String contactCode;
        if(contact.IsLegalPerson)
            contactCode = getString(R.string.GeneralVatNumber)+": "+contact.VatCode;
        else
            contactCode = getString(R.string.GeneralFiscalCode)+": "+contact.FiscalCode;
        Util.showCustomAlert(activity,
                getString(R.string.GeneralInformation),
                getString(R.string.ContactsActivityCreateInvoiceForContact, contactCode),
                getString(R.string.GeneralYes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnContact(contact);
                    }
                },
                getString(R.string.GeneralNo),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Sends the contact back under the "Contact" extra with RESULT_OK and closes the host
     * activity, ending the picking flow.
     */
    private void returnContact(Contact contact) {
        Intent intent = new Intent();
        intent.putExtra("Contact", contact);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Offers to edit the contact or cancel. Cancel does nothing and leaves the list open.
     */
    private void showAlertContactIsMissingInfoForInvoicing(final Contact contact) {
        Util.showCustomAlert(activity,
                getString(R.string.GeneralWarning),
                getString(R.string.ContactIsInvalidForInvoicing, contact.getFullName()),
                getString(R.string.GeneralEditContact),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToEditContactActivity(contact);
                    }
                },
                getString(R.string.GeneralCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Opens the editor that matches the contact type, for a result under EDIT_CONTACT. When the
     * user comes back, onResume reloads the list.
     */
    private void goToEditContactActivity(Contact contact) {
        Intent intent;
        if (contact.IsLegalPerson) {
            intent = new Intent(activity, LegalPersonEditActivity.class);
            intent.putExtra("Contact", contact);
            startActivityForResult(intent, EDIT_CONTACT);
        } else {
            intent = new Intent(activity, IndividualPersonEditActivity.class);
            intent.putExtra("Contact", contact);
            startActivityForResult(intent, EDIT_CONTACT);
        }
    }

    /**
     * Only the add button is registered for this. It hides any delete button, then asks which
     * contact type to create.
     */
    @Override
    public void onClick(View v) {
        if(currentDeleteButton!=null)
            hideDeleteButton();

        Util.showCustomAlert(activity, getString(R.string.app_name), getString(R.string.GeneralChooseContactType), true,
                getString(R.string.GeneralIndividualPerson), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity.getApplicationContext(),
                                IndividualPersonEditActivity.class);
                        // Both choices open the editor with IsNew set and an empty Contact.
                        intent.putExtra("IsNew", true);
                        intent.putExtra("Contact", new Contact());
                        startActivity(intent);
                    }
                }, getString(R.string.GeneralLegalPerson), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity.getApplicationContext(),
                                LegalPersonEditActivity.class);
                        intent.putExtra("IsNew", true);
                        intent.putExtra("Contact", new Contact());
                        startActivity(intent);
                    }
                }
        );
    }

    //When the activity is called from the actionbar search
    public void handleIntent(Intent intent) {
        // A null intent changes nothing. A search intent sets only the filter, and leaves both
        // picking flags at false. Any other intent sets the picking flags, each defaulting to
        // false.
        if(intent!=null) {
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                filterString = intent.getStringExtra(SearchManager.QUERY);
            } else {
                //When the activity is called to choose a contact
                shouldReturnContact = intent.getBooleanExtra("ShouldReturnContact", false);
                shouldCheckIfContactIsValidForInvoicing = intent.getBooleanExtra("ShouldCheckIfContactIsValidForInvoicing", false);
            }
        }
    }

    /**
     * Shared by the first-page load, the reloads and the page-by-page scroll loads.
     */
    OnRequestListener requestListener = new OnRequestListener() {
        @Override
        public void onSuccessfulResponse(Object object, State.RequestType requestType) {
            // Notifies the adapter on every successful response, including empty pages.
            adapter.notifyDataSetChanged();
            // an empty page (false) ends the paging: it stays set until a load from the start brings rows
            if(object != null && (Boolean) object)
                loadingData = false;
        }

        @Override
        public void onError(String errorMessage) {
            // An error releases the paging lock, so scrolling to the end can try that page again.
            loadingData = false;
            adapter.notifyDataSetChanged();
            Util.showToastMessage(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if(currentDeleteButton!=null)
                hideDeleteButton();

            // The row's ViewHolder supplies its delete button, which is shown and tagged with the
            // row position. Any failure here is shown as a toast.
            ContactsAdapter.ViewHolder holder = (ContactsAdapter.ViewHolder) view.getTag();
            currentDeleteButton = holder.btDelete;
            currentDeleteButton.setVisibility(View.VISIBLE);
            currentDeleteButton.setTag(position);
        }catch (Exception ex){ Util.showToastMessage(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT);}
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    /**
     * The adapter reports delete taps here with the row position.
     */
    ListViewEventListener listViewEventListener = new ListViewEventListener() {
        @Override
        public void onDeleteButtonClick(final int position) {
            // On success only that index is removed from the local list and the adapter is
            // notified; nothing is reloaded. On failure, closing the alert hides the button.
            State.Instance.deleteContact(activity, State.Instance.contacts.get(position), new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                    if(currentDeleteButton!=null)
                        hideDeleteButton();
                    State.Instance.contacts.remove(position);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(String errorMessage) {
                    Util.showSimpleAlert(activity, getString(R.string.GeneralError),
                                getString(R.string.ContactsActivityDeleteContactError),
                                (dialog, which) -> {
                                    if(currentDeleteButton!=null)
                                        hideDeleteButton();
                                });
                }
            });
        }
    };

    /**
     * Returns true when the back press was used here to hide a delete button, and false to leave
     * it to the host.
     */
    public boolean onBackPressed() {
        if(currentDeleteButton!=null) {
            hideDeleteButton();
            return true;
        }
        return false;
    }

    /**
     * Callers must check that currentDeleteButton is not null; afterwards it is null again.
     */
    private void hideDeleteButton() {
        currentDeleteButton.setVisibility(View.GONE);
        currentDeleteButton.setTag(null);
        currentDeleteButton = null;
    }
}
