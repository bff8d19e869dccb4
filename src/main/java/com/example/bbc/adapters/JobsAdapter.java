/*
 * Binds job rows to a ListView, each showing type, status, description, info and guide text;
 * setJobs copies the given list and clearJobs empties it, neither refreshing the view, so the
 * caller calls notifyDataSetChanged.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.bbc.dataModels.Job;
import com.example.bbc.ipos.R;

import java.util.ArrayList;
import java.util.List;

public class JobsAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Job> jobs = new ArrayList<>();

    public JobsAdapter(Context context) {
        // Kept because the type, status and guide getters of Job take a Context.
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setJobs(List<Job> jobs) {
        this.jobs.clear();
        // Clearing first makes this a replacement, not an append.
        this.jobs.addAll(jobs);
    }

    public void clearJobs() {
        this.jobs.clear();
    }

    @Override
    public int getCount() {
        return jobs.size();
    }

    @Override
    public Job getItem(int position) {
        return jobs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated with its holder stored in the tag; a recycled row reuses that
        // holder.
        if (view == null) {
            view = inflater.inflate(R.layout.custom_cell_jobs, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // All five texts are set on every bind, so nothing from a recycled row's earlier job
        // remains.
        Job job = jobs.get(position);
        holder.tvJobType.setText(job.getTypeString(context));
        holder.tvJobStatus.setText(job.getStatus(context));
        holder.tvJobDescription.setText(job.Description);
        holder.tvJobInfo.setText(job.getInfo());
        holder.tvJobGuide.setText(job.getGuide(context));
        return view;
    }

    class ViewHolder {
        TextView tvJobType, tvJobStatus, tvJobDescription, tvJobInfo, tvJobGuide;

        ViewHolder(View v) {
            tvJobType = v.findViewById(R.id.tvJobType);
            tvJobStatus = v.findViewById(R.id.tvJobStatus);
            tvJobDescription = v.findViewById(R.id.tvJobDescription);
            tvJobInfo = v.findViewById(R.id.tvJobInfo);
            tvJobGuide = v.findViewById(R.id.tvJobGuide);
        }
    }
}
