/*
 * Shows the work orders from the shared State.Instance.workOrders list, read on every count and
 * row request so the adapter keeps no copy. Each row shows the order number, creation date,
 * contact names, VAT-included net price and a status text chosen by SaleState. A missing contact,
 * price or state leaves that text empty rather than keeping a recycled row's value.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bbc.dataModels.WorkOrder;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

/**
 * This class represents adapter class for WorkOrders tab.
 */
public class WorkOrdersAdapter extends BaseAdapter {


    /**
     * Needed for date formatting and for the status strings.
     */
    Context context;
    LayoutInflater inflater;


    /**
     * Initialize with the context and create inflater for the layout.
     */
    public WorkOrdersAdapter(final Context context) {
        super();
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return State.Instance.workOrders.size();
    }

    @Override
    public WorkOrder getItem(int position) {
        // Returns the shared list's element directly.
        return State.Instance.workOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;

        // Inflates a cell only when none is recycled, and keeps the view holder in its tag for
        // later binds.
        if (view == null) {

            view = inflater.inflate(R.layout.custom_cell_work_orders, parent, false);

            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }


        try {
            WorkOrder workOrder = State.Instance.workOrders.get(position);

            // String.valueOf turns the number into text; an int passed straight to setText would
            // be read as a string resource id.
            viewHolder.tvOrderNumber.setText(String.valueOf(workOrder.OrderNumber));
            viewHolder.tvOrderDate.setText(Util.dateToMaterialDesignString(workOrder.CreateTime, context));
            // A null Contact clears both name fields.
            viewHolder.tvFirstName.setText(workOrder.Contact != null ? workOrder.Contact.FirstName : null);
            viewHolder.tvLastName.setText(workOrder.Contact != null ? workOrder.Contact.LastName : null);
            // A null price clears the field; otherwise the value is formatted by
            // Util.getPriceString.
            viewHolder.tvOrderPrice.setText(workOrder.NetValueVatIncluded != null ? Util.getPriceString(workOrder.NetValueVatIncluded.doubleValue()) : null);


            // The null check comes before the switch because switching on a null boxed value
            // throws. For example, state 3 shows the partially-ready string, and 7 falls to
            // default and shows nothing.
            if (workOrder.SaleState != null) {
                switch (workOrder.SaleState) {
                    case 0:
                        viewHolder.tvOrderStatus.setText(context.getString(R.string.GeneralQuotation));
                        break;
                    case 1:
                        viewHolder.tvOrderStatus.setText(context.getString(R.string.GeneralNotConfirmed));
                        break;
                    case 2:
                        viewHolder.tvOrderStatus.setText(context.getString(R.string.GeneralPreparing));
                        break;
                    case 3:
                        viewHolder.tvOrderStatus.setText(context.getString(R.string.GeneralPartiallyReady));
                        break;
                    case 4:
                        viewHolder.tvOrderStatus.setText(context.getString(R.string.GeneralReady));
                        break;
                    case 5:
                        viewHolder.tvOrderStatus.setText(context.getString(R.string.GeneralClosed));
                        break;
                    case 6:
                        viewHolder.tvOrderStatus.setText(context.getString(R.string.GeneralCanceled));
                        break;
                    default:
                        viewHolder.tvOrderStatus.setText(null);
                        break;
                }
            } else {
                viewHolder.tvOrderStatus.setText(null);
            }
            // Every row gets the same drawable.
            viewHolder.ivOrder.setImageResource(R.drawable.glasses);
        } catch (Exception ex) {
        }

        return view;
    }

    /**
     * This class represents views in the cell.
     */
    class ViewHolder {
        TextView tvOrderNumber;
        TextView tvOrderDate;
        TextView tvFirstName;
        TextView tvLastName;
        TextView tvOrderPrice;
        TextView tvOrderStatus;
        ImageView ivOrder;

        ViewHolder(View cell) {
            // Looks up every cell view once per inflated cell.
            this.tvOrderNumber = (TextView) cell.findViewById(R.id.tvOrderNumber);
            this.tvOrderDate = (TextView) cell.findViewById(R.id.tvOrderDate);
            this.tvFirstName = (TextView) cell.findViewById(R.id.tvFirstName);
            this.tvLastName = (TextView) cell.findViewById(R.id.tvLastName);
            this.tvOrderPrice = (TextView) cell.findViewById(R.id.tvOrderPrice);
            this.tvOrderStatus = (TextView) cell.findViewById(R.id.tvOrderStatus);
            this.ivOrder = (ImageView) cell.findViewById(R.id.ivOrder);
        }
    }
}
