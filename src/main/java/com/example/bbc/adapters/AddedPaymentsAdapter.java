/*
 * Keeps an in-memory list of payments for a RecyclerView, showing each row's name and
 * price-formatted amount and passing delete taps to the listener as a list position. The list
 * changes only through addPayment, replacePayment and removePayment, and only addPayment calls
 * notifyDataSetChanged, so after a replace or remove the caller has to refresh the view itself.
 * getTotalPaidValue sums the amounts currently held.
 */
package com.example.bbc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.dataModels.Payment;
import com.example.bbc.interfaces.ListViewEventListener;
import com.example.bbc.ipos.R;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class AddedPaymentsAdapter extends RecyclerView.Adapter<AddedPaymentsAdapter.ViewHolder> {

    List<Payment> payments = new ArrayList<>();
    ListViewEventListener listener;
    String ticketType;

    public AddedPaymentsAdapter(ListViewEventListener listener, String ticketType) {
        this.listener = listener;
        this.ticketType = ticketType;
    }

    @Override
    public AddedPaymentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_cell_added_payment, parent, false);
        return new AddedPaymentsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        try {
            Payment payment = payments.get(position);
            holder.tvPaymentName.setText(payment.Name);
            holder.tvPaidValue.setText(Util.getPriceString(payment.Amount));
            // The click hands over the position captured when this row was bound, so the listener
            // works with an index into payments, which it can use with getPayment or
            // removePayment.
            holder.btDelete.setOnClickListener(v -> listener.onDeleteButtonClick(position));

        } catch (Exception ex) {
            // A failing bind is only logged, so the row keeps whatever a recycled view showed
            // before.
            Util.logException(ex);
        }
    }

    public void addPayment(Payment payment) {
        payments.add(payment);
        notifyDataSetChanged();
    }

    /**
     * Finds the first entry whose PaymentTypeId equals the new payment's
     * PaymentType.PosPaymentTypeId and copies the new fields into it in place. Only that first
     * match changes, nothing changes when no entry matches, and the view is not notified.
     * payment.PaymentType and each visited entry's PaymentTypeId must be non-null, or the lookup
     * throws.
     */
    public void replacePayment(Payment payment) {
        for (Payment p : payments) {
            if (p.PaymentTypeId.equals(payment.PaymentType.PosPaymentTypeId)) {
                p.Amount = payment.Amount;
                p.PaymentTypeId = payment.PaymentTypeId;
                p.PaymentType = payment.PaymentType;
                p.Name = payment.Name;
                p.PAN = payment.PAN;
                p.STAN = payment.STAN;
                p.Ticket = payment.Ticket;
                break;
            }
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes the caller makes to it change
     * what the adapter shows and sums.
     */
    public List<Payment> getPayments() {
        return payments;
    }

    public Payment getPayment(int position) {
        return payments.get(position);
    }

    /**
     * The removal is not announced to the RecyclerView, so the caller must notify it before the
     * next layout.
     */
    public void removePayment(int position) {
        payments.remove(position);
    }

    /**
     * Adds every Amount in list order; for example 10.5 and 4.5 give 15.0, and an empty list gives
     * 0.
     */
    public double getTotalPaidValue() {
        double totalPaidValue = 0;
        for (Payment payment :
                payments) {
            totalPaidValue = totalPaidValue + payment.Amount;
        }
        return totalPaidValue;
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        Button btDelete;
        TextView tvPaymentName, tvPaidValue;


        public ViewHolder(View itemView) {
            super(itemView);
            this.btDelete = (Button) itemView.findViewById(R.id.btDelete);
            this.tvPaymentName = (TextView) itemView.findViewById(R.id.tvPaymentName);
            this.tvPaidValue = (TextView) itemView.findViewById(R.id.tvPaidValue);
        }

    }


}
