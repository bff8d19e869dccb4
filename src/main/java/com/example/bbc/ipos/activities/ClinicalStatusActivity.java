/*
 * Lists clinical statuses, either for one contact passed in the intent or for all contacts, and
 * loads more as the user scrolls. The rows live in the shared State.Instance.clinicalStatuses
 * list: this screen only asks State to load into it and redraws the adapter when requestListener
 * fires. The first 100 rows are reloaded on every onResume, and onScroll asks for 20 more once the
 * last row is visible, with loadingData guarding against overlapping requests. Tapping a row opens
 * the details screen for that record. The add button first asks for glasses or contact lens and
 * then opens the same screen with a new record.
 */
package com.example.bbc.ipos.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.bbc.adapters.ClinicalStatusAdapter;
import com.example.bbc.dataModels.ClinicalStatus;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ClinicalStatusActivity extends BaseAppCompatActivity implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener,View.OnClickListener
{
    ListView lvClinicalStatus;
    ClinicalStatusAdapter adapter;
    FloatingActionButton fabAddClinicalStatus;

    Contact contact;
    /**
     * Set in onScroll before a page request and cleared by requestListener, so only one page
     * request is in flight at a time.
     */
    boolean loadingData=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinical_status);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindControls();

        // Null when the screen is opened without a contact, which puts it in all-contacts mode.
        contact=(Contact) getIntent().getSerializableExtra("Contact");

        if(contact!=null)
        {
            getSupportActionBar().setSubtitle(contact.getFullName());
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();

        if(contact!=null)
        {
            // Loads 100 rows from offset 0 for this contact. This runs on every resume, including
            // the return from the details screen.
            State.Instance.loadClinicalStatuses(this, 100,0,contact.ContactId.toString(), requestListener);
        }
        else
        {
            State.Instance.loadClinicalStatuses(this, 100,0,null, requestListener);
            // With no contact there is no owner for a new record, so the add button is hidden;
            // addNewClinicalStatus reads contact without a null check.
            fabAddClinicalStatus.hide();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==android.R.id.home)
        {
            onBackPressed();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    private void bindControls()
    {
        lvClinicalStatus=findViewById(R.id.lvClinicalStatus);
        lvClinicalStatus.setOnScrollListener(this);
        lvClinicalStatus.setOnItemClickListener(this);
        adapter=new ClinicalStatusAdapter(this,false);
        lvClinicalStatus.setAdapter(adapter);

        fabAddClinicalStatus=findViewById(R.id.fabAddClinicalStatus);
        fabAddClinicalStatus.setOnClickListener(this);

    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
    {
        // Loads the next page once the end of the list is reached
        if(view.getId()==R.id.lvClinicalStatus)
        {
            // Paging starts only once at least 100 rows, the first page size, are loaded. Example:
            // with 100 rows and 8 visible from index 92, 92+8=100 meets the size, so 20 rows are
            // requested at offset 100.
            if(State.Instance!=null && firstVisibleItem+visibleItemCount>=State.Instance.clinicalStatuses.size() && State.Instance.clinicalStatuses.size()>=100 && !loadingData)
            {
                loadingData=true;
                State.Instance.loadClinicalStatuses(this,20, State.Instance.clinicalStatuses.size(), contact!=null?contact.ContactId.toString():null, requestListener);
            }
        }
    }
    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) { }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id)
    {
        // Skips a position past the end of the shared list.
        if(State.Instance.clinicalStatuses.size()>position)
        {
            final ClinicalStatus clinicalStatus = State.Instance.clinicalStatuses.get(position);

            Intent intent = new Intent(getApplicationContext(), ClinicalStatusDetailsActivity.class);
            intent.putExtra("ClinicalStatus", clinicalStatus);
            // IsNew separates this path from addNewClinicalStatus, which sends true with an
            // unsaved record.
            intent.putExtra("IsNew",false);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(final View view)
    {
        if(view==fabAddClinicalStatus)
        {
            choosePrescriptionType();
        }
    }
    private void choosePrescriptionType()
    {
        // The two buttons map to the prescription types GL and CL passed to addNewClinicalStatus.
        Util.showCustomAlert(this, getString(R.string.app_name), getString(R.string.ClinicalStatusChoosePrescriptionType), true, getString(R.string.GeneralGlasses),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        addNewClinicalStatus("GL");
                    }
                },
                getString(R.string.GeneralContactLens),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        addNewClinicalStatus("CL");
                    }
                });
    }

    private void addNewClinicalStatus(String prescriptionType)
    {
        ClinicalStatus clinicalStatus=new ClinicalStatus();
        // Both the Contact object and its id are copied onto the new record; contact is non-null
        // here because the add button is hidden otherwise.
        clinicalStatus.Contact=contact;
        clinicalStatus.ContactId=contact.ContactId;
        clinicalStatus.PrescriptionType=prescriptionType;
        clinicalStatus.MeasurementMethod="T";

        final Intent intent = new Intent(getApplicationContext(), ClinicalStatusDetailsActivity.class);
        intent.putExtra("ClinicalStatus",clinicalStatus);
        intent.putExtra("IsNew",true);
        startActivity(intent);
    }

    OnRequestListener requestListener=new OnRequestListener()
    {
        @Override
        public void onSuccessfulResponse(final Object response, final State.RequestType type)
        {
            adapter.notifyDataSetChanged();

            // loadingData is cleared only when the response is a true Boolean; a null or false
            // response leaves it set, so onScroll asks for no more pages.
            if(response!=null && (Boolean)response)
            {
                loadingData=false;
            }
        }
        @Override
        public void onError(final String errorMessage)
        {
            // An error always clears the guard, so the next scroll can try again.
            loadingData = false;
            adapter.notifyDataSetChanged();
            Util.showToastMessage(getApplicationContext(),errorMessage,Toast.LENGTH_LONG);
        }
    };
}
