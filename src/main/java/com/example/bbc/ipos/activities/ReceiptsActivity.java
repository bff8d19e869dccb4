/*
 * Lists the receipts of one day, chosen through a date picker that cannot go past today, together
 * with their total amount. Receipts are fetched by State.Instance.loadReceiptsByDay, and the total
 * is computed from State.Instance.receipts after every load. Tapping a receipt opens
 * ReceiptDetailsActivity with that receipt, the optional contact and the menu flag. When the
 * "IsLoadReceiptsAvailable" extra is false, the date field is hidden and nothing is loaded, so the
 * list shows only what the adapter holds.
 */
package com.example.bbc.ipos.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bbc.adapters.ReceiptsAdapter;
import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.Receipt;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.Calendar;
import java.util.Date;

public class ReceiptsActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, DatePickerDialog.OnDateSetListener {

    Contact contact;

    ReceiptsAdapter adapter;
    ListView lvReceipts;

    EditText etDate;

    /**
     * Created only when loading is available. showDatePicker and loadReceipts rely on it, and they
     * can only be reached through the date field, which is hidden otherwise.
     */
    Calendar calendar;

    TextView tvTotalAmount;
    boolean isLoadReceiptsAvailable = true;
    boolean isShowMenuItemsEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        contact = (Contact) intent.getSerializableExtra("Contact");
        isLoadReceiptsAvailable = intent.getBooleanExtra("IsLoadReceiptsAvailable", true);
        isShowMenuItemsEnabled = intent.getBooleanExtra("IsShowMenuItemsEnabled", true);
        if(contact != null){
            getSupportActionBar().setSubtitle(contact.getFullName());
        }


        bindControls();
        setAdapters();
        setListeners();
        if(isLoadReceiptsAvailable){
            // The selected day starts as today.
            calendar = Util.getCalendar(new Date());
            etDate.setText(Util.dateToShortDateString(new Date()));
        }
        else{
            etDate.setVisibility(View.GONE);
        }

        // Shows the total of whatever receipts State already holds; it is recomputed once
        // onResume's load completes.
        setReceiptsTotalAmount();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(isLoadReceiptsAvailable) {
            // Reloads on every resume, so returning from the details screen refreshes the list for
            // the day still held in calendar.
            loadReceipts();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void bindControls() {
        etDate = findViewById(R.id.etDate);
        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        lvReceipts = findViewById(R.id.lvReceipts);
    }

    private void setAdapters() {
        adapter = new ReceiptsAdapter(this, isLoadReceiptsAvailable);
        lvReceipts.setAdapter(adapter);
    }

    private void setListeners() {
        etDate.setOnClickListener(this);
        lvReceipts.setOnItemClickListener(this);
    }

    private void loadReceipts() {
        // The day is sent in the YYYYMMDD format produced by Util, and the callbacks only refresh
        // the view from the updated state.
        State.Instance.loadReceiptsByDay(this, Util.dateToYYYYMMDDString(calendar.getTime()), new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                setReceiptsTotalAmount();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String message) {
                Util.showToastMessage(getApplicationContext(), getString(R.string.ErrorDefaultMessage), Toast.LENGTH_SHORT);
                // A failed load still recomputes the total and refreshes the list from whatever
                // State.Instance.receipts now holds.
                setReceiptsTotalAmount();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void setReceiptsTotalAmount() {
        double total = Receipt.getReceiptsTotalAmount(State.Instance.receipts);

        tvTotalAmount.setText(getString(R.string.GeneralTotal) + " " + Util.getPriceString(total));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.etDate) {
            showDatePicker();
        }
    }

    private void showDatePicker(){
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Limits the picker to the current moment, so future days cannot be chosen.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The receipt is passed whole as a serializable extra, and the details screen uses its
        // ReceiptId to load the movements.
        Receipt receipt = adapter.getItem(position);

        Intent intent = new Intent(this, ReceiptDetailsActivity.class);
        intent.putExtra("Receipt", receipt);
        intent.putExtra("Contact", contact);
        intent.putExtra("IsShowMenuItemsEnabled", isShowMenuItemsEnabled);

        startActivity(intent);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // DatePicker's month is zero-based like Calendar.MONTH, so it is stored unchanged; for
        // example, 11 means December in both.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        etDate.setText(Util.dateToShortDateString(calendar.getTime()));
        // Reloads at once. Because the chosen day stays in calendar, later onResume calls reload
        // the same day.
        loadReceipts();
    }
}
