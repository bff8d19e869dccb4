/*
 * Binds loaded job details to a ListView, each row showing the source container's name and barcode
 * and the source location; setItems swaps in the caller's list and does not refresh the view.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.bbc.dataModels.JobDetail;
import com.example.bbc.ipos.R;

import java.util.ArrayList;
import java.util.List;

public class LoadedJobDetailsAdapter extends BaseAdapter
{

    LayoutInflater inflater;
    List<JobDetail> details;

    public LoadedJobDetailsAdapter(Context context)
    {
        // Starts empty so getCount returns 0 before setItems is called.
        details = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return details.size();
    }

    @Override
    public Object getItem(int i)
    {
        // Typed as Object, so callers cast to JobDetail.
        return details.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ViewHolder viewHolder;
        // Only a new row is inflated; a recycled one reuses the holder in its tag.
        if (view == null)
        {
            view = inflater.inflate(R.layout.custom_cell_loaded_job_details, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else
        {
            viewHolder = (ViewHolder) view.getTag();
        }

        // a loaded UDC is still on the cart: it shows where it was taken from
        JobDetail detail = details.get(i);
        viewHolder.tvUDCName.setText(detail.SourceProductContainerName);
        viewHolder.tvUDCBarcode.setText(detail.SourceProductContainerBarcode);
        viewHolder.tvSourceLocation.setText(detail.SourceLocationName);
        return view;
    }

    public void setItems(List<JobDetail> details)
    {
        // Keeps the caller's list itself, not a copy, so its later changes show at the next
        // refresh; a null list makes getCount throw NullPointerException.
        this.details = details;
    }

    class ViewHolder
    {

        TextView tvUDCName, tvUDCBarcode, tvSourceLocation;

        ViewHolder(View view)
        {
            tvUDCName = view.findViewById(R.id.tvUDCName);
            tvUDCBarcode = view.findViewById(R.id.tvUDCBarcode);
            tvSourceLocation = view.findViewById(R.id.tvSourceLocation);
        }
    }
}
