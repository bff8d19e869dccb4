/*
 * Shows the payment types that apply to one ticket type, taken from State.Instance.payments. When
 * a row is tapped, its PaymentType goes to the PaymentTypeSelectedListener. The constructor builds
 * the list once. loadEnabledPayments can rebuild it later but does not notify the RecyclerView.
 */
package com.example.bbc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypesAdapter extends RecyclerView.Adapter<PaymentTypesAdapter.ViewHolder> {
    List<PaymentType> paymentTypes = new ArrayList<>();
    PaymentTypeSelectedListener listener;
    String ticketType;

    public PaymentTypesAdapter(PaymentTypeSelectedListener listener, String ticketType)
    {
        this.listener = listener;
        this.ticketType = ticketType;
        loadEnabledPayments();
    }

    public interface PaymentTypeSelectedListener
    {
        void onPaymentTypeSelected(PaymentType paymentType);
    }

    @Override
    public int getItemCount() {
        return paymentTypes.size();
    }

    @NonNull
    @Override
    public PaymentTypesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_cell_payment_types, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentTypesAdapter.ViewHolder holder, int position) {
        try
        {
            PaymentType paymentType = paymentTypes.get(position);

            holder.tvPaymentType.setText(paymentType.Name);

            // The listener gets the PaymentType captured when this row was bound.
            holder.itemView.setOnClickListener(v -> {
                listener.onPaymentTypeSelected(paymentType);
            });
        }
        catch (Exception ex)
        {
            // A failure is only logged; the row keeps what it showed before.
            Util.logException(ex);
        }

    }

    public void loadEnabledPayments()
    {
        // The list is cleared first so repeated calls do not add duplicate entries.
        paymentTypes.clear();
        for(var paymentType : State.Instance.payments)
        {
            // For any ticket type other than "CreditNote", every payment with IsEnabled true is
            // kept. Credit notes keep only the CASH or BR codes with IsRefundEnabled true,
            // whatever their IsEnabled value, and a null flag counts as false.
            if(!ticketType.equals("CreditNote"))
            {
                if(paymentType.IsEnabled != null && paymentType.IsEnabled)
                {
                    paymentTypes.add(paymentType);
                }

            }
            else
            {
                if((paymentType.Code.equals(PaymentType.PaymentTypeString.CASH) || paymentType.Code.equals(PaymentType.PaymentTypeString.BR)) && paymentType.IsRefundEnabled != null && paymentType.IsRefundEnabled)
                {
                    paymentTypes.add(paymentType);
                }
            }

        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView tvPaymentType;

        public ViewHolder(View itemView) {
            super(itemView);

            tvPaymentType = itemView.findViewById(R.id.tvPaymentType);
        }
    }
}
