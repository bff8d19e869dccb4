/*
 * Collects payments that together cover a total, then hands them back to the caller as the
 * activity result. The total is the absolute net value of State's shopping cart when the receipt
 * type is ShoppingCart, which is also the default. Once payment types are loaded, a credit note
 * gets a refund payment added automatically; otherwise AddPaymentActivity is opened, and each
 * payment it returns is added to or replaced in the adapter. Every change recomputes the totals,
 * which switches between allowing more payments and allowing the receipt to print. Printing a
 * credit note that holds a BR payment first creates a return voucher.
 */
package com.example.bbc.ipos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.adapters.AddedPaymentsAdapter;
import com.example.bbc.dataModels.CreateVoucherRequest;
import com.example.bbc.dataModels.CreateVoucherResponse;
import com.example.bbc.dataModels.Payment;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.ListViewEventListener;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class PaymentActivity extends BaseAppCompatActivity implements View.OnClickListener,
        ListViewEventListener {
	
	TextView tvTotalValue, tvRemainingToPay;
	RecyclerView rvAddedPayments;
	FloatingActionButton fabAddPayment;
	Button btPrintReceipt;
	
	AddedPaymentsAdapter adapter;
	
	String ticketType, receiptType;
	double totalValue, paidValue;
	
	/**
	 * Registered as a field initializer, so it exists before the activity is started, as androidx
	 * requires. Only RESULT_OK with data is handled; a cancelled AddPaymentActivity leaves the
	 * payment list unchanged.
	 */
	ActivityResultLauncher<Intent> activityResultLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					result -> {
						if(result.getResultCode()==RESULT_OK){
							Intent intent = result.getData();
							if(intent != null){
								Payment payment = (Payment) intent.getSerializableExtra("Payment");
								handleSelectedPayment(payment);
							}
						}
					});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		
		// Set back navigation arrow
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent fromCartIntent = getIntent();
		if(fromCartIntent != null){
			// The caller must supply TicketType, because afterPaymentsLoaded and processPayments
			// call equals on it.
			ticketType = fromCartIntent.getStringExtra("TicketType");
			receiptType = fromCartIntent.getStringExtra("ReceiptType");
			if(receiptType == null){
				receiptType = "ShoppingCart";
			}
			
			// The absolute value makes a credit-note cart positive: a netValue of -12.5 gives a
			// total of 12.5. For any other receipt type totalValue stays 0.0.
			if(receiptType.equals("ShoppingCart")){
				totalValue = Math.abs(State.Instance.shoppingCart.netValue);
			}
		}
		
		// Controls are bound before the adapter is set up, and the adapter exists before
		// refreshTotals reads its paid total.
		bindControls();
		setAdapter();
		setListeners();
		loadPaymentTypes();
		refreshTotals();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void bindControls(){
		tvTotalValue = findViewById(R.id.tvTotalValue);
		rvAddedPayments = findViewById(R.id.rvAddedPayments);
		fabAddPayment = findViewById(R.id.fabAddPayment);
		tvRemainingToPay = findViewById(R.id.tvRemainingToPay);
		btPrintReceipt = findViewById(R.id.btPrintReceipt);
	}
	
	private void setAdapter(){
		adapter = new AddedPaymentsAdapter(this, ticketType);
		rvAddedPayments.setLayoutManager(new LinearLayoutManager(this));
		rvAddedPayments.setAdapter(adapter);
	}
	
	private void setListeners(){
		fabAddPayment.setOnClickListener(this);
		btPrintReceipt.setOnClickListener(this);
	}
	
	private void loadPaymentTypes(){
		// Payment types are cached in State and loaded only when that list is empty. On error only
		// a toast appears, and no payment is added or requested.
		if(State.Instance.payments.size()==0) {
			State.Instance.loadPaymentTypes(this, new OnRequestListener() {
				@Override
				public void onSuccessfulResponse(Object data, State.RequestType requestType) {
					afterPaymentsLoaded();
				}
				
				@Override
				public void onError(String message) {
					Util.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
				}
			});
		} else {
			afterPaymentsLoaded();
		}
	}
	
	private void afterPaymentsLoaded(){
		// A credit note gets its whole total as one refund payment. Any other ticket opens the
		// payment screen only when the total is above zero; a zero total leaves printing enabled
		// at once, because 0 paid is not below 0 owed.
		if(ticketType.equals("CreditNote")){
			addRefundPayment();
			
		} else if(totalValue > 0){
			requestPayment();
		}
	}
	
	private void addRefundPayment(){
		PaymentType brPaymentType = PaymentType.getPaymentType(PaymentType.PaymentTypeString.BR);
		// A null IsRefundEnabled counts as enabled. CASH is used only when the BR type is missing
		// or explicitly has refunds disabled.
		boolean isBrRefundEnabled = brPaymentType != null &&
				(brPaymentType.IsRefundEnabled == null || brPaymentType.IsRefundEnabled);
		
		if (isBrRefundEnabled) {
			addPayment(PaymentType.PaymentTypeString.BR, totalValue);
		} else {
			addPayment(PaymentType.PaymentTypeString.CASH, totalValue);
		}
	}
	
	/**
	 * The code must match a loaded payment type, since its fields are read without a null check.
	 * The payment is marked ADD and goes through the same path as payments returned from
	 * AddPaymentActivity.
	 */
	private void addPayment(String ptCode, Double amount) {
		Payment payment = new Payment();
		PaymentType paymentType = PaymentType.getPaymentType(ptCode);
		payment.PaymentType = paymentType;
		payment.PaymentTypeId = paymentType.PosPaymentTypeId;
		payment.Name = paymentType.Name;
		payment.OperationType = "ADD";
		payment.Amount = amount;
		
		handleSelectedPayment(payment);
	}
	
	private void handleSelectedPayment(Payment payment){
		// An OperationType other than ADD or REPLACE leaves the list alone but still refreshes the
		// display.
		if(payment.OperationType.equals("ADD")){
			adapter.addPayment(payment);
		} else if(payment.OperationType.equals("REPLACE")){
			adapter.replacePayment(payment);
		}
		adapter.notifyDataSetChanged();
		refreshTotals();
	}
	
	private void refreshTotals(){
		tvTotalValue.setText(getString(R.string.GeneralTotal) + ": " +
				Util.getPriceString(totalValue));
		
		
		paidValue = adapter.getTotalPaidValue();
		
		// Total 20 and paid 15 show "To pay: 5" and allow more payments. Paid 25 shows a change of
		// 5 and enables printing. Paying the exact amount counts as fully paid, with a change of
		// 0.
		if(paidValue< totalValue){
			double remainingValue = totalValue - paidValue;
			
			tvRemainingToPay.setText(getString(R.string.GeneralToPay) + ": " +
					Util.getPriceString(remainingValue));
			
			enableMorePayments(true);
		} else {
			double change = paidValue - totalValue;
			tvRemainingToPay.setText(getString(R.string.GeneralChange) + ": " +
					Util.getPriceString(change));

			enableMorePayments(false);
		}
	}
	
	private void enableMorePayments(boolean enable){
		// Adding and printing are mutually exclusive, so a receipt can only be printed once the
		// total is covered.
		fabAddPayment.setEnabled(enable);
		btPrintReceipt.setEnabled(!enable);
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.fabAddPayment) {
			requestPayment();
		} else if (id == R.id.btPrintReceipt) {
			processPayments();
		}
	}
	
	private void processPayments(){
		
		Payment returnVoucherPayment = null;
		
		// Only the first BR payment found is used for the voucher.
		for(Payment payment : adapter.getPayments()){
			if(payment.PaymentType.Code.equals(PaymentType.PaymentTypeString.BR)){
				returnVoucherPayment = payment;
				break;
			}
		}
		
		if(ticketType.equals("CreditNote") && returnVoucherPayment!=null){
			createReturnVoucher(returnVoucherPayment);
			
		} else {
			returnToShoppingCart();
		}
		
	}
	
	/**
	 * On success the voucher details are filled into this payment before returnToShoppingCart
	 * builds the result. Any ResultCode other than OK keeps the user on this screen with the
	 * server's message, and a null response shows a generic message.
	 */
	private void createReturnVoucher(Payment payment){
		CreateVoucherRequest request = new CreateVoucherRequest();
		request.VoucherGeneratorCode = "CN";
		request.Amount = payment.Amount;
		request.StoreId = Settings.Instance.storeId;
		request.CashRegister = Settings.Instance.cashRegister;
		
		State.Instance.createVoucher(this, request, new OnRequestListener() {
			@Override
			public void onSuccessfulResponse(Object data, State.RequestType requestType) {
				CreateVoucherResponse response = (CreateVoucherResponse)data;
				if(response!=null && response.ResultCode.equals("OK")){
					payment.VoucherInfo = response.VoucherInfo;
					payment.VoucherCode = response.VoucherInfo.VoucherCode;
					payment.VoucherGeneratorId = response.VoucherInfo.Generator.VoucherGeneratorId;
					returnToShoppingCart();
				} else {
					String msg;
					if(response == null){
						msg = getString(R.string.CouldNotCreateReturnVoucher);
					} else {
						msg = response.ResultMessage;
					}
					Util.showSimpleAlert(PaymentActivity.this,
							getString(R.string.GeneralError),
							msg);
				}
			}
			
			@Override
			public void onError(String message) {
				Util.showSimpleAlert(PaymentActivity.this,
						getString(R.string.GeneralError),
						getString(R.string.CouldNotCreateReturnVoucher));
			}
		});
	}
	
	private void returnToShoppingCart(){
		Intent resultIntent = new Intent();
		// Copied into an ArrayList so the list can go into the intent as a Serializable extra.
		// Change is paid minus total, for example 25 - 20 = 5.
		ArrayList<Payment> payments = new ArrayList<>(adapter.getPayments());
		resultIntent.putExtra("Payments", payments);
		
		resultIntent.putExtra("TotalPaid", paidValue);
		resultIntent.putExtra("Change", paidValue - totalValue);
		
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	private void requestPayment(){
		ArrayList<Payment> payments = new ArrayList<>(adapter.getPayments());
		Intent intent = new Intent(this, AddPaymentActivity.class);
		intent.putExtra("TotalValue", totalValue);
		// RemainingValue is what is still owed, for example 20 - 15 = 5; it is 20 on the first
		// request when nothing has been paid yet.
		intent.putExtra("RemainingValue", totalValue - paidValue);
		intent.putExtra("Payments", payments);
		intent.putExtra("TicketType", ticketType);
		
		activityResultLauncher.launch(intent);
	}
	
	@Override
	public void onDeleteButtonClick(int position) {
		Payment payment = adapter.getPayment(position);
		// Removing an electronic (EFT) payment needs confirmation; choosing no does nothing.
		if(payment.PaymentType.CategoryCode.equals("EFT")){
			Util.showYesNoAlert(this,
					getString(R.string.GeneralWarning),
					getString(R.string.PaymentActivityConfirmElectronicPaymentCancel),
					(dialog, which) -> removePayment(position),
					(dialog, which) -> {});
		} else {
			removePayment(position);
		}
	}
	
	private void removePayment(int position){
		adapter.removePayment(position);
		adapter.notifyDataSetChanged();
		refreshTotals();
	}
	
	@Override
	public void onBackPressed() {
		// Leaving is blocked while any payment is listed, so the user must delete each one first.
		// The home arrow also goes through this check.
		if(adapter.getPayments().size()>0){
			Util.showSimpleAlert(this,
					getString(R.string.GeneralWarning),
					getString(R.string.PaymentActivityCancelAllPaymentsBeforeReturn));
		} else {
			super.onBackPressed();
		}
	}
}
