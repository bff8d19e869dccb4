/*
 * Lets the user choose a payment type and amount against the balance still due, and returns a
 * single Payment to the calling activity as its result. When the payment-type list calls
 * onPaymentTypeSelected, the choice passes through the lottery-code check, then isValidAmount and
 * the duplicate check. handlePayment then branches to the card terminal, to VoucherActivity for
 * gift cards, or straight to addPayment. The payment field is built in handlePayment or
 * onActivityResult, enriched by the terminal response handlers and sent back by addPayment.
 * remainingValue sets the default amount, the limit for non-cash payments and the cap for
 * vouchers.
 */
package com.example.bbc.ipos.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.adapters.PaymentTypesAdapter;
import com.example.bbc.customViews.CustomProgressDialog;
import com.example.bbc.dataModels.ElectronicPaymentResponse;
import com.example.bbc.dataModels.Payment;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.dataModels.VoucherInfo;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnPrintListener;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.DecimalPlacesInputFilter;
import com.example.bbc.utility.Util;

import java.util.ArrayList;

/**
 * The adapter is given this activity and calls back onPaymentTypeSelected when a payment type row
 * is chosen.
 */
public class AddPaymentActivity extends BaseAppCompatActivity implements PaymentTypesAdapter.PaymentTypeSelectedListener {

    RecyclerView rvPaymentTypes;
    PaymentTypesAdapter adapter;
    EditText etPaidValue;
    TextView tvRemainingToPay;

    double totalValue = 0d;
    /**
     * Balance still to cover. It prefills the amount field, is the upper bound for every type
     * except CASH, and caps gift card amounts.
     */
    double remainingValue = 0d;
    /**
     * Payments already on the ticket. They are only read here, for the duplicate check, and passed
     * on to VoucherActivity; this activity never adds to the list.
     */
    ArrayList<Payment> currentPayments;
    /**
     * The payment being built. handlePayment and onActivityResult create it,
     * handleElectronicPaymentResponse may rewrite its type and card data, and addPayment returns
     * it to the caller.
     */
    Payment payment;
    /**
     * Compared against "CreditNote" and "Receipt" to change behaviour, and forwarded to the
     * adapter and VoucherActivity.
     */
    String ticketType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_payment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Missing extras leave totals at 0 and the payment list null, which the next check
        // replaces with an empty list.
        Intent intent = getIntent();
        if (intent != null) {
            totalValue = intent.getDoubleExtra("TotalValue", 0d);
            remainingValue = intent.getDoubleExtra("RemainingValue", 0d);
            currentPayments = (ArrayList<Payment>) intent.getSerializableExtra("Payments");
            ticketType = intent.getStringExtra("TicketType");
        }
        if (currentPayments == null)
            currentPayments = new ArrayList<>();

        // The order matters: the two later steps use the views that bindControls looks up.
        bindControls();
        setAdapters();
        loadDataInControls();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like back, so the activity finishes without setResult and
        // the caller receives a cancelled result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindControls() {
        tvRemainingToPay = findViewById(R.id.tvRemainingToPay);
        etPaidValue = findViewById(R.id.etPaidValue);
        // A decimal keypad plus an input filter built with 2 decimal places, the same precision
        // later passed to Util.tryParseDouble.
        etPaidValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etPaidValue.setFilters(new InputFilter[]{new DecimalPlacesInputFilter(2)});
        rvPaymentTypes = findViewById(R.id.rvPaymentTypes);
    }

    private void setAdapters() {
        adapter = new PaymentTypesAdapter(this, ticketType);
        rvPaymentTypes.setLayoutManager(new LinearLayoutManager(this));
        rvPaymentTypes.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void loadDataInControls() {
        tvRemainingToPay.setText(getString(R.string.GeneralToPay) + ": " + Util.getPriceString(remainingValue));
        // Prefilling the full remaining value means one tap on a payment type settles the whole
        // balance by default.
        etPaidValue.setText(Util.doubleToStringUnsigned(remainingValue));
        // For a credit note the amount field is disabled, so the payment always equals the
        // remaining value. Otherwise the text is selected so that typing replaces it.
        if (!ticketType.equals("CreditNote")) {
            etPaidValue.selectAll();
            etPaidValue.requestFocus();
        } else {
            etPaidValue.setEnabled(false);
        }
    }

    @Override
    public void onPaymentTypeSelected(PaymentType paymentType) {
        // When a lottery code is set on a Receipt, only EFT, BANK and VOUCHER categories can keep
        // it. For any other category the user must confirm dropping the code: Yes clears
        // State.Instance.lotteryCode and continues, No leaves everything unchanged and adds no
        // payment.
        if (State.Instance.lotteryCode != null && !State.Instance.lotteryCode.isEmpty()) {
            if (!paymentType.CategoryCode.equals(PaymentType.PaymentCategory.EFT) && !paymentType.CategoryCode.equals(PaymentType.PaymentCategory.BANK) && !paymentType.CategoryCode.equals(PaymentType.PaymentCategory.VOUCHER) && ticketType.equals("Receipt")) {
                Util.showYesNoAlert(
                        this,
                        getString(R.string.GeneralNotAllowed),
                        getString(R.string.ConfirmDeleteLotteryCodePaymentCategoryCode),
                        (DialogInterface dialog, int which) -> {
                            State.Instance.lotteryCode = null;
                            if (isValidAmount(paymentType)) {
                                double amount = Util.tryParseDouble(etPaidValue.getText().toString(), 2);
                                checkIfPaymentAlreadyExists(paymentType, amount);
                            }
                        },
                        (dialog, which) -> {
                        }
                );
            } else {
                // The category keeps the lottery code, or the ticket is not a Receipt, so
                // processing continues without asking.
                if (isValidAmount(paymentType)) {
                    double amount = Util.tryParseDouble(etPaidValue.getText().toString(), 2);
                    checkIfPaymentAlreadyExists(paymentType, amount);
                }
            }
        } else {
            // No lottery code is set, so no category restriction applies.
            if (isValidAmount(paymentType)) {
                double amount = Util.tryParseDouble(etPaidValue.getText().toString(), 2);
                checkIfPaymentAlreadyExists(paymentType, amount);
            }
        }
    }

    /**
     * Rejects empty, non-numeric, zero and negative input by throwing into the catch, which shows
     * one generic invalid-input alert. Amounts above the balance are allowed only for the CASH
     * code, so the difference can be given as change. Example: with 20.00 remaining, 50 is
     * accepted for CASH but rejected for a card with an alert naming 20.00.
     */
    private boolean isValidAmount(PaymentType paymentType) {
        try {
            if (etPaidValue.getText() == null)
                throw new Exception();
            Double amount = Util.tryParseDouble(etPaidValue.getText().toString(), 2);
            if (amount == null || amount <= 0)
                throw new Exception();
            else {
                if (amount > remainingValue) {
                    if (!paymentType.Code.equals("CASH")) {
                        Util.showSimpleAlert(
                                this,
                                getString(R.string.GeneralError),
                                getString(R.string.AddPaymentActivityAmountBiggerThanValueToPay, Util.getPriceString(remainingValue), paymentType.Name)
                        );
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Util.showSimpleAlert(
                    this,
                    getString(R.string.GeneralError),
                    getString(R.string.GeneralInvalidInput)
            );
            return false;
        }
    }

    /**
     * Only CASH, CHECK and TICKET types are checked for an existing entry, matched by
     * PosPaymentTypeId. A match asks whether to replace it; confirming sends REPLACE and declining
     * does nothing. Every other type, or no match, goes straight through as ADD, so those types
     * can appear more than once.
     */
    private void checkIfPaymentAlreadyExists(PaymentType paymentType, double amount) {
        boolean paymentFound = false;

        if (paymentType.Code.equals("CASH") || paymentType.Code.equals("CHECK") || paymentType.Code.equals("TICKET")) {
            for (Payment payment : currentPayments) {
                if (payment.PaymentType.PosPaymentTypeId.equals(paymentType.PosPaymentTypeId)) {
                    paymentFound = true;
                    break;
                }
            }
        }

        if (paymentFound) {
            Util.showYesNoAlert(
                    this,
                    getString(R.string.GeneralWarning),
                    getString(R.string.AddPaymentActivityPaymentAlreadySelected, paymentType.Name),
                    (DialogInterface dialog, int which) -> {
                        handlePayment(paymentType, amount, "REPLACE");
                    },
                    (dialog, which) -> {
                    }
            );
        } else {
            handlePayment(paymentType, amount, "ADD");
        }
    }

    /**
     * Builds the payment from the selected type. OperationType tells the caller whether to append
     * the payment or replace the existing one of the same type.
     */
    private void handlePayment(PaymentType paymentType, double amount, String operationType) {
        payment = new Payment();
        payment.Name = paymentType.Name;
        payment.Amount = amount;
        payment.PaymentType = paymentType;
        payment.PaymentTypeId = paymentType.PosPaymentTypeId;
        payment.OperationType = operationType;

        // EP1 charges the amount on the payment terminal. The reply arrives later through the
        // listener, so the payment field stays pending until handleElectronicPaymentResponse
        // finishes it.
        if (paymentType.Code.equals("EP1")) {
            if (!Settings.Instance.isPaymentTerminalEnabled) {
                Util.showSimpleAlert(
                        this,
                        getString(R.string.GeneralWarning),
                        getString(R.string.PaymentTerminalNotEnabled)
                );
                // The payment is cleared and the activity stays open, so nothing is returned for a
                // disabled terminal.
                payment = null;
                return;
            }

            State.Instance.sendElectronicPayment(
                    this,
                    amount,
                    new OnRequestListener() {
                        @Override
                        public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                            ElectronicPaymentResponse paymentResponse = (ElectronicPaymentResponse) object;
                            // A null response object is reported like a failed transaction, and no
                            // payment is returned.
                            if (paymentResponse == null) {
                                Util.showSimpleAlert(
                                        AddPaymentActivity.this,
                                        getString(R.string.GeneralError),
                                        getString(R.string.GeneralTransactionFailed)
                                );
                            } else
                                handleElectronicPaymentResponse(paymentResponse);
                        }

                        @Override
                        public void onError(String error) {
                            Util.showSimpleAlert(
                                    AddPaymentActivity.this,
                                    getString(R.string.GeneralError),
                                    getString(R.string.GeneralTransactionFailed)
                            );
                        }
                    }
            );
        } else if (paymentType.Code.equals("GC")) {
            // The amount typed in the field is not used on this path; the voucher result sets the
            // amount.
            tryAddGiftCardPayment(paymentType);
        } else {
            addPayment();
        }
    }

    /**
     * On success the terminal's STAN, PAN and receipt text are copied onto the payment. A
     * DebitCard result switches the type to DC1. A CreditCard result with receipt text switches to
     * the type found in that text. Otherwise, or if no type is found, the payment keeps the EP1
     * type it was created with.
     */
    private void handleElectronicPaymentResponse(ElectronicPaymentResponse paymentResponse) {
        if (paymentResponse.IsTransactionOK) {
            payment.STAN = paymentResponse.Stan;
            payment.PAN = paymentResponse.Pan;
            payment.Ticket = paymentResponse.Ticket;

            PaymentType newPaymentType = null;
            if (paymentResponse.CardType.equals("DebitCard"))
                newPaymentType = getPaymentType("DC1");
            else if (paymentResponse.CardType.equals("CreditCard") && paymentResponse.Ticket != null)
                newPaymentType = getPaymentTypeFromTicket(paymentResponse.Ticket);

            if (newPaymentType != null) {
                payment.PaymentType = newPaymentType;
                payment.PaymentTypeId = newPaymentType.PosPaymentTypeId;
                payment.Name = newPaymentType.Name;
            }

            // When a printer is configured, the card receipt is printed first and addPayment runs
            // from the print callbacks.
            if (Settings.Instance.isPrinterEnabled && Settings.Instance.printer != null)
                tryPrintElectronicPaymentReceipt(paymentResponse);
            else
                addPayment();

        } else {
            // A declined transaction never returns a payment. It prints an error slip when a
            // printer is set up, or else shows the terminal message in an alert.
            if (Settings.Instance.isPrinterEnabled && Settings.Instance.printer != null) {
                printElectronicPaymentError(paymentResponse);
            } else {
                String transactionMessage = paymentResponse.TransactionMessage == null ? "" : paymentResponse.TransactionMessage;
                Util.showSimpleAlert(
                        this,
                        getString(R.string.GeneralError),
                        getString(R.string.PosUnsuccessfulPayment) + "\n" + transactionMessage
                );
            }
            // This extra alert for a protocol error is shown whether or not the error was printed.
            if (paymentResponse.TransactionMessage != null && paymentResponse.TransactionMessage.contains("IAE_PROTOCOL_ERROR")) {
                Util.showSimpleAlert(
                        this,
                        getString(R.string.GeneralError),
                        getString(R.string.TerminalIAEError)
                );
            }
        }
    }

    /**
     * Scans the receipt line by line, and on each line tries every payment type whose code starts
     * with "CC0" and whose name occurs in it, ignoring case. The first line that matches decides
     * the type. Example: a line "VISA CREDIT" matches a CC0 type named "Visa". With no match it
     * falls back to CC1, which is null if that code is absent.
     */
    private PaymentType getPaymentTypeFromTicket(String ticket) {
        if (ticket != null) {
            String[] ticketRows = ticket.split("\r\n");
            for (String line : ticketRows) {
                for (PaymentType paymentType : State.Instance.payments) {
                    if (paymentType.Code != null && paymentType.Code.startsWith("CC0") &&
                            line.toUpperCase().contains(paymentType.Name.toUpperCase())) {
                        return paymentType;
                    }
                }
            }
        }
        return getPaymentType("CC1");
    }

    /**
     * Linear search by code that returns the first match, or null.
     */
    private PaymentType getPaymentType(String code) {
        for (PaymentType paymentType : State.Instance.payments) {
            if (paymentType.Code.equals(code))
                return paymentType;
        }
        return null;
    }

    /**
     * Printing runs on a new thread behind a progress dialog. The card has already been charged,
     * so the payment is returned both after a successful print and after the user acknowledges the
     * print-failure warning.
     */
    private void tryPrintElectronicPaymentReceipt(ElectronicPaymentResponse paymentResponse) {
        CustomProgressDialog progressDialog = new CustomProgressDialog(this, getString(R.string.StatePrinting));
        progressDialog.delayedShow();
        new Thread(
                () -> Settings.Instance.printer.printElectronicPaymentReceipt(
                        AddPaymentActivity.this,
                        paymentResponse,
                        new OnPrintListener() {
                            @Override
                            public void onSuccess() {
                                progressDialog.dismiss();
                                addPayment();
                            }

                            @Override
                            public void onError(String message) {
                                progressDialog.dismiss();
                                Util.showSimpleAlert(
                                        AddPaymentActivity.this,
                                        getString(R.string.GeneralWarning),
                                        getString(R.string.PosSuccessfulPaymentButNotPrinted),
                                        (DialogInterface dialog, int which) -> {
                                            addPayment();
                                        }
                                );
                            }
                        }
                )
        ).start();
    }

    /**
     * Prints the declined transaction along with the shopping cart's net value. Either outcome
     * ends with an error alert and no result, so the user can pick another payment type.
     */
    private void printElectronicPaymentError(ElectronicPaymentResponse paymentResponse) {
        String transactionMessage = paymentResponse.TransactionMessage == null ? "" : paymentResponse.TransactionMessage;
        CustomProgressDialog progressDialog = new CustomProgressDialog(this, getString(R.string.StatePrinting));
        progressDialog.delayedShow();
        new Thread(
                () -> Settings.Instance.printer.printElectronicPaymentError(
                        AddPaymentActivity.this,
                        paymentResponse,
                        State.Instance.shoppingCart.netValue,
                        new OnPrintListener() {
                            @Override
                            public void onSuccess() {
                                progressDialog.dismiss();
                                Util.showSimpleAlert(
                                        AddPaymentActivity.this,
                                        getString(R.string.GeneralError),
                                        getString(R.string.PosUnsuccessfulPayment) + "\n" + transactionMessage
                                );
                            }

                            @Override
                            public void onError(String message) {
                                progressDialog.dismiss();
                                Util.showSimpleAlert(
                                        AddPaymentActivity.this,
                                        getString(R.string.GeneralError),
                                        getString(R.string.PosUnsuccessfulPaymentAndNotPrinted) + "\n" + transactionMessage
                                );
                            }
                        }
                )
        ).start();

    }

    /**
     * The only place a result is set. It returns the current payment under the "Payment" extra
     * with RESULT_OK and closes the activity.
     */
    private void addPayment() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("Payment", payment);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Gift cards are validated in VoucherActivity. Request code 1 links its reply to
     * onActivityResult, which builds the payment from the voucher data.
     */
    private void tryAddGiftCardPayment(PaymentType paymentType) {
        Intent intent = new Intent(getApplicationContext(), VoucherActivity.class);
        intent.putExtra("PaymentType", paymentType);
        intent.putExtra("CurrentPayments", currentPayments);
        intent.putExtra("RemainingValue", remainingValue);
        intent.putExtra("TicketType", ticketType);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled voucher screen or another request code sets no result, and this activity
        // stays open.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                if (data != null) {
                    VoucherInfo voucherInfo = (VoucherInfo) data.getSerializableExtra("VoucherInfo");
                    PaymentType paymentType = (PaymentType) data.getSerializableExtra("PaymentType");
                    // The voucher covers at most the remaining balance. Example: a 30.00 voucher
                    // with 18.50 due gives a payment of 18.50.
                    double amountToUse = Math.min(remainingValue, voucherInfo.Amount);

                    payment = new Payment();
                    payment.PaymentTypeId = paymentType.PosPaymentTypeId;
                    payment.Name = paymentType.Name;
                    payment.PaymentType = paymentType;
                    payment.Amount = amountToUse;
                    payment.VoucherCode = voucherInfo.VoucherCode;
                    payment.VoucherGeneratorId = voucherInfo.Generator.VoucherGeneratorId;

                    // payment.VoucherInfo is the same object as voucherInfo. InitialAmount must
                    // therefore capture the full voucher value (30.00 in the example) before
                    // Amount is overwritten with the amount used (18.50).
                    payment.VoucherInfo = voucherInfo;
                    payment.VoucherInfo.InitialAmount = voucherInfo.Amount;
                    payment.VoucherInfo.Amount = amountToUse;
                    payment.OperationType = "ADD";

                    addPayment();
                }
            }
        }
    }
}
