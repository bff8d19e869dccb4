/*
 * Draws the receipts held in State.Instance.receipts as rows showing the number and cash register,
 * the time, a contact name or a date, an invoice number and a signed total. It reads that shared
 * list on every call instead of keeping a copy. The showContactName flag, fixed at construction,
 * decides whether the name fields hold the receipt's contact or its short date. Rows are recycled
 * through a ViewHolder kept in each view's tag. For that reason the branches in getView set or
 * clear every text they touch, so values from a previous receipt do not linger.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.bbc.dataModels.Receipt;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

public class ReceiptsAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * Fixed for the adapter's life; when false, every row shows the date in the first-name field
     * at 12 sp.
     */
    boolean showContactName;

    public ReceiptsAdapter(Context context, boolean showContactName) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showContactName = showContactName;
    }

    @Override
    public int getCount() {
        return State.Instance.receipts.size();
    }

    @Override
    public Receipt getItem(int position) {
        // Reads the shared list directly, so a position outside it throws.
        return State.Instance.receipts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_cell_receipts, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            Receipt receipt = State.Instance.receipts.get(position);
            // Example: ReceiptNumber 15 on CashRegister 2 shows "#15/C2". Both values are
            // dereferenced, so a null in either stops the rest of this row's binding.
            viewHolder.tvNumber.setText("#" + receipt.ReceiptNumber.toString() + "/C" + receipt.CashRegister.toString());
            viewHolder.tvCreateTime.setText(Util.dateToTimeString(receipt.CreateTime));

            //firstName gets set to date if showContactName = false
            if (showContactName) {
                // Without a contact, both name fields are cleared instead of keeping the names
                // from a recycled row.
                if (receipt.Contact != null) {
                    viewHolder.tvFirstName.setText(receipt.Contact.FirstName);
                    viewHolder.tvLastName.setText(receipt.Contact.LastName);
                } else {
                    viewHolder.tvFirstName.setText(null);
                    viewHolder.tvLastName.setText(null);
                }
            } else {
                viewHolder.tvFirstName.setTextSize(12.0f);
                viewHolder.tvFirstName.setText(Util.dateToShortDateString(receipt.CreateTime));
                viewHolder.tvLastName.setText(null);
            }

            // The label and the number appear together only when InvoiceNumber is set; otherwise
            // both are cleared.
            if(receipt.InvoiceNumber != null){
                viewHolder.tvInvoiceNumberLabel.setText(context.getString(R.string.GeneralInvNo));
                viewHolder.tvInvoiceNumber.setText(receipt.InvoiceNumber);
            }else{
                viewHolder.tvInvoiceNumberLabel.setText(null);
                viewHolder.tvInvoiceNumber.setText(null);
            }

            //if TransactionSign == null, take it as a normal receipt
            int transactionSign = 1;
            // Example: TransactionSign -1 with TotalAmount 50.00 displays the price string for
            // -50.00.
            if (receipt.TransactionSign != null) {
                transactionSign = receipt.TransactionSign;
            }
            viewHolder.tvTotal.setText(Util.getPriceString(transactionSign * receipt.TotalAmount));
        } catch (Exception ex) {
        }
        return convertView;
    }

    /**
     * Caches the seven child views, looked up once when a row is inflated.
     */
    class ViewHolder {
        TextView tvNumber;
        TextView tvCreateTime;
        TextView tvFirstName;
        TextView tvLastName;
        TextView tvInvoiceNumberLabel;
        TextView tvInvoiceNumber;
        TextView tvTotal;

        ViewHolder(View view) {
            tvNumber = (TextView) view.findViewById(R.id.tvNumber);
            tvCreateTime = (TextView) view.findViewById(R.id.tvCreateTime);
            tvFirstName = (TextView) view.findViewById(R.id.tvFirstName);
            tvLastName = (TextView) view.findViewById(R.id.tvLastName);
            tvInvoiceNumberLabel = (TextView) view.findViewById(R.id.tvInvoiceNumberLabel);
            tvInvoiceNumber = (TextView) view.findViewById(R.id.tvInvoiceNumber);
            tvTotal = (TextView) view.findViewById(R.id.tvTotal);
        }
    }
}
