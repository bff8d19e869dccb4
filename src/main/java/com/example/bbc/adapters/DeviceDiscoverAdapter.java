/*
 * Collects discovered devices of one kind in a private list and shows each as a row with a name,
 * an address and a connection icon. The deviceType string chosen at construction decides how an
 * entry is read. "PRINTER" entries are cast to DeviceInfo and "LABEL_PRINTER" entries to
 * DiscoveredPrinter; for any other type the rows stay as inflated. Callers must add objects of the
 * class that matches the type, because a wrong class fails the cast and the row comes back
 * unfilled.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.epos2.discovery.DeviceInfo;
import com.example.bbc.ipos.R;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

import java.util.ArrayList;

public class DeviceDiscoverAdapter extends BaseAdapter {
    private final ArrayList<Object> devices;
    private final LayoutInflater inflater;
    /**
     * Compared by exact, case-sensitive string equality in getView.
     */
    private final String deviceType;


    public DeviceDiscoverAdapter(Context context, String deviceType){
        devices = new ArrayList<Object>();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.deviceType = deviceType;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A view is inflated only when none is handed in for reuse; its holder is kept in the tag
        // for later binds.
        if (view == null) {
            view = inflater.inflate(R.layout.custom_cell_discover_printer, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        try {
            if(deviceType.equals("PRINTER"))
            {
                DeviceInfo deviceInfo = (DeviceInfo)devices.get(position);
                holder.tvName.setText(deviceInfo.getDeviceName());
                holder.tvAddress.setText(deviceInfo.getTarget());
                // An IP address takes priority over a Bluetooth address; if both are null or
                // empty, no icon is set and the image view keeps what it last showed.
                if(deviceInfo.getIpAddress() != null && !deviceInfo.getIpAddress().isEmpty())
                {
                    holder.ivType.setImageResource(R.drawable.wifi);
                }
                else if (deviceInfo.getBdAddress() != null && !deviceInfo.getBdAddress().isEmpty())
                {
                    holder.ivType.setImageResource(R.drawable.bluetooth);
                }
            }
            else if(deviceType.equals("LABEL_PRINTER"))
            {
                DiscoveredPrinter discoveredPrinter = (DiscoveredPrinter)devices.get(position);
                // The name is built from the row position, so the third entry (position 2) reads
                // "Label Printer 2".
                holder.tvName.setText("Label Printer " + position);
                holder.tvAddress.setText(discoveredPrinter.address);
                holder.ivType.setImageResource(R.drawable.wifi);
            }

            return view;
        } catch (Exception e) {
            // Exceptions such as a failed cast return the row as it stands rather than breaking
            // the list.
            return view;
        }

    }

    /**
     * Appends the device and calls notifyDataSetChanged so the list redraws at once.
     */
    public void addItem(Object object) {
        devices.add(object);
        notifyDataSetChanged();
    }

    /**
     * Empties the list and refreshes the view, for example before a new discovery run.
     */
    public void clear(){
        devices.clear();
        notifyDataSetChanged();
    }



    private class ViewHolder {
        TextView tvName;
        TextView tvAddress;
        ImageView ivType;

        ViewHolder(View v) {
            tvName = v.findViewById(R.id.tvName);
            tvAddress = v.findViewById(R.id.tvAddress);
            ivType = v.findViewById(R.id.ivType);

        }


    }
}
