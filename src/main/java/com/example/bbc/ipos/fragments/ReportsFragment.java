/*
 * Lists the two report types and opens the activity for the one tapped. Labels are added in
 * onCreate, shown through a simple ArrayAdapter built in onCreateView, and onItemClick maps the
 * row index to an activity.
 */
package com.example.bbc.ipos.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.example.bbc.ipos.R;
import com.example.bbc.ipos.activities.CommissionsActivity;
import com.example.bbc.ipos.activities.ReceiptsActivity;

import java.util.ArrayList;
import java.util.List;

public class ReportsFragment extends Fragment implements AdapterView.OnItemClickListener {

    View view;
    Activity activity;
    ListView lvReports;
    List<String> reportTypes = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        activity.setTitle(R.string.GeneralReports);
        // Filled here so the list exists before setAdapters wraps it; getString needs the fragment
        // attached to its activity, which holds by onCreate.
        this.fillReportTypesList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reports, container, false);
        bindControls();
        setAdapters();
        setListeners();
        return view;
    }

    /**
     * Entry order fixes the row positions onItemClick relies on: 0 receipts, 1 commissions; a new
     * report needs both an entry here and a branch there.
     */
    private void fillReportTypesList() {
        reportTypes.add(getString(R.string.GeneralReceipts));
        reportTypes.add(getString(R.string.GeneralCommissions));
    }

    private void bindControls() {
        lvReports = (ListView) view.findViewById(R.id.lvReports);
    }

    private void setAdapters() {
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, reportTypes);
        lvReports.setAdapter(adapter);
    }

    private void setListeners() {
        lvReports.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any position other than 0 or 1 does nothing.
        if( position == 0 ) {
            Intent intent = new Intent(activity, ReceiptsActivity.class);
            startActivity(intent);
        } else if( position == 1 ) {
            Intent intent = new Intent(activity, CommissionsActivity.class);
            startActivity(intent);
        }
    }
}
