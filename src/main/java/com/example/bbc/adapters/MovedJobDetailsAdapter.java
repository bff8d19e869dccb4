/*
 * Shows JobDetail entries as rows, each giving the source container's name and barcode and the
 * names of the source and destination locations. Data comes in through setItems, which swaps in a
 * new list, or addItem, which appends to the current one. Neither method notifies the view, so the
 * caller must call notifyDataSetChanged.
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

public class MovedJobDetailsAdapter extends BaseAdapter
{

    Context context;
    LayoutInflater inflater;
    List<JobDetail> details;

    public MovedJobDetailsAdapter(Context context)
    {
        details = new ArrayList<>();
        this.context = context;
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
        return details.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ViewHolder viewHolder;
        // A view is inflated only when none is handed in for reuse, and its holder is kept in the
        // tag.
        if (view == null)
        {
            view = inflater.inflate(R.layout.custom_cell_moved_job_details, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else
        {
            viewHolder = (ViewHolder) view.getTag();
        }
        try
        {
            JobDetail detail = details.get(i);
            // A null entry returns the row unchanged, so a reused row keeps the texts of the
            // detail it showed before.
            if (detail == null)
            {
                return view;
            }

            viewHolder.tvUDCName.setText(detail.SourceProductContainerName);
            viewHolder.tvUDCBarcode.setText(detail.SourceProductContainerBarcode);
            viewHolder.tvSourceLocation.setText(detail.SourceLocationName);
            viewHolder.tvDestinationLocation.setText(detail.DestinationLocationName);
            return view;

        } catch (Exception e)
        {
            // Any failure returns the row in its current state rather than throwing.
            return view;
        }
    }

    public void setItems(List<JobDetail> details)
    {
        // Keeps the given list itself, so later addItem calls also append to the caller's list.
        this.details = details;
    }

    public void addItem(JobDetail detail)
    {
        this.details.add(detail);
    }

    class ViewHolder
    {

        TextView tvUDCName, tvSourceLocation, tvUDCBarcode, tvDestinationLocation;

        ViewHolder(View view)
        {
            tvUDCName = view.findViewById(R.id.tvUDCName);
            tvSourceLocation = view.findViewById(R.id.tvSourceLocation);
            tvUDCBarcode = view.findViewById(R.id.tvUDCBarcode);
            tvDestinationLocation = view.findViewById(R.id.tvDestinationLocation);
        }
    }
}
