/*
 * Shows one customer's record. It loads the contact by the id passed in the intent and fills the
 * detail fields. Each time the screen resumes, it requests document and appointment counts,
 * receipts, work orders, the latest clinical status and bestsellers, and writes each result into
 * its own views. Receipts and work orders are read back from the shared State.Instance lists
 * rather than from the callback payload, and the bestseller list feeds a pie chart through
 * ContactPieChartAdapter. Taps on buttons, cards and pie slices open related screens with the
 * contact as an extra, and the edit menu item brings an edited contact back through
 * onActivityResult. When opened with ParentActivity "ShoppingCart", child screens get their menu
 * items turned off and an edited contact is copied into the State transaction fields.
 */
package com.example.bbc.ipos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.dalvotix.dxcharts.PieChart;
import com.dalvotix.dxcharts.SelectionAction;
import com.dalvotix.dxcharts.SelectionBehavior;
import com.dalvotix.dxcharts.SelectionChangedInfo;
import com.dalvotix.dxcharts.SelectionChangedListener;
import com.dalvotix.dxcharts.SelectionKind;
import com.dalvotix.dxcharts.SelectionMode;
import com.example.bbc.adapters.ContactPieChartAdapter;
import com.example.bbc.dataModels.ClinicalStatus;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.ContactBestseller;
import com.example.bbc.dataModels.Receipt;
import com.example.bbc.dataModels.WorkOrder;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Scheda Cliente
 */
public class IndividualPersonDetailsActivity extends BaseAppCompatActivity implements View.OnClickListener, SelectionChangedListener {

    //controls
    TextView tvFullName, tvBirthInfo, tvFiscalCode, tvStreetInfo, tvAddressInfo, tvCountry, tvMobile, tvEmail,
            tvMarketingNotification, tvMarketingAnalysis, tvSensitiveData, tvNotes;
    TextView tvTotalSalesLabel, tvTotalSales, tvAvgSalesLabel, tvAvgSales;
    TextView tvTotalWOLabel, tvTotalWO;
    TextView tvLastPrescriptionLabel, tvPrescriptionType, tvPrescriptionLengthType, tvPrescriptionDate;
    TextView tvAddedLabel, tvAddedDate;
    Button btDocuments, btAppointments;
    /**
     * For stores that are not optical clients, onCreate hides cvWorkOrders and cvPrescriptions and
     * removes the facing margins of cvSales and cvDetails; the casts there require these cards to
     * sit directly in a TableRow.
     */
    CardView cvContactDashboard, cvSales, cvWorkOrders, cvPrescriptions, cvDetails;
    PieChart pcSales;

    /**
     * Built anew by loadDataInChart on each bestseller load; onSelectionChanged asks it which
     * families belong to a tapped slice.
     */
    ContactPieChartAdapter adapter;

    /**
     * Read once from the "ContactId" extra in onCreate and passed to every State request on this
     * screen.
     */
    String contactId;
    /**
     * Null until loadContact succeeds, then replaced by the edited copy in onActivityResult; it is
     * the object sent as the "Contact" extra to every screen opened from here.
     */
    Contact contact;

    //variables
    int EDIT_FINISH_CODE = 1;
    /**
     * Set only when the "ParentActivity" extra equals "ShoppingCart"; it turns off menu items in
     * the receipt screens and makes an edit also update the contact held for the current
     * transaction.
     */
    boolean isStartedFromShoppingCart = false;

    //handlers

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_person_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Views must be bound before setListeners and the store layout changes below, which use
        // the fields that bindControls fills.
        bindControls();
        setListeners();

        //setup base on store
        if (!Settings.Instance.storeSetup.IsOpticalClient) {
            cvWorkOrders.setVisibility(View.GONE);
            cvPrescriptions.setVisibility(View.GONE);

            // With the middle cards gone, the end margin of the sales card and the start margin of
            // the details card are set to 0 so no gap remains between them; the cast throws
            // ClassCastException if the card's parent is not a TableRow.
            TableRow.LayoutParams cvSalesLayoutParams = (TableRow.LayoutParams) cvSales.getLayoutParams();
            cvSalesLayoutParams.setMarginEnd(0);
            cvSales.setLayoutParams(cvSalesLayoutParams);

            TableRow.LayoutParams cvDetailsLayoutParams = (TableRow.LayoutParams) cvDetails.getLayoutParams();
            cvDetailsLayoutParams.setMarginStart(0);
            cvDetails.setLayoutParams(cvDetailsLayoutParams);

            btAppointments.setVisibility(View.GONE);

        }

        Intent intent = getIntent();
        // A missing extra leaves contactId null, and that null is then passed as is to every
        // request.
        contactId = intent.getStringExtra("ContactId");

        //check if activity is started from the shopping cart
        String parentActivity = intent.getStringExtra("ParentActivity");
        // The null check comes first so a missing extra leaves the flag false instead of throwing
        // on equals.
        if (parentActivity != null)
            if (parentActivity.equals("ShoppingCart"))
                isStartedFromShoppingCart = true;

        // The contact itself is loaded only here; after an edit it is refreshed from the result in
        // onActivityResult rather than requested again.
        loadContact();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts and dashboard data are requested again on every resume, so changes made in the
        // screens opened from here show up when the user comes back; each call updates only its
        // own views.
        countDocuments();
        countAppointments();
        loadReceipts();
        loadWorkOrders();
        loadLastClinicalStatus();
        loadBestsellers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the edit menu whose btEdit item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int itemId = menuItem.getItemId();

        if (itemId == R.id.btEdit) {

            // Opens the editor in edit mode with the current contact; the request code lets
            // onActivityResult pick up the saved contact.
            Intent intent = new Intent(getApplicationContext(), IndividualPersonEditActivity.class);
            intent.putExtra("IsNew", false);
            intent.putExtra("Contact", contact);
            startActivityForResult(intent, EDIT_FINISH_CODE);
            return true;

        }

        if (itemId == android.R.id.home) {

            // The up arrow behaves like the back button; false is returned after the activity has
            // been asked to go back.
            onBackPressed();
            return false;

        }

        return super.onOptionsItemSelected(menuItem);
    }

    //my methods
    private void bindControls() {

        tvFullName = (TextView) findViewById(R.id.tvFullName);
        tvBirthInfo = (TextView) findViewById(R.id.tvBirthInfo);
        tvFiscalCode = (TextView) findViewById(R.id.tvFiscalCode);
        tvStreetInfo = (TextView) findViewById(R.id.tvStreetInfo);
        tvAddressInfo = (TextView) findViewById(R.id.tvAddressInfo);
        tvCountry = (TextView) findViewById(R.id.tvCountry);
        tvMobile = (TextView) findViewById(R.id.tvMobile);
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        tvMarketingNotification = (TextView) findViewById(R.id.tvMarketingNotification);
        tvMarketingAnalysis = (TextView) findViewById(R.id.tvMarketingAnalysis);
        tvSensitiveData = (TextView) findViewById(R.id.tvSensitiveData);
        tvNotes = (TextView) findViewById(R.id.tvNotes);

        btDocuments = (Button) findViewById(R.id.btDocuments);
        btAppointments = (Button) findViewById(R.id.btAppointments);

        cvContactDashboard = (CardView) findViewById(R.id.cvContactDashboard);
        cvSales = (CardView) findViewById(R.id.cvSales);
        cvWorkOrders = (CardView) findViewById(R.id.cvWorkOrders);
        cvPrescriptions = (CardView) findViewById(R.id.cvPrescriptions);
        cvDetails = (CardView) findViewById(R.id.cvDetails);

        tvTotalSalesLabel = (TextView) findViewById(R.id.tvTotalSalesLabel);
        tvTotalSales = (TextView) findViewById(R.id.tvTotalSales);
        tvTotalWOLabel = (TextView) findViewById(R.id.tvTotalWOLabel);
        tvTotalWO = (TextView) findViewById(R.id.tvTotalWO);

        tvLastPrescriptionLabel = (TextView) findViewById(R.id.tvLastPrescriptionLabel);
        tvPrescriptionType = (TextView) findViewById(R.id.tvPrescriptionType);
        tvPrescriptionLengthType = (TextView) findViewById(R.id.tvPrescriptionLengthType);
        tvPrescriptionDate = (TextView) findViewById(R.id.tvPrescriptionDate);

        tvAddedLabel = (TextView) findViewById(R.id.tvAddedLabel);
        tvAddedDate = (TextView) findViewById(R.id.tvAddedDate);
        tvAvgSalesLabel = (TextView) findViewById(R.id.tvAvgSalesLabel);
        tvAvgSales = (TextView) findViewById(R.id.tvAvgSales);

        pcSales = (PieChart) findViewById(R.id.pcSales);

    }

    private void setListeners() {

        // Documents, appointments and the three dashboard cards share onClick, which tells them
        // apart by view id; cvDetails gets no listener.
        btDocuments.setOnClickListener(this);
        btAppointments.setOnClickListener(this);
        cvPrescriptions.setOnClickListener(this);
        cvSales.setOnClickListener(this);
        cvWorkOrders.setOnClickListener(this);

        // Single point selection means a tap selects at most one slice, and onSelectionChanged
        // reads only the first selected index.
        pcSales.setSelectionMode(SelectionMode.SINGLE);
        pcSales.setSelectionKind(SelectionKind.POINT);
        pcSales.setSelectionChangedListener(this);

    }

    private void loadContact() {

        // Only a non-null result replaces the contact and fills the views; on error a long toast
        // shows the message and the fields stay as they were.
        State.Instance.loadContact(this, contactId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {

                if (object != null) {

                    contact = (Contact) object;
                    loadDataInControls();
                }
            }

            @Override
            public void onError(String message) {
                Util.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
            }
        });
    }

    private void loadDataInControls() {

        //data
        setTitle(contact.getFullName());
        tvFullName.setText(contact.getFullName());
        tvBirthInfo.setText(contact.getBirthInfo());
        tvFiscalCode.setText(contact.FiscalCode);
        tvStreetInfo.setText(contact.getStreetInfo());
        tvAddressInfo.setText(contact.getAddressInfo());
        tvCountry.setText(contact.getCountry());
        tvMobile.setText(contact.Mobile);
        tvEmail.setText(contact.Email);

        // Each consent flag is a nullable Boolean: true appends the Yes string, false the No
        // string, and null leaves the text view untouched, so an unknown answer is not shown as
        // No.
        if (contact.AuthMarketingNotifications != null) {
            if (contact.AuthMarketingNotifications)
                tvMarketingNotification.setText(getString(R.string.GeneralMarketingNotification) + " " + getString(R.string.GeneralYes));
            else
                tvMarketingNotification.setText(getString(R.string.GeneralMarketingNotification) + " " + getString(R.string.GeneralNo));
        }
        if (contact.AuthMarketingAnalysis != null) {
            if (contact.AuthMarketingAnalysis)
                tvMarketingAnalysis.setText(getString(R.string.GeneralMarketingAnalysis) + " " + getString(R.string.GeneralYes));
            else
                tvMarketingAnalysis.setText(getString(R.string.GeneralMarketingAnalysis) + " " + getString(R.string.GeneralNo));
        }
        if (contact.AuthSensitiveData != null) {
            if (contact.AuthSensitiveData)
                tvSensitiveData.setText(getString(R.string.GeneralSensitiveData) + " " + getString(R.string.GeneralYes));
            else
                tvSensitiveData.setText(getString(R.string.GeneralSensitiveData) + " " + getString(R.string.GeneralNo));
        }

        tvNotes.setText(contact.Notes);

        //created from, since
        tvAddedDate.setText(Util.dateToMaterialDesignString(contact.CreateTime, getApplicationContext()));

    }

    private void countDocuments() {

        // The result is cast to Integer; a null result leaves the button text as it was, while an
        // error falls back to the plain label. For example 3 gives the documents label followed by
        // " (3)", and 0 gives the plain label.
        State.Instance.countDocuments(this, contactId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {

                if (object != null) {

                    Integer numberOfDocs = (Integer) object;

                    //show the count only when there are documents
                    if (numberOfDocs > 0) btDocuments.setText(getString(R.string.GeneralDocuments) + " (" + numberOfDocs.toString() + ")");
                    else btDocuments.setText(getString(R.string.GeneralDocuments));

                }

            }

            @Override
            public void onError(String message) {
                btDocuments.setText(getString(R.string.GeneralDocuments));
            }
        });
    }

    private void countAppointments() {

        // Same pattern as countDocuments, applied to the appointments button: a null result leaves
        // the text alone and an error restores the plain label.
        State.Instance.countAppointments(this, contactId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {

                if (object != null) {

                    Integer numberOfAppointments = (Integer) object;

                    //show the count only when there are appointments
                    if (numberOfAppointments > 0) btAppointments.setText(getString(R.string.GeneralAppointments) + " (" + numberOfAppointments.toString() + ")");
                    else btAppointments.setText(getString(R.string.GeneralAppointments));

                }

            }

            @Override
            public void onError(String message) {
                btAppointments.setText(getString(R.string.GeneralAppointments));
            }
        });
    }

    private void loadLastClinicalStatus() {

        // A null result and an error are handled alike: type and date are cleared and the length
        // type is set to the GeneralNessuna string. Otherwise the three fields come from the
        // ClinicalStatus, with CreateTime formatted by Util.dateToMaterialDesignString.
        State.Instance.loadLastClinicalStatus(this, contactId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {

                if (object == null) {

                    tvPrescriptionType.setText(null);
                    tvPrescriptionLengthType.setText(getString(R.string.GeneralNessuna));
                    tvPrescriptionDate.setText(null);

                } else {

                    ClinicalStatus clinicalStatus = (ClinicalStatus) object;
                    tvPrescriptionType.setText(clinicalStatus.getPrescriptionsType(getApplicationContext()));
                    tvPrescriptionLengthType.setText(clinicalStatus.getDistanceType(getApplicationContext()));
                    tvPrescriptionDate.setText(Util.dateToMaterialDesignString(clinicalStatus.CreateTime, getApplicationContext()));

                }

            }

            @Override
            public void onError(String message) {

                tvPrescriptionType.setText(null);
                tvPrescriptionLengthType.setText(getString(R.string.GeneralNessuna));
                tvPrescriptionDate.setText(null);
            }
        });
    }

    private void loadWorkOrders() {

        // Every branch (success with true, success with false or null, and error) ends in loadWO,
        // which reads State.Instance.workOrders, so the card is redrawn from whatever that list
        // holds after the request.
        State.Instance.loadWorkOrders(this, contactId, 100, 0, null, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                if (object != null && (Boolean) object) {
                    loadWO();
                } else {
                    loadWO();
                }
            }

            @Override
            public void onError(String message) {
                loadWO();
            }
        });
    }

    private void loadWO() {

        //load total and label based on the pending and delivered work orders
        int numberOfPendingWO = 0;
        int numberOfDeliveredWO = 0;
        Double totalValuePendingWO = 0.0;
        Double totalValueDeliveredWO = 0.0;
        for (WorkOrder workOrder : State.Instance.workOrders) {

            if (workOrder.SaleState < 5) {
                numberOfPendingWO ++;
                totalValuePendingWO += workOrder.NetValueVatIncluded;
            } else {
                numberOfDeliveredWO ++;
                totalValueDeliveredWO += workOrder.NetValueVatIncluded;
            }

        }

        //set numberOfPendingWO or numberOfDeliveredWO
        if (numberOfPendingWO > 0) {

            //set label
            String label = getString(numberOfPendingWO == 1 ? R.string.GeneralNewOrder : R.string.GeneralNewOrders);
            label = numberOfPendingWO + " " + label.toLowerCase();
            tvTotalWOLabel.setText(label);

            //set total
            tvTotalWO.setText(Util.getPriceString(totalValuePendingWO));

        } else {

            // Delivered orders are shown only when nothing is pending, as the count followed by
            // the lower-cased singular or plural order label.
            if (numberOfDeliveredWO > 0) {

                //set label
                String label = numberOfDeliveredWO == 1 ? getString(R.string.GeneralOrder) : getString(R.string.GeneralOrders);
                label = numberOfDeliveredWO + " " + label.toLowerCase();
                tvTotalWOLabel.setText(label);

                //set total
                tvTotalWO.setText(Util.getPriceString(totalValueDeliveredWO));

            } else {

                // With no work orders at all, the plural label is shown with the GeneralNessun
                // string in place of a total.
                tvTotalWOLabel.setText(getString(R.string.GeneralOrders));
                tvTotalWO.setText(getString(R.string.GeneralNessun));

            }

        }
    }

    private void loadReceipts() {

        // The callback payload is ignored; the totals come from State.Instance.receipts, the same
        // list the cvSales click checks before opening the receipt list.
        State.Instance.loadReceiptsByContact(this, contactId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {

                //sum the receipts, applying the transaction sign when present
                Double sales = 0.0;
                // Receipts with a null TotalAmount add nothing to the sum but still count toward
                // the number of purchases and the average. For example, amounts 50.0 with sign 1,
                // 20.0 with sign -1 and 30.0 with no sign give 50 - 20 + 30 = 60.0, and over three
                // receipts the average is 20.0.
                for (Receipt receipt : State.Instance.receipts) {
                    if (receipt.TotalAmount != null) {
                        if (receipt.TransactionSign != null)
                            sales += receipt.TotalAmount * receipt.TransactionSign.intValue();
                        else
                            sales += receipt.TotalAmount;
                    }
                }

                //load sales
                if (State.Instance.receipts.size() > 0) {

                    //set label
                    String label = State.Instance.receipts.size() == 1 ? getString(R.string.GeneralPurchase) : getString(R.string.GeneralPurchases);
                    label = State.Instance.receipts.size() + " " + label.toLowerCase();
                    tvTotalSalesLabel.setText(label);

                    //set total
                    tvTotalSales.setText(Util.getPriceString(sales));
                    // The division runs only inside the size check above, so the average is never
                    // computed over an empty list.
                    tvAvgSales.setText(Util.getPriceString(sales / State.Instance.receipts.size()));

                }
                else {

                    // An empty list shows the plural label with GeneralNessuna for both total and
                    // average, the same as the error path.
                    tvTotalSalesLabel.setText(getString(R.string.GeneralPurchases));
                    tvTotalSales.setText(getString(R.string.GeneralNessuna));
                    tvAvgSales.setText(getString(R.string.GeneralNessuna));

                }

            }

            @Override
            public void onError(String message) {

                tvTotalSalesLabel.setText(getString(R.string.GeneralPurchases));
                tvTotalSales.setText(getString(R.string.GeneralNessuna));
                tvAvgSales.setText(getString(R.string.GeneralNessuna));


            }
        });
    }

    private void loadBestsellers() {

        // Errors are ignored here, so the chart keeps whatever it showed before.
        State.Instance.loadContactBestsellers(this, contactId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {

                if (object != null) {

                    // The payload is copied into a new ArrayList before it reaches the adapter;
                    // the cast from Object is unchecked.
                    List<ContactBestseller> contactBestsellers = new ArrayList<>((List<ContactBestseller>) object);
                    loadDataInChart(contactBestsellers);
                }
            }

            @Override
            public void onError(String message) {

            }

        });
    }

    private void loadDataInChart(List<ContactBestseller> contactBestsellers) {

        // removeAllSeries runs before addSeries so that loading again on each resume replaces the
        // slices instead of adding a second series; style, series and legend all come from the
        // same adapter so they stay in step.
        adapter = new ContactPieChartAdapter(this, contactBestsellers);
        pcSales.removeAllSeries();
        pcSales.setStyle(adapter.getStyle());
        pcSales.addSeries(adapter.getPieSeries());
        pcSales.setLegend(adapter.getLegend());
        // Selected slices are drawn hatched, matching the single point selection set in
        // setListeners.
        pcSales.setSelectionBehavior(SelectionBehavior.HATCH);
    }

    //listeners
    @Override
    public void onClick(View view) {

        Intent intent;
        // Each branch passes the current contact, which is still null if loadContact has not yet
        // succeeded.
        int id = view.getId();

        if (id == R.id.btDocuments) {
            //show documents associated with this contact
            intent = new Intent(this, DocumentsActivity.class);
            intent.putExtra("Contact", contact);
            startActivity(intent);
        } else if (id == R.id.btAppointments) {
            //show appointments for this contact
            intent = new Intent(this, AppointmentsActivity.class);
            intent.putExtra("Contact", contact);
            startActivity(intent);
        } else if (id == R.id.cvPrescriptions) {
            //show prescription created from this contact
            intent = new Intent(this, ClinicalStatusActivity.class);
            intent.putExtra("Contact", contact);
            startActivity(intent);
        } else if (id == R.id.cvSales) {
            //show sales created for this contact
            if (State.Instance.receipts.size() > 0) {
                intent = new Intent(this, ReceiptsActivity.class);
                intent.putExtra("Contact", contact);
                intent.putExtra("IsLoadReceiptsAvailable", false);
                intent.putExtra("IsShowMenuItemsEnabled", !isStartedFromShoppingCart);
                startActivity(intent);
            }
        } else if (id == R.id.cvWorkOrders) {
            //show work orders
            intent = new Intent(this, WorkOrdersActivity.class);
            intent.putExtra("Contact", contact);
            startActivity(intent);
        }

    }

    //opened activity and returned a value
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful edit that returns a result intent is acted on; a cancelled editor
        // leaves the contact unchanged.
        if (requestCode == EDIT_FINISH_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {

                    // The edited contact from the "Contact" extra replaces the field, and the
                    // views are refilled from it without a new request.
                    contact = (Contact) data.getSerializableExtra("Contact");
                    loadDataInControls();

                    // When opened from the shopping cart, the edited contact and its fiscal code
                    // are also copied into the State transaction fields so the sale in progress
                    // uses the new data.
                    if (isStartedFromShoppingCart) {
                        State.Instance.contactForTransaction = contact;
                        State.Instance.contactFiscalCodeForTransaction = contact.FiscalCode;
                    }

                }
            }
        }

    }

    //chart listener
    @Override
    public void onSelectionChanged(SelectionChangedInfo selectionChangedInfo) {

        SelectionAction currentAction = selectionChangedInfo.getAction();
        // Reset events, and changes with no selected index, open nothing, so only a new slice
        // selection starts navigation.
        if (currentAction == SelectionAction.RESET) return;

        int selectedPoint;
        if (selectionChangedInfo.getSelectedInfo().getDataPointIndices().length > 0) {
            selectedPoint = selectionChangedInfo.getSelectedInfo().getDataPointIndices()[0];
        } else {
            return;
        }

        // The first selected index is mapped to its families by the adapter built in
        // loadDataInChart; they go to ReceiptDetailsActivity under "Families" together with the
        // contact.
        ArrayList<Integer> families = adapter.getFamiliesAtIndex(selectedPoint);

        //open receipt details activity
        Intent intent = new Intent(this, ReceiptDetailsActivity.class);
        intent.putExtra("Contact", contact);
        intent.putExtra("Families", families);
        intent.putExtra("IsShowMenuItemsEnabled", !isStartedFromShoppingCart);
        startActivity(intent);

    }

}
