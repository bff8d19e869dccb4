/*
 * Shows the commissions earned between two chosen dates and their total. The range starts as the
 * last seven days and is kept in two Calendar fields. Tapping either date field opens a picker
 * bounded so the start never passes the end and the end stays between the start and now. The
 * isStartDate flag tells the single onDateSet callback which calendar to update. Commissions load
 * once on creation and then only when the load button is pressed, not when a date changes. Every
 * response, success or error, refreshes the adapter and the total label.
 */
package com.example.bbc.ipos.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bbc.adapters.CommissionsAdapter;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommissionsActivity extends BaseAppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener
{
    ListView lvCommissions;
    CommissionsAdapter adapter;

    EditText etStartDate;
    EditText etEndDate;
    Button btLoad;

    Calendar startCalendar;
    Calendar endCalendar;
    /**
     * Set just before a picker opens; onDateSet reads it to decide which calendar gets the chosen
     * date.
     */
    boolean isStartDate=true;

    TextView tvTotalAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commissions);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindControls();
        setAdapters();
        setListeners();

        // Dates must exist before loadCommissions, which reads both calendars.
        setDefaultDates();

        loadCommissions();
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
        etStartDate=findViewById(R.id.etStartDate);
        etEndDate=findViewById(R.id.etEndDate);
        btLoad=findViewById(R.id.btLoad);

        tvTotalAmount=findViewById(R.id.tvTotalAmount);
        lvCommissions=findViewById(R.id.lvCommissions);
    }
    private void setAdapters()
    {
        adapter =new CommissionsAdapter(this);
        lvCommissions.setAdapter(adapter);
    }
    private void setListeners()
    {
        etStartDate.setOnClickListener(this);
        etEndDate.setOnClickListener(this);
        btLoad.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view)
    {
        if(view.getId()==R.id.etStartDate)
        {
            isStartDate=true;
            showDatePicker(startCalendar);
        }
        else if(view.getId()==R.id.etEndDate)
        {
            isStartDate=false;
            showDatePicker(endCalendar);
        }
        else if(view.getId()==R.id.btLoad)
        {
            loadCommissions();
        }
    }

    private void setDefaultDates()
    {
        // Default range: the last seven days up to today
        final Date end=new Date();
        // Example: an end date on the 10th gives a start on the 3rd, seven days earlier.
        final Date start= Util.getCalculatedDate(end,Calendar.DAY_OF_MONTH,-7);

        startCalendar=Util.getCalendar(start);
        etStartDate.setText(Util.dateToShortDateString(start));

        endCalendar=Util.getCalendar(end);
        etEndDate.setText(Util.dateToShortDateString(end));
    }
    private void showDatePicker(Calendar calendar)
    {
        // The picker opens at the calendar's current date; MONTH is Calendar's zero-based value,
        // which DatePickerDialog also uses.
        DatePickerDialog datePickerDialog=new DatePickerDialog(this,this,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));

        if(isStartDate)
        {
            // The start cannot go past the current end date, so the range cannot be inverted.
            datePickerDialog.getDatePicker().setMaxDate(endCalendar.getTimeInMillis());
        }
        else
        {
            // The end must fall between the start date and today.
            datePickerDialog.getDatePicker().setMinDate(startCalendar.getTimeInMillis());
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }

        datePickerDialog.show();
    }
    @Override
    public void onDateSet(final DatePicker datePicker, final int year, final int month, final int day)
    {
        if(isStartDate)
        {
            // Only the date fields change; the time of day captured in setDefaultDates stays, and
            // the picker bounds compare against it through getTimeInMillis.
            startCalendar.set(Calendar.YEAR,year);
            startCalendar.set(Calendar.MONTH,month);
            startCalendar.set(Calendar.DAY_OF_MONTH,day);
            etStartDate.setText(Util.dateToShortDateString(startCalendar.getTime()));
        }
        else
        {
            endCalendar.set(Calendar.YEAR,year);
            endCalendar.set(Calendar.MONTH,month);
            endCalendar.set(Calendar.DAY_OF_MONTH,day);
            etEndDate.setText(Util.dateToShortDateString(endCalendar.getTime()));
        }
    }

    private void loadCommissions()
    {
        // Both ends of the range are sent as YYYYMMDD strings built from the current calendars.
        State.Instance.loadCommissions(this, Util.dateToYYYYMMDDString(startCalendar.getTime()), Util.dateToYYYYMMDDString(endCalendar.getTime()),
        new OnRequestListener()
        {
            @Override
            public void onSuccessfulResponse(final Object response, final State.RequestType requestType)
            {
                if(response!=null)
                {
                    // A non-null response is treated as the commission list; a null one empties
                    // the list.
                    adapter.setCommissions((List)response);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    adapter.clearCommissions();
                    adapter.notifyDataSetChanged();
                }

                setTotalAmount();
            }
            @Override
            public void onError(final String errorMessage)
            {
                Util.showToastMessage(getApplicationContext(),errorMessage,Toast.LENGTH_SHORT);

                adapter.clearCommissions();
                adapter.notifyDataSetChanged();
                setTotalAmount();
            }
        });
    }
    private void setTotalAmount()
    {
        // Read from the adapter after its contents change, so it covers the rows just loaded or
        // cleared.
        tvTotalAmount.setText(getString(R.string.GeneralTotal)+" "+ Util.getPriceString(adapter.getTotalAmount()));
    }
}
