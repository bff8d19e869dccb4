/*
 * Lists daily commission rows, each showing the date, the orders amount, the sales amount and
 * their sum, all formatted as prices. The adapter owns a private list that setCommissions refills
 * by copying and clearCommissions empties; neither notifies the view, so callers must call
 * notifyDataSetChanged afterwards. getTotalAmount adds orders and sales across all rows, matching
 * the per-row totals getView shows.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.bbc.dataModels.Commission;
import com.example.bbc.ipos.R;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class CommissionsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<Commission> commissions = new ArrayList<>();

    public CommissionsAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The argument's elements are copied into the adapter's own list, so later changes to the
     * caller's list do not reach the adapter; a null argument throws from addAll after the old
     * rows were already cleared.
     */
    public void setCommissions(List<Commission> commissions) {
        this.commissions.clear();
        this.commissions.addAll(commissions);
    }

    public void clearCommissions() {
        this.commissions.clear();
    }

    /**
     * Each row adds orders plus sales; rows (100, 50) and (20, 0) give 170.
     */
    public double getTotalAmount() {
        double totalAmount = 0;
        for (Commission commission : this.commissions) {
            totalAmount += commission.OrdersAmount + commission.SalesAmount;
        }
        return totalAmount;
    }

    @Override
    public int getCount() {
        return commissions.size();
    }

    @Override
    public Commission getItem(int position) {
        return commissions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.custom_cell_commissions, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Binding errors are swallowed, leaving any text a recycled view held.
        try {
            Commission commission = commissions.get(position);
            holder.tvDate.setText(Util.dateToShortDateString(commission.Day));
            holder.tvOrders.setText(Util.getPriceString(commission.OrdersAmount));
            holder.tvSales.setText(Util.getPriceString(commission.SalesAmount));
            // Computed the same way as in getTotalAmount, so a row with 100 orders and 50 sales
            // shows 150.
            double totalPrice = commission.OrdersAmount + commission.SalesAmount;
            holder.tvTotal.setText(Util.getPriceString(totalPrice));

        } catch (Exception ex) {
        }
        return v;
    }

    class ViewHolder {
        TextView tvDate, tvOrders, tvSales, tvTotal;

        ViewHolder(View view) {
            this.tvDate = (TextView) view.findViewById(R.id.tvDate);
            this.tvOrders = (TextView) view.findViewById(R.id.tvOrders);
            this.tvSales = (TextView) view.findViewById(R.id.tvSales);
            this.tvTotal = (TextView) view.findViewById(R.id.tvTotal);
        }
    }
}
