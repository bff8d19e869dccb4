/*
 * Lets the user type or scan a voucher code, validates it through State.Instance, shows the
 * voucher's details and, once accepted, returns a payment type and the voucher to the calling
 * activity. onCreate reads the caller's extras (payment type, payments already added, remaining
 * amount, ticket type) and keeps the use button disabled. The button is enabled only after
 * checkVoucherCode receives an Active voucher and stores it in voucherInfo. A scan goes through
 * BarcodeScannerActivity, and its result fills the code field and runs the same check. useVoucher
 * applies canUseVoucher's rules, may ask to clear the shared lottery code, and processPaymentType
 * sets the result and finishes.
 */
package com.example.bbc.ipos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.example.bbc.dataModels.Payment;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.dataModels.ValidateVoucherRequest;
import com.example.bbc.dataModels.ValidateVoucherResponse;
import com.example.bbc.dataModels.VoucherGenerator;
import com.example.bbc.dataModels.VoucherInfo;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.ArrayList;

public class VoucherActivity extends BaseAppCompatActivity {

    PaymentType paymentType;
    VoucherInfo voucherInfo;
    ArrayList<Payment> currentPayments;
    /**
     * Amount still to be paid, read from the "RemainingValue" extra; canUseVoucher rejects a
     * non-scalable voucher worth more than this.
     */
    double remainingValue = 0;
    /**
     * Compared with "Receipt" in useVoucher to decide whether a set lottery code conflicts with
     * the voucher's sale payment category.
     */
    String ticketType;

    TextView tvVoucherCode;
    Button btCheckBarcode;
    Button btBarcodeScanner;
    TextView tmlVoucher;
    Button btUseVoucher;

    /**
     * Request code passed to startActivityForResult for the scanner and matched again in
     * onActivityResult.
     */
    int SCAN_VOUCHER_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        // Display back button in action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        InitializeVariables();
        bindControls();
        setListeners();
        // The use button starts disabled, so useVoucher, which reads voucherInfo, can be triggered
        // only after a voucher has been validated as Active.
        setButtonStatus(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to  menu item selection.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Extra keys must match those the caller puts; the activity title is taken from the passed
     * payment type's Name.
     */
    private void InitializeVariables() {
        Intent intent = getIntent();
        if (intent != null) {
            paymentType = (PaymentType) intent.getSerializableExtra("PaymentType");
            currentPayments = (ArrayList<Payment>) intent.getSerializableExtra("CurrentPayments");
            remainingValue = (Double) intent.getSerializableExtra("RemainingValue");
            ticketType = intent.getStringExtra("TicketType");
            setTitle(paymentType.Name);
        }
    }

    private void setButtonStatus(boolean isEnabled) {
        btUseVoucher.setEnabled(isEnabled);
    }

    private void bindControls() {
        tvVoucherCode = (TextView) findViewById(R.id.tvVoucherCode);
        btCheckBarcode = (Button) findViewById(R.id.btCheckBarcode);
        btBarcodeScanner = (Button) findViewById(R.id.btBarcodeScanner);
        tmlVoucher = (TextView) findViewById(R.id.tmlVoucher);
        btUseVoucher = (Button) findViewById(R.id.btUseVoucher);
    }

    private void setListeners() {
        // Barcode scan.
        btBarcodeScanner.setOnClickListener(v -> {
            Intent intent = new Intent(VoucherActivity.this, BarcodeScannerActivity.class);
            intent.putExtra("ParentActivity", "VoucherActivity");
            startActivityForResult(intent, SCAN_VOUCHER_CODE);
        });

        // Barcode check.
        btCheckBarcode.setOnClickListener(v -> checkVoucherCode());

        // Use voucher.
        btUseVoucher.setOnClickListener(v -> useVoucher());
    }

    /**
     * Nothing happens if any canUseVoucher rule fails; otherwise a possible lottery-code conflict
     * is resolved before processPaymentType returns the result.
     */
    private void useVoucher() {
        if (!canUseVoucher()) return;

        // The conflict applies only when a lottery code is set, the voucher's sale was paid with a
        // category other than EFT, BANK or VOUCHER, and the ticket is a Receipt. The user must
        // then agree to drop the code; answering No leaves the activity open with nothing changed.
        if (State.Instance.lotteryCode != null && !State.Instance.lotteryCode.isEmpty()) {
            // Check if it's an Receipt ticket.
            if (!voucherInfo.SalePaymentCategory.equals(PaymentType.PaymentCategory.EFT) &&
                    !voucherInfo.SalePaymentCategory.equals(PaymentType.PaymentCategory.BANK) &&
                    !voucherInfo.SalePaymentCategory.equals(PaymentType.PaymentCategory.VOUCHER) &&
                    ticketType.equals("Receipt")) {
                String title = getString(R.string.GeneralNotAllowed);
                String message = getString(R.string.ConfirmDeleteLotteryCodePaymentCategoryCode);
                Util.showYesNoAlert(VoucherActivity.this, title, message, (dialog, which) -> {
                    // The shared lottery code is cleared before processPaymentType, so the voucher
                    // payment goes ahead without it.
                    State.Instance.lotteryCode = null;
                    processPaymentType();
                }, (dialog, which) -> { });
            } else {
                processPaymentType();
            }
        } else {
            processPaymentType();
        }
    }

    /**
     * Uses the generator's PosPaymentTypeCode, or GIFT when that code is null, and looks up the
     * matching PaymentType. If the lookup returns null, no result is set and the activity stays
     * open.
     */
    private void processPaymentType() {
        String paymentTypeString = PaymentType.PaymentTypeString.GIFT;
        if (voucherInfo.Generator.PosPaymentTypeCode != null) {
            paymentTypeString = voucherInfo.Generator.PosPaymentTypeCode;
        }
        PaymentType paymentType = PaymentType.getPaymentType(paymentTypeString);

        // Return the new payment type and the voucher to the caller.
        if (paymentType != null) {
            this.paymentType = paymentType;
            Intent result = new Intent();
            // The caller reads these two extras from the RESULT_OK intent.
            result.putExtra("PaymentType", paymentType);
            result.putExtra("VoucherInfo", voucherInfo);
            setResult(RESULT_OK, result);
            this.finish();
        }
    }

    /**
     * Rules run in order and the first failure shows an alert and returns false: the code is
     * already among currentPayments, the generator is not cumulative, a non-scalable voucher
     * exceeds the remaining amount, or the voucher type is not FIN. For example, with 20 left to
     * pay, a non-scalable voucher of 30 is rejected, while a scalable one of 30 passes the amount
     * rule.
     */
    private boolean canUseVoucher() {
        // Check if the voucher is already added as payment.
        if (currentPayments != null) {
            for (Payment p : currentPayments) {
                // The equals call is made on the voucher's code, so a payment whose VoucherCode is
                // null simply does not match.
                if (voucherInfo.VoucherCode.equals(p.VoucherCode)) {
                    String message = getString(R.string.VoucherAlreadyAdded);
                    Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralNotAllowed), message);
                    return false;
                }
            }
        }
        // Πρέπει να είναι Cumulative.
        if (!voucherInfo.Generator.Cumulative) {
            String message = getString(R.string.VoucherNonCumulative);
            Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralNotAllowed), message);
            return false;
        }
        // Αν δεν είναι scalable, πρέπει η αξία του να μην υπερβαίνει την αξία προς πληρωμή.
        if (!voucherInfo.Generator.IsScalable && (voucherInfo.Amount > remainingValue)) {
            String message = getString(R.string.VoucherValueGreaterThanValueToPay);
            Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralNotAllowed), message);
            return false;
        }
        // Πρέπει να είναι τύπου financial.
        if (voucherInfo.Generator.getVoucherType() != VoucherGenerator.VoucherTypeEnum.FIN) {
            String message = getString(R.string.VoucherInvalidForPayment);
            Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralNotAllowed), message);
            return false;
        }

        return true;
    }

    /**
     * A blank code (after trimming) does nothing. Otherwise the use button is disabled first, so
     * an earlier accepted voucher cannot be used while a new code is being checked; only an Active
     * result enables it again.
     */
    private void checkVoucherCode() {
        String voucherCode = tvVoucherCode.getText().toString().trim();
        if (voucherCode.isEmpty()) return;
        setButtonStatus(false);

        ValidateVoucherRequest request = new ValidateVoucherRequest();
        request.VoucherCode = voucherCode;
        OnRequestListener listener = new OnRequestListener() {

            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {

                ValidateVoucherResponse response = (ValidateVoucherResponse) object;
                // Any ResultCode other than "OK" shows the server's code and message and leaves
                // the use button disabled.
                if (!response.ResultCode.equals("OK")) {
                    Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralError),
                                         response.ResultCode + "-" + response.ResultMessage);
                    return;
                }

                VoucherInfo.VoucherStatus status = response.VoucherInfo.getStatus();
                if (status == VoucherInfo.VoucherStatus.Active) {
                    // Assign voucher info.
                    voucherInfo = response.VoucherInfo;
                    createVoucherReceipt(voucherInfo);
                    setButtonStatus(true);
                } else {
                    // Validate voucher status.
                    switch (status) {
                        case Inactive:
                            // Each status message is formatted with the code the user entered.
                            Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralWarning), getString(R.string.VoucherInactive, voucherCode));
                            break;
                        case Used:
                            Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralWarning), getString(R.string.GeneralVoucherUsed, voucherCode));
                            break;
                        case ValidityNotStarted:
                            Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralWarning), getString(R.string.VoucherValidityNotStarted, voucherCode));
                            break;
                        case Expired:
                            Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralWarning), getString(R.string.VoucherExpired, voucherCode));
                            break;
                        case MaxUseCountExceeded:
                            Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralWarning), getString(R.string.VoucherMaxUsed, voucherCode));
                            break;
                        case Disabled:
                            Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralWarning), getString(R.string.VoucherDisabled, voucherCode));
                            break;
                        default:
                            // A status not handled above falls back to the server's result code
                            // and message.
                            Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralWarning), response.ResultCode + "-" + response.ResultMessage);
                            break;
                    }
                }
            }

            @Override
            public void onError(String errorDescription) {
                Util.showSimpleAlert(VoucherActivity.this, getString(R.string.GeneralError), errorDescription);
            }
        };

        // The request goes through the shared State, which calls back the listener above with the
        // response or an error text.
        State.Instance.validateVoucher(VoucherActivity.this, request, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan with data fills the field; a cancelled scan leaves the current
        // text and state as they were.
        if (requestCode == SCAN_VOUCHER_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                // The scanner returns the code as a serializable extra named "VoucherCode".
                String voucherCode = (String) data.getSerializableExtra("VoucherCode");
                tvVoucherCode.setText(voucherCode);
                // Check voucher code.
                checkVoucherCode();
            }
        }
    }

    /**
     * Builds the details text from up to four parts: a first line (code, status, activation date)
     * only when the status is not null, a date-range line only when an end date exists, an amount
     * line (code, currency, amount), and then the generator's message. A missing start or
     * activation date is shown as an empty string.
     */
    private void createVoucherReceipt(VoucherInfo voucher) {

        // Cleared first because everything after this appends, so the previous voucher's text
        // would otherwise remain.
        tmlVoucher.setText("");
        String startDate = "";
        if (voucher.ValidityStartDate != null)
            startDate = Util.dateToShortDateString(voucher.ValidityStartDate);

        String activationDate = "";
        if (voucher.ActivationTime != null)
            activationDate = Util.dateToShortDateString(voucher.ActivationTime);

        if (voucher.getStatus() != null) {
            String line = String.format(getString(R.string.VoucherSettingsLine1), voucher.VoucherCode, voucher.getStatus().toString(), activationDate);
            tmlVoucher.append(line);
        }
        // Built here but appended after the date-range line, so the display order is first line,
        // date range, amount line, then message.
        String line3 = String.format(getString(R.string.VoucherSettingsLine3), voucher.VoucherCode, voucher.CurrencyId, Util.doubleToStringWithTwoDecimalPlaces(voucher.Amount));
        if (voucher.ValidityEndDate != null) {
            String endDate = Util.dateToShortDateString(voucher.ValidityEndDate);
            String line2 = String.format(getString(R.string.VoucherSettingsLine2), startDate, endDate);
            tmlVoucher.append("\n");
            tmlVoucher.append(line2);
        }

        tmlVoucher.append("\n");
        tmlVoucher.append(line3);
        tmlVoucher.append("\n");
        tmlVoucher.append(voucher.Generator.Message);

    }


}
