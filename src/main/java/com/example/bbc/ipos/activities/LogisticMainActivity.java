package com.example.bbc.ipos.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.example.bbc.dataModels.Job;
import com.example.bbc.dataModels.Location;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LogisticMainActivity extends BaseAppCompatActivity implements View.OnClickListener{
    //region Constants
    private static final String TAG = "LogisticMainActivity";
    private static final int REQUEST_PERMISSIONS_CODE = 1;
    //endregion

    //region Layout components
    Button btJobs;
    Button btMoveUDC;
    Button btUDCContent;
    TextView tvDeviceInfo;
    //endregion

    //region Variables

    int jobsCount = 0;

    //endregion

    //region Life cycle
    @Override
    //region onCreate
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logistic_main);

        //Set activity title
        setTitle(getString(R.string.GeneralLogistic));

        bindControls();

        setListeners();

        //Set the device number with its ID
        if(Settings.Instance.cashRegister != null && Settings.Instance.username != null) {
            tvDeviceInfo.setText(String.format("T%1$d - %2$s", Settings.Instance.cashRegister, Settings.Instance.username));
        }

        //Try to create the Logistic directory in the external directory
        //If an exception is thrown, log it and show an alert warning
        try {
            //Create the "Logistic" directory in the external files directory if needed
            Util.createDirectoryIfNotExists(getExternalFilesDir(null), "Logistic");
        } catch(Exception ex) {
            Util.logException(ex);

            Util.showSimpleAlert(this, getString(R.string.GeneralError),
                    getString(R.string.GeneralCouldNotCreateLocalDirectory),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
        }

        //Request permissions needed to use the device
        checkPermissions();

        //Load the product container types from web
        loadProductContainerTypes();

        //Get the default packing Location
        getDefaultPackingLocation();
    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();

        countJobs();
    }

    //endRegion

    //region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.logistic_main_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.btLogOut)
        {
            //region Clear the password saved in the default shared preferences
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("password_preference",null);

            editor.commit();
            //endregion

            //Load the settings in the Settings Instance
            Settings.Instance.loadSettings(getApplicationContext());

            //Clear the Instance of the state
            State.Instance = new State();

            goToLoginActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Navigation
    private void goToLoginActivity()
    {
        Intent loginActivityIntent = new Intent(this, LoginActivity.class);
        finish();
        startActivity(loginActivityIntent);
    }
    //endregion

    private void getDefaultPackingLocation()
    {
        final String defaultPackingLocationId = Settings.Instance.storeSetup.DefaultPackingLocation;

        if(defaultPackingLocationId == null || defaultPackingLocationId.equals(""))
        {
            return;
        }
        else
        {
            State.Instance.loadLocation(this, defaultPackingLocationId, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object responseObject, State.RequestType requestType) {
                    if(responseObject != null){
                        State.Instance.defaultPackingLocation = (Location)responseObject;
                    } else {
                        //If no location is retrieved, show an alert
                        Util.showSimpleAlert(LogisticMainActivity.this, getString(R.string.GeneralError),
                                getString(R.string.GeneralNoLocationFoundWithBarcode, defaultPackingLocationId),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    //If an error occurs, show an alert
                    Util.showSimpleAlert(LogisticMainActivity.this, getString(R.string.GeneralError),
                         getString(R.string.LogisticMainActivityCoudNotLoadDefaultPackingLocation),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            });
        }
    }

    private void bindControls()
    {
        btJobs = findViewById(R.id.btJobs);
        btMoveUDC = findViewById(R.id.btMoveUDC);
        btUDCContent = findViewById(R.id.btUDCContent);
        tvDeviceInfo = findViewById(R.id.tvDeviceInfo);
    }

    private void setListeners()
    {
        btJobs.setOnClickListener(this);
        btMoveUDC.setOnClickListener(this);
        btUDCContent.setOnClickListener(this);
    }

    //region countJobs
    /**
     * Count the jobs for the current logistic user
     */
    private void countJobs()
    {
        //Make a request to the Web Service so the amount of jobs for the current logistic user is returned
        State.Instance.countJobs(this, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object responseObject, State.RequestType requestType) {
                if(responseObject != null){
                    //Set the amount of jobs to the instance field
                    jobsCount = (int)responseObject;

                    //Change the text of the jobs button
                    btJobs.setText(getString(R.string.GeneralJobs) + ": " + jobsCount);
                }
            }

            @Override
            public void onError(String errorMessage) {
                jobsCount = 0;

                btJobs.setText(getString(R.string.GeneralJobs) + ": " + jobsCount);

                Util.showSimpleAlert(LogisticMainActivity.this, getString(R.string.GeneralError),
                        getString(R.string.GeneralCouldNotLoadTheJobs),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });
    }
    //endregion

    //region loadProductContainerTypes
    /**
     * Load the product container types from the server
     */
    private void loadProductContainerTypes()
    {
        //Make a request to the web services to get the UDC container types
        State.Instance.loadProductContainerTypes(this, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object responseObject, State.RequestType requestType) {
                //Do nothing
            }

            @Override
            public void onError(String errorMessage) {
                Util.showSimpleAlert(LogisticMainActivity.this, getString(R.string.GeneralError),
                        getString(R.string.DefaultErrorMessage),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
            }
        });
    }
    //endregion

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.btJobs)
        {
            goToJobsActivity();
        }
        else if (id == R.id.btMoveUDC)
        {
            if(Settings.Instance.requestJobDescription)
                showJobDescriptionTextAlert();
            else
                createMoveUDCJob("Manual Job");
        }
        else if (id == R.id.btUDCContent)
        {
            goToUDCContentActivity();
        }
    }

    //region Navigation
    private void goToJobsActivity()
    {
        Intent jobsIntent = new Intent(this, JobsActivity.class);

        startActivity(jobsIntent);
    }

    private void goToUDCContentActivity()
    {
        Intent udcContentIntent = new Intent(this, LogisticContainerDetailsActivity.class);

        startActivity(udcContentIntent);
    }
    //endregion

    //region AlertDialog
    private void showJobDescriptionTextAlert()
    {
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alert_dialog_edit_text, null);

        final EditText editText = dialogLayout.findViewById(R.id.editText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(this);
        alertDialog_builder.setView(dialogLayout);
        alertDialog_builder.setTitle(getString(R.string.GeneralEnterJobDescription));
        alertDialog_builder.setCancelable(false);
        alertDialog_builder.setNegativeButton(getString(R.string.GeneralCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        alertDialog_builder.setPositiveButton(getString(R.string.GeneralOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //This is empty because the button click listener is overridden to avoid the dismiss of the dialog
            }
        });

        final AlertDialog alert = alertDialog_builder.create();

        //Show the keyboard when the text field gets the focus, close it when the focus is lost
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                else
                {
                    closeKeyboard(view);
                }
            }
        });
        editText.requestFocus();

        //Override the onClick for the positive button after the dialog has been shown
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Get the text from the EditText field
                        String jobDescription = editText.getText().toString();

                        //If the text isn't valid, show a toast
                        if(jobDescription == null || jobDescription.equals(""))
                        {
                            Util.showToastMessage(LogisticMainActivity.this, getString(R.string.GeneralInvalidInput), Toast.LENGTH_SHORT);
                        }
                        else
                        {
                            //If the input data is valid, close the keyboard, dismiss the alert and call
                            //to createMoveUDCJob passing the jobDescription as the first parameter
                            closeKeyboard(editText);

                            dialog.dismiss();

                            createMoveUDCJob(jobDescription);
                        }
                    }
                });
            }
        });
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
    //endregion

    //region createMovUDCJob
    /**
     * Add a new MOV job for the current logistic user
     */
    private void createMoveUDCJob(String jobDescription)
    {
        //Create a new instance of the Job class to make a request
        Date currentDate = new Date();
        Job newJob = new Job();

        //region Set the basic properties of the job
        newJob.Description = jobDescription;
        newJob.Type = "MOV";
        newJob.CreateTime = currentDate;
        newJob.StartTime = currentDate;
        newJob.Priority = 1;
        newJob.StoreId = Settings.Instance.storeId;
        newJob.ScannerId = Settings.Instance.cashRegister;
        newJob.AssignedUserId = UUID.fromString(Settings.Instance.userId);
        newJob.JobContainers = null;
        //endregion

        //Make a request to the web service to add the job if can be done
        State.Instance.addJob(this, newJob, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object responseObject, State.RequestType requestType) {
                try {
                    if(responseObject == null){
                        Util.showSimpleAlert(LogisticMainActivity.this, getString(R.string.GeneralError),
                                getString(R.string.DefaultErrorMessage));
                        return;
                    }

                    //Cast the object passed in responseObject to a job
                    Job job = (Job)responseObject;

                    //Set the job details as a new empty list
                    job.JobDetails = new ArrayList<>();

                    //Save the job to persistent memory
                    job.saveToLocalPersistentFile(LogisticMainActivity.this);

                    //Go to ManualMoveActivity and send the job in the intent
                    Intent manualMoveIntent = new Intent(LogisticMainActivity.this, ManualMoveActivity.class);
                    manualMoveIntent.putExtra("Job", job);
                    manualMoveIntent.putExtra("Type", "UDC");
                    manualMoveIntent.putExtra("IsStartedFromMainActivity", true);

                    startActivity(manualMoveIntent);
                }
                catch(Exception ex)
                {
                    Util.logException(ex);

                    Util.showSimpleAlert(LogisticMainActivity.this, getString(R.string.GeneralError),
                            getString(R.string.DefaultErrorMessage));
                }
            }

            @Override
            public void onError(String errorMessage) {
                Util.logException(new Exception(errorMessage));

                Util.showSimpleAlert(LogisticMainActivity.this, getString(R.string.GeneralError),
                        getString(R.string.DefaultErrorMessage));
            }
        });
    }
    //endregion

    //region Other components
    /**
     * Closes the keyboard and removes the focus from the currently focused view
     * @param v: view that will request keyboard to be close
     */
    private void closeKeyboard(View v) {
        try {
            InputMethodManager inputMethodManager = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));

            if(inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

            //Remove focus from the current view
            View focusedView = getCurrentFocus();
            if(focusedView != null)
            {
                focusedView.clearFocus();
            }
        } catch (Exception e) {
            Util.showToastMessage(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
        }
    }
    //endregion

    //region Permissions
    private void checkPermissions() {
        List<String> permissionsRequested = new ArrayList<>();

        //region Check the camera permission
        if(!hasPermission(Manifest.permission.CAMERA)) {
            permissionsRequested.add(Manifest.permission.CAMERA);
        }
        //endregion

        //If any permission haven't been granted, request them
        if(permissionsRequested.size() > 0) {
            Log.w(TAG, "Permissions not granted. Requesting permissions");
            ActivityCompat.requestPermissions(this, permissionsRequested.toArray(new String[0]), REQUEST_PERMISSIONS_CODE);
        }
    }

    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //Process the request results depending on the requestCode
        switch(requestCode) {
            //region REQUEST_PERMISSIONS_CODE
            case REQUEST_PERMISSIONS_CODE: {
                boolean permissionsGranted = true;

                for(int grantResult : grantResults) {
                    if(grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }

                //If any of the permissions is denied, shutdown the app
                if(!permissionsGranted) {
                    Log.e(TAG, "Permissions not granted: results len = " + grantResults.length);
                    Util.showSimpleAlert(this, getString(R.string.GeneralWarning), getString(R.string.GeneralPermissionsNotGranted),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finishAffinity();
                                }
                            });
                }
            }
            break;
            //endregion

            //region Default
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            //endregion
        }
    }

    //endregion
}
