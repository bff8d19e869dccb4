/*
 * Shows one job handed over in the launching Intent and lets the operator start or resume it, then
 * fetches the details its type needs and opens the matching editor screen. The job lives in a
 * static field that every method and every server callback reads and changes, and continueJob
 * replaces it with the copy read back from local storage. Starting runs startJob; once the server
 * confirms, the job is saved locally, the buttons are redrawn and loadJobDetails runs. Resuming
 * runs continueJob, which checks the terminal and the saved file, then either calls loadJobDetails
 * or goes straight to goToJobEditorActivity. Each detail fetch stores a non-empty list on the job,
 * saves the job again and opens the editor.
 */
package com.example.bbc.ipos.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.bbc.dataModels.DefaultJobRequest;
import com.example.bbc.dataModels.EntranceGoodsDetail;
import com.example.bbc.dataModels.Job;
import com.example.bbc.dataModels.JobDetail;
import com.example.bbc.dataModels.PickingItem;
import com.example.bbc.dataModels.StartJobRequest;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Parser;
import com.example.bbc.utility.Util;

import java.util.Calendar;
import java.util.List;

public class JobActivity extends BaseAppCompatActivity implements View.OnClickListener  {

    /**
     * Static, so it outlives this instance and is the single object all methods and callbacks work
     * on; set in onCreate from the Intent and replaced in continueJob by the parsed local copy.
     */
    public static Job job;

    TextView tvJobInfo;
    TextView tvJobDescription;
    Button btStartJob;
    Button btContinueJob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindControls();
        setListeners();

        // The job arrives serialized under the "Job" key, which is the key JobsActivity uses;
        // loadDataInControls reads the static field, so the controls are filled only after the
        // field has been set.
        Intent intent = getIntent();
        if (intent != null) {
            job = (Job)intent.getSerializableExtra("Job");
            loadDataInControls();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void bindControls() {
        tvJobInfo = findViewById(R.id.tvJobInfo);
        tvJobDescription = findViewById(R.id.tvJobDescription);
        btStartJob = findViewById(R.id.btStartJob);
        btContinueJob = findViewById(R.id.btContinueJob);
    }

    private void setListeners() {
        btStartJob.setOnClickListener(this);
        btContinueJob.setOnClickListener(this);
    }

    private void loadDataInControls() {
        // The title is the job id followed by the type text; an info string that is null or empty
        // hides its view instead of leaving a blank line.
        setTitle(job.JobId.toString() + " - " + job.getTypeString(this));
        String jobInfo = job.getInfo();
        if (jobInfo != null && !jobInfo.equals("")) {
            tvJobInfo.setText(job.getInfo());
        } else {
            tvJobInfo.setVisibility(View.GONE);
        }
        tvJobDescription.setText(job.Description);

        // The buttons follow the job's timestamps: with no StartTime only Start shows, with
        // StartTime but no EndTime only Continue shows, and with both set neither shows, so a
        // finished job can only be viewed.
        if (job.StartTime == null ) {
            btStartJob.setVisibility(View.VISIBLE);
            btContinueJob.setVisibility(View.GONE);
        } else if (job.EndTime == null){
            btStartJob.setVisibility(View.GONE);
            btContinueJob.setVisibility(View.VISIBLE);
        } else {
            btStartJob.setVisibility(View.GONE);
            btContinueJob.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // loadDataInControls shows at most one of the two buttons, so in any job state only one of
        // these paths can be reached.
        if (id == R.id.btStartJob) {
            startJob();
        } else if (id == R.id.btContinueJob) {
            continueJob();
        }
    }

    /**
     * Marks the job as started on this terminal and tells the server; the job is written to the
     * local file and its details are fetched only after the server answers successfully.
     */
    private void startJob() {
        try {
            // StartTime and ScannerId are set on the job before the request, so the request, the
            // later local save and the terminal check in continueJob all see the same values.
            job.StartTime = Calendar.getInstance().getTime();
            job.ScannerId = Settings.Instance.cashRegister;

            StartJobRequest request = new StartJobRequest();
            request.StoreId = Settings.Instance.storeId;
            request.JobId = job.JobId;
            request.ScannerId = job.ScannerId;
            request.StartTime = job.StartTime;

            State.Instance.startJob(this, request, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                    try {
                        // Saving must come before loadJobDetails, because continueJob refuses to
                        // resume a job that has no local file. Redrawing now shows Continue, since
                        // StartTime is set.
                        job.saveToLocalPersistentFile(JobActivity.this);
                        loadDataInControls();
                        loadJobDetails();
                    } catch (Exception ex) {
                        Util.logException(ex);
                        Util.showSimpleAlert(
                                JobActivity.this,
                                getString(R.string.GeneralError),
                                getString(R.string.GeneralCannotSaveJobToLocal),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
                @Override
                public void onError(String error) {
                    Util.showSimpleAlert(
                            JobActivity.this,
                            getString(R.string.GeneralError),
                            getString(R.string.GeneralCannotCommunicateWithTheServer),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                }
            });

        } catch (Exception ex) {
            // Catches failures while building or sending the start request and shows the generic
            // error text.
            Util.logException(ex);
            Util.showSimpleAlert(
                    JobActivity.this,
                    getString(R.string.GeneralError),
                    getString(R.string.ErrorDefaultMessage),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }

    }

    /**
     * Fetches the detail list that matches the job type. A non-empty list is stored on the job,
     * the job is saved again and the editor opens; an empty list only shows an alert and leaves
     * the operator on this screen.
     */
    private void loadJobDetails() {
        // CHK needs EntranceGoods to know which entrance goods id to query. A CHK job without it,
        // or a PCK job without PickContainer, falls through to the invalid-type alert at the end.
        if (job.Type.equals("CHK") && job.EntranceGoods != null) {

            State.Instance.loadEntranceGoodsDetails(this, job.EntranceGoods.EntranceGoodsId, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                    try {
                        // If result is not a List the cast throws, and if it is null the size call
                        // throws; either way the catch below shows the save error.
                        List<EntranceGoodsDetail> entranceGoodsDetailList = (List<EntranceGoodsDetail>)result;
                        if (entranceGoodsDetailList.size() == 0) {
                            Util.showSimpleAlert(
                                    JobActivity.this,
                                    getString(R.string.GeneralError),
                                    getString(R.string.GeneralNoEntranceGoodsDetailFound),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            // The details are attached before saving, so the local file carries
                            // them and shouldLoadJobDetails skips this fetch when the job is
                            // resumed.
                            job.EntranceGoods.EntranceGoodsDetails = entranceGoodsDetailList;
                            job.saveToLocalPersistentFile(JobActivity.this);
                            goToJobEditorActivity();
                        }

                    } catch (Exception ex) {
                        Util.logException(ex);
                        Util.showSimpleAlert(
                                JobActivity.this,
                                getString(R.string.GeneralError),
                                getString(R.string.GeneralCannotSaveJobToLocal),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
                @Override
                public void onError(String error) {
                    Util.showSimpleAlert(
                            JobActivity.this,
                            getString(R.string.GeneralError),
                            getString(R.string.DefaultErrorMessage),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                }
            });

        } else if (job.Type.equals("PCK") && job.PickContainer != null) {
            // PCK requires PickContainer to be present, but the request itself sends only the
            // store id and the job id.
            DefaultJobRequest defaultJobRequest = new DefaultJobRequest();
            defaultJobRequest.StoreId = Settings.Instance.storeId;
            defaultJobRequest.JobId = job.JobId;

            State.Instance.routePickingJob(this, defaultJobRequest, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                    try {
                        List<PickingItem> pickingItemList = (List<PickingItem>)result;
                        if (pickingItemList.size() == 0) {
                            Util.showSimpleAlert(
                                    JobActivity.this,
                                    getString(R.string.GeneralError),
                                    getString(R.string.GeneralNoPickingItemFound),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            // Once the items are stored and saved, shouldLoadJobDetails returns
                            // false for this job on the next resume.
                            job.PickingItems = pickingItemList;
                            job.saveToLocalPersistentFile(JobActivity.this);
                            goToJobEditorActivity();
                        }

                    } catch (Exception ex) {
                        Util.logException(ex);

                        Util.showSimpleAlert(
                                JobActivity.this,
                                getString(R.string.GeneralError),
                                getString(R.string.GeneralCannotSaveJobToLocal),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }

                @Override
                public void onError(String error) {
                    Util.showSimpleAlert(
                            JobActivity.this,
                            getString(R.string.GeneralError),
                            getString(R.string.GeneralCannotCommunicateWithTheServer),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                }
            });


        } else if (job.Type.equals("MOV")) {

            // MOV is accepted without any further field check. Reached from startJob, this branch
            // runs for manual and automatic MOV jobs alike; only the resume path skips it for
            // manual ones.
            DefaultJobRequest defaultJobRequest = new DefaultJobRequest();
            defaultJobRequest.StoreId = Settings.Instance.storeId;
            defaultJobRequest.JobId = job.JobId;

            State.Instance.loadJobDetails(this, defaultJobRequest, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                    try {
                        List<JobDetail> jobDetailList = (List<JobDetail>)result;
                        if (jobDetailList.size() == 0) {
                            Util.showSimpleAlert(
                                    JobActivity.this,
                                    getString(R.string.GeneralError),
                                    getString(R.string.GeneralNoJobDetailsFound),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            // Saved together with the details, so an automatic MOV job resumed
                            // later goes straight to its editor.
                            job.JobDetails = jobDetailList;
                            job.saveToLocalPersistentFile(JobActivity.this);
                            goToJobEditorActivity();
                        }

                    } catch (Exception ex) {
                        Util.logException(ex);
                        Util.showSimpleAlert(
                                JobActivity.this,
                                getString(R.string.GeneralError),
                                getString(R.string.GeneralCannotSaveJobToLocal),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
                @Override
                public void onError(String error) {
                    Util.showSimpleAlert(
                            JobActivity.this,
                            getString(R.string.GeneralError),
                            getString(R.string.GeneralCannotCommunicateWithTheServer),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                }
            });

        } else {
            // Reached for any type other than CHK, PCK and MOV, and also for CHK or PCK jobs that
            // lack the object their branch needs.
            Util.showSimpleAlert(
                    JobActivity.this,
                    getString(R.string.GeneralError),
                    getString(R.string.GeneralInvalidJobType),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Picks the editor by job type. For MOV it compares CreateTime with StartTime, which is the
     * same test shouldLoadJobDetails uses. Any other type returns without navigating.
     */
    private void goToJobEditorActivity() {
        Intent intent = null;
        if (job.Type.equals("CHK")) {
            intent = new Intent(JobActivity.this, JobEditorActivity.class);
        } else if (job.Type.equals("PCK")) {
            intent = new Intent(JobActivity.this, PickingJobEditorActivity.class);
        } else if (job.Type.equals("MOV")) {
            //Job Manuale
            if (job.CreateTime.equals(job.StartTime)) {
                intent = new Intent(JobActivity.this, ManualMoveActivity.class);
            } else { //Job Automatico
                intent = new Intent(JobActivity.this, MoveJobEditorActivity.class);
            }
            // Only MOV intents carry extras: the job itself, the fixed type "UDC" and a flag
            // saying the start did not come from the main activity. The CHK and PCK editors get a
            // bare intent while the static job field still holds the current job.
            intent.putExtra("Job", job);
            intent.putExtra("Type", "UDC");
            intent.putExtra("IsStartedFromMainActivity", false);
        } else {
            return;
        }
        // This activity is not finished, so it stays on the back stack beneath the editor.
        startActivity(intent);
    }

    /**
     * Resumes a job that was already started. The job must have been started on this terminal and
     * saved locally, and the saved copy replaces the in-memory one before deciding whether its
     * details still need fetching.
     */
    private void continueJob() {
        try {
            // A ScannerId that differs from this terminal's register id, including null, blocks
            // the resume, and the alert names the terminal held in ScannerId.
            if (!Settings.Instance.cashRegister.equals(job.ScannerId)){
                Util.showSimpleAlert(
                        JobActivity.this,
                        getString(R.string.GeneralError),
                        getString(R.string.JobActivityJobStartedOnOtherTerminal, job.ScannerId));
                return;
            }

            if (!job.isSavedToLocal(this)){
                //se il job non è stato salvato in locale ma è stato avviato
                Util.showSimpleAlert(
                        JobActivity.this,
                        getString(R.string.GeneralError),
                        getString(R.string.JobActivityNoFileFound));
                return;
            }
            // The local copy is used because it holds the details saved after each fetch, while
            // the job passed in the Intent may not have them.
            String jsonString = job.readJsonFromLocalPersistentFile(this);
            Parser<Job> parser = new Parser<>();
            job = parser.parse(jsonString, Job.class);

            // Example: a PCK job whose saved file holds three picking items skips the fetch and
            // opens PickingJobEditorActivity; if its list is empty or absent, the items are
            // fetched first.
            if (shouldLoadJobDetails()) {
                loadJobDetails();
            } else {
                goToJobEditorActivity();
            }

        } catch (Exception ex) {
            Util.logException(ex);

            // Uses the exception's own message when it has one, otherwise the default error text.
            String message = ex.getMessage();
            if (message == null || message.equals(""))
                message = getString(R.string.ErrorDefaultMessage);
            Util.showSimpleAlert(
                    JobActivity.this,
                    getString(R.string.GeneralError),
                    message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Returns true when the job type needs details that the restored job lacks: CHK with entrance
     * goods but no details, PCK with no picking items, and MOV with no job details when CreateTime
     * differs from StartTime. A CHK job without EntranceGoods, and any manual MOV job, returns
     * false and goes directly to the editor.
     */
    private boolean shouldLoadJobDetails() {
        if (job.Type.equals("CHK")
                && job.EntranceGoods != null
                && (job.EntranceGoods.EntranceGoodsDetails == null || job.EntranceGoods.EntranceGoodsDetails.size() == 0)) {
            return true;

        } else if (job.Type.equals("PCK")
                && (job.PickingItems == null || job.PickingItems.size() == 0)) {
            return true;

        } else if (job.Type.equals("MOV")
                && (job.JobDetails == null || job.JobDetails.size() == 0)
                && !job.CreateTime.equals(job.StartTime)) { //Job Automatico
            return true;

        } else {
            return false;
        }

    }

}
