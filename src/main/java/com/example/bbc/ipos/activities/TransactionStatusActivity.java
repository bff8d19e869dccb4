/*
 * Shows one saved receipt. onCreate binds the views and reads the receipt id and the skip-button
 * flag from the intent, then loadReceipt asks State for the receipt. The answer comes back on the
 * UI thread, where showReceipt fills the fields or showLoadError offers a retry. A retry sends the
 * same request again.
 */
package com.example.bbc.ipos.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.bbc.dataModels.Receipt;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

/**
 * How the receipt "ReceiptId" was saved: number, date, total, fiscal printer and Z report, customer.
 * After a sale the skip button goes back to the (renewed) cart; from a receipt's details it is hidden.
 */
public class TransactionStatusActivity extends BaseAppCompatActivity {

    TextView tvStatus, tvReceiptNumber, tvReceiptDate, tvTotal, tvFiscalPrinter, tvContact;
    Button btSkip;

    String receiptId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_status);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.TransactionStatusActivityTitle);

        tvStatus = findViewById(R.id.tvStatus);
        tvReceiptNumber = findViewById(R.id.tvReceiptNumber);
        tvReceiptDate = findViewById(R.id.tvReceiptDate);
        tvTotal = findViewById(R.id.tvTotal);
        tvFiscalPrinter = findViewById(R.id.tvFiscalPrinter);
        tvContact = findViewById(R.id.tvContact);
        btSkip = findViewById(R.id.btSkip);

        receiptId = getIntent().getStringExtra("ReceiptId");
        // The extra defaults to true, so a caller that passes nothing gets a visible skip button.
        btSkip.setVisibility(getIntent().getBooleanExtra("IsSkipButtonVisible", true) ? View.VISIBLE : View.GONE);
        // Skip only finishes this activity, which returns to whatever started it.
        btSkip.setOnClickListener(v -> finish());

        loadReceipt();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadReceipt() {
        // State posts both callbacks to the main looper, so the view updates below run on the UI
        // thread.
        State.Instance.loadReceipt(this, receiptId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                // An empty server body parses to null, and that case is handled like a failed
                // request, with a retry offered.
                if (object != null) {
                    showReceipt((Receipt) object);
                } else {
                    showLoadError();
                }
            }

            @Override
            public void onError(String errorMessage) {
                showLoadError();
            }
        });
    }

    private void showReceipt(Receipt receipt) {
        // The status depends only on whether a fiscal printer serial was recorded: with one the
        // receipt counts as fiscalized, without one as only saved.
        tvStatus.setText(receipt.FiscalPrinterSN != null ? R.string.TransactionStatusActivityFiscalized : R.string.TransactionStatusActivitySaved);
        // The invoice number wins over the receipt number. For example, with InvoiceNumber null
        // and ReceiptNumber 42 the field shows "42", and with both null it is cleared.
        tvReceiptNumber.setText(receipt.InvoiceNumber != null ? receipt.InvoiceNumber
                : receipt.ReceiptNumber != null ? String.valueOf(receipt.ReceiptNumber) : null);
        // A null value is passed to setText, which leaves the TextView empty; the same holds for
        // the lines below.
        tvReceiptDate.setText(receipt.CreateTime != null ? Util.dateToCompleteDateTimeString(receipt.CreateTime) : null);
        // The null check is on the TotalAmount field, but the text is formatted from
        // getTotalAmount().
        tvTotal.setText(receipt.TotalAmount != null ? Util.getPriceString(receipt.getTotalAmount()) : null);
        // Joins serial and Z report number, so serial S and Z report 12 show as "S - Z 12".
        tvFiscalPrinter.setText(receipt.FiscalPrinterSN != null ? receipt.FiscalPrinterSN + " - Z " + receipt.ZReportNumber : null);
        tvContact.setText(receipt.Contact != null ? receipt.Contact.getFullName() : null);
    }

    private void showLoadError() {
        // The retry action calls loadReceipt again with the same receiptId, so it can be repeated
        // until the load succeeds.
        Util.showRetryActionAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage),
                (dialog, which) -> loadReceipt(), null);
    }
}
