/*
 * Binds appointment rows to a ListView: each row shows title with contact name, duration and
 * location, and a delete button whose clicks go to the listener with the row's position. The
 * setters change only the adapter's own list and do not call notifyDataSetChanged, so the caller
 * does that to redraw.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.example.bbc.dataModels.Appointment;
import com.example.bbc.interfaces.ListViewEventListener;
import com.example.bbc.ipos.R;

import java.util.ArrayList;
import java.util.List;

public class AppointmentsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ListViewEventListener listener;
    private final List<Appointment> appointments = new ArrayList<>();

    public AppointmentsAdapter(Context context, ListViewEventListener listener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    public void setAppointments(List<Appointment> appointments) {
        this.appointments.clear();
        // Copies the entries, so later changes to the caller's list do not reach the adapter.
        this.appointments.addAll(appointments);
    }

    public void clearAppointments() {
        this.appointments.clear();
    }

    public void removeAppointment(int position) {
        // An out-of-range position throws IndexOutOfBoundsException.
        this.appointments.remove(position);
    }

    @Override
    public int getCount() {
        return appointments.size();
    }

    @Override
    public Appointment getItem(int position) {
        return appointments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and given a holder; a recycled row reuses the holder kept in
        // its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.custom_cell_appointments, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Set on every bind, because a recycled row would otherwise report the position it was
        // first bound to.
        holder.btDelete.setOnClickListener(v -> listener.onDeleteButtonClick(position));

        // a recycled row keeps its delete button only when it is the row the button was shown for
        Integer btDeletePosition = (Integer) holder.btDelete.getTag();
        // This adapter never sets that tag itself; while it is null the button stays hidden.
        holder.btDelete.setVisibility(btDeletePosition != null && btDeletePosition == position ? View.VISIBLE : View.GONE);

        Appointment appointment = appointments.get(position);
        holder.tvTitle.setText(appointment.getTitleAndContactFullName());
        holder.tvDuration.setText(appointment.getDurationString());
        holder.tvLocation.setText(appointment.Location);
        return view;
    }

    public static class ViewHolder {
        /**
         * Public, unlike the text views, so code outside the adapter can reach the button.
         */
        public Button btDelete;
        TextView tvTitle, tvDuration, tvLocation;

        ViewHolder(View v) {
            btDelete = v.findViewById(R.id.btDelete);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvDuration = v.findViewById(R.id.tvDuration);
            tvLocation = v.findViewById(R.id.tvLocation);
        }
    }
}
