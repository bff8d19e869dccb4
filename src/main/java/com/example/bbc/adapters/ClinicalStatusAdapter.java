/*
 * Shows the clinical statuses held in the shared State.Instance.clinicalStatuses list, reading it
 * on every call instead of keeping its own copy, so the rows follow whatever that list holds when
 * the view redraws. Each row shows an icon chosen by prescription type, the short date, a distance
 * and prescription type line, the right and left eye values and, when enabled, a contact line.
 * getItem and getItemId return fixed values (null and 0), so callers must take records from the
 * shared list themselves.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bbc.dataModels.ClinicalStatus;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

public class ClinicalStatusAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * When false, the contact line is hidden on every row whatever the record holds.
     */
    private final boolean isContactNameEnabled;

    public ClinicalStatusAdapter(Context context, boolean isContactNameEnabled) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isContactNameEnabled = isContactNameEnabled;
    }

    @Override
    public int getCount() {
        // A null shared list counts as empty, so no row is requested.
        if (State.Instance.clinicalStatuses != null)
            return State.Instance.clinicalStatuses.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {
        ImageView imageView;
        TextView tvDate, tvType, tvRightEye, tvLeftEye, tvContactName;

        ViewHolder(View view) {
            this.imageView = (ImageView)view.findViewById(R.id.ivClinicalStatusType);
            this.tvDate = (TextView)view.findViewById(R.id.tvDate);
            this.tvType = (TextView)view.findViewById(R.id.tvType);
            this.tvRightEye = (TextView)view.findViewById(R.id.tvRightEye);
            this.tvLeftEye = (TextView)view.findViewById(R.id.tvLeftEye);
            this.tvContactName = (TextView)view.findViewById(R.id.tvContactName);

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.custom_cell_clinical_status, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // Any exception while binding is swallowed, so the row may keep values left over from a
        // recycled view.
        try {
            final ClinicalStatus clinicalStatus = State.Instance.clinicalStatuses.get(position);
            // Visibility is set on each bind in both branches, so a recycled row never keeps the
            // previous record's contact line. With main info present the text reads as the full
            // name, a comma and space, then that info; empty or null info leaves just the name.
            if(!isContactNameEnabled || clinicalStatus.Contact == null){
                holder.tvContactName.setVisibility(View.GONE);
            }
            else{
                holder.tvContactName.setVisibility(View.VISIBLE);
                holder.tvContactName.setText(clinicalStatus.Contact.getFullName());
                String additionalInfo = clinicalStatus.Contact.getMainInfo();
                if(additionalInfo!=null && !additionalInfo.isEmpty())
                    holder.tvContactName.append(", " + additionalInfo);
            }

            // The literal is compared first, so a null PrescriptionType falls to the lens icon
            // instead of throwing.
            if ("GL".equals(clinicalStatus.PrescriptionType)) {
                holder.imageView.setImageResource(R.drawable.glasses);
            } else {
                holder.imageView.setImageResource(R.drawable.lens);
            }
            holder.tvDate.setText(Util.dateToShortDateString(clinicalStatus.CreateTime));
            String type = clinicalStatus.getDistanceType(context) + " " + clinicalStatus.getPrescriptionsType(context);
            holder.tvType.setText(type);
            holder.tvRightEye.setText(clinicalStatus.getRightEyeValues());
            holder.tvLeftEye.setText(clinicalStatus.getLeftEyeValues());

        } catch (Exception ex) {
        }
        return v;
    }

}
