/*
 * Starts the invoice for a receipt as soon as the screen opens and shows the result. onCreate
 * reads the Contact and ReceiptId extras, builds one InvoiceRequest with the store and cash
 * register from Settings, and passes it to State.Instance.createInvoice. The listener fills the
 * invoice number and date on success. A null answer or an error opens a retry alert that sends the
 * same request again.
 */
package com.example.bbc.ipos.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bbc.dataModels.Contact;
import com.example.bbc.dataModels.InvoiceData;
import com.example.bbc.dataModels.InvoiceRequest;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

/**
 * After a sale in invoice mode: makes the invoice of the receipt "ReceiptId" for the extra "Contact" and shows
 * its number and date.
 */
public class InvoiceActivity extends BaseAppCompatActivity {

    TextView tvContact, tvInvoiceNumber, tvInvoiceDate;
    Button btClose;

    /**
     * Built once in onCreate and kept, so every retry from the alert resends identical receipt,
     * contact, store and register values.
     */
    InvoiceRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.InvoiceActivityTitle);

        tvContact = findViewById(R.id.tvContact);
        tvInvoiceNumber = findViewById(R.id.tvInvoiceNumber);
        tvInvoiceDate = findViewById(R.id.tvInvoiceDate);
        btClose = findViewById(R.id.btClose);
        btClose.setOnClickListener(v -> finish());

        // The caller must supply a Contact extra, because getFullName and ContactId are used on it
        // with no check.
        Contact contact = (Contact) getIntent().getSerializableExtra("Contact");
        tvContact.setText(contact.getFullName());

        request = new InvoiceRequest();
        request.ReceiptId = getIntent().getStringExtra("ReceiptId");
        request.ContactId = contact.ContactId.toString();
        request.StoreId = Settings.Instance.storeId;
        request.CashRegister = Settings.Instance.cashRegister;

        // Runs on every onCreate, so recreating the activity sends a new invoice request.
        createInvoice();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createInvoice() {
        State.Instance.createInvoice(this, request, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                // A successful call with no data is treated like an error, so the user still gets
                // the retry option.
                if (object == null) {
                    showCreateInvoiceError();
                    return;
                }
                InvoiceData invoiceData = (InvoiceData) object;
                tvInvoiceNumber.setText(invoiceData.InvoiceNumber);
                // A missing date is passed as null instead of being formatted.
                tvInvoiceDate.setText(invoiceData.InvoiceDate != null ? Util.dateToShortDateString(invoiceData.InvoiceDate) : null);
                Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralSavedSuccessfully), Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String errorMessage) {
                showCreateInvoiceError();
            }
        });
    }

    private void showCreateInvoiceError() {
        // The positive action calls createInvoice again. The last argument is null, so no listener
        // is given for declining.
        Util.showRetryActionAlert(this, getString(R.string.GeneralError), getString(R.string.InvoiceActivityCreateInvoiceError),
                (dialog, which) -> createInvoice(), null);
    }
}
