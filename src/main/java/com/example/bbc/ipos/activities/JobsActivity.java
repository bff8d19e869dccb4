/*
 * Lists the jobs fetched from the server and opens JobActivity for the one the user taps. The list
 * reloads on every onResume, so it refreshes when the user comes back from a job, and again
 * whenever Refresh is pressed. Results go into a single JobsAdapter, and a tap reads the job back
 * from it by position.
 */
package com.example.bbc.ipos.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.example.bbc.adapters.JobsAdapter;
import com.example.bbc.dataModels.Job;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.List;

public class JobsActivity extends BaseAppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    JobsAdapter adapter;

    ListView lvJobs;
    Button btRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.GeneralJobs));

        bindControls();
        setAdapters();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so loading here covers the first display as well as
        // every return to this screen.
        loadJobs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void bindControls() {
        lvJobs = findViewById(R.id.lvJobs);
        btRefresh = findViewById(R.id.btRefresh);
    }

    private void setAdapters() {
        adapter = new JobsAdapter(this);
        lvJobs.setAdapter(adapter);
    }

    private void setListeners() {
        lvJobs.setOnItemClickListener(this);
        btRefresh.setOnClickListener(this);
    }

    private void loadJobs() {
        // A null result or an error both empty the list instead of leaving earlier jobs on screen;
        // notifyDataSetChanged must follow each change for the ListView to redraw.
        State.Instance.loadJobs(this, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                if (result != null) {
                    adapter.setJobs((List<Job>)result);
                } else {
                    adapter.clearJobs();
                }

                adapter.notifyDataSetChanged();
            }
            @Override
            public void onError(String error) {
                // The error string is wrapped in an Exception so it can be passed to
                // Util.logException.
                Util.logException(new Exception(error));

                Util.showSimpleAlert(
                        JobsActivity.this,
                        getString(R.string.GeneralError),
                        getString(R.string.ErrorDefaultMessage),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                adapter.clearJobs();
                adapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btRefresh) {
            loadJobs();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selected Job is passed serialized under "Job", the key JobActivity reads in
        // onCreate.
        Job selectedJob = adapter.getItem(position);
        Intent intent = new Intent(this, JobActivity.class);
        intent.putExtra("Job", selectedJob);
        startActivity(intent);
    }

}
