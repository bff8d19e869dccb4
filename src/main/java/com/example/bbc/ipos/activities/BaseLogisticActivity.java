/*
 * Gives logistic job screens a shared shell: it wraps their layout in a common container, binds
 * the shared header controls and gets a barcode scanner from ScannerFactory. The scanner is
 * created once in onCreate and started again on every onResume. When it is a Camera, scanning
 * stays off until the scan button is held down, which onTouch handles. The barcode and click
 * callbacks are empty hooks for subclasses. Leaving a job always ends in returnToJobsActivity,
 * either after saving the job (pause) or after discarding its temporary file (undo), and it still
 * goes back when either step throws. The scanner is stopped on pause and destroyed with the screen.
 */
package com.example.bbc.ipos.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.bbc.customViews.BoxCustomView;
import com.example.bbc.customViews.ErrorAlertDialog;
import com.example.bbc.dataModels.Job;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.Scanner;
import com.example.bbc.ipos.R;
import com.example.bbc.scanners.Camera;
import com.example.bbc.scanners.ScannerFactory;
import com.example.bbc.utility.Util;

public class BaseLogisticActivity extends BaseAppCompatActivity implements Scanner.OnBarcodeDetectedListener, View.OnTouchListener, View.OnClickListener
{
    /**
     * Root of the shared layout, bound in bindControls.
     */
    protected ConstraintLayout clBaseLogisticActivity;

    protected TextView tvLastScanned;
    protected String lastScannedBarcode;
    protected TextView tvTotalUDCsCount;
    protected TextView tvProgress;
    protected TextView tvSupplierName;
    protected TextView tvInfo;
    protected Button btScan;

    protected Button btFinishJob;
    protected Button btCancelOperation;
    protected BoxCustomView boxView;

    protected ErrorAlertDialog errorAlertDialog;
    /**
     * Set by setLayoutAndScanner and null when the factory returns no scanner, which is why
     * onResume checks it first.
     */
    protected Scanner scanner;

    protected int lastQuantity=0;
    protected String barcode="";

    /**
     * Must be assigned before pause or undo run, since both call methods on it.
     */
    protected Job job;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_logistic);
        // Controls must be bound before setLayoutAndScanner, which changes btScan's visibility for
        // a camera scanner.
        bindControls();
        setLayoutAndScanner();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // Wraps the given layout into the common logistic layout container
        ConstraintLayout parentView = (ConstraintLayout) getLayoutInflater().inflate(R.layout.activity_base_logistic, null);
        FrameLayout layout_container = parentView.findViewById(R.id.layout_container);

        // attachToRoot is true, so the inner views become children of the frame, and one
        // findViewById on the activity reaches both shared and inner controls.
        getLayoutInflater().inflate(layoutResID, layout_container, true);
        super.setContentView(parentView);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // With no scanner the screen still works, but nothing is started.
        if(scanner!=null)
        {
            scanner.startScanner();
        }
    }

    @Override
    protected void onPause()
    {
        if(scanner!=null)
        {
            scanner.stopScanner();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if(scanner!=null)
        {
            scanner.destroy();
        }
        super.onDestroy();
    }

    private void bindControls()
    {
        clBaseLogisticActivity = findViewById(R.id.clBaseLogisticActivity);

        tvLastScanned = findViewById(R.id.tvLastScanned);
        tvInfo = findViewById(R.id.tvInfo);
        tvProgress = findViewById(R.id.tvProgress);
        btScan = findViewById(R.id.btScan);

        btCancelOperation = findViewById(R.id.btCancelOperation);
        btFinishJob = findViewById(R.id.btFinishJob);
    }
    private void setLayoutAndScanner()
    {
        scanner=ScannerFactory.getScanner(this,this);

        if(scanner!=null)
        {
            scanner.init(findViewById(R.id.clJobEditor));

            // A camera scanner starts idle and the scan button is shown, so scanning happens only
            // while onTouch sees the button held.
            if(scanner instanceof Camera)
            {
                scanner.setIsScanning(false);
                btScan.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empty hook that subclasses override to act on each scanned code.
     */
    @Override
    public void onBarcodeDetected(final String barcode) { }

    private void pause()
    {
        try
        {
            // The job is saved before the temp file is deleted, so a failed save keeps the temp
            // file. The catch branch shows an alert and returns to the job list once it is
            // dismissed.
            job.saveToLocalPersistentFile(this);
            job.deleteTempFile(this);

            returnToJobsActivity();
        }
        catch (Exception ex)
        {
            Util.logException(ex);

            Util.showSimpleAlert(this, getString(R.string.GeneralError),getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    returnToJobsActivity();
                }
            });
        }
    }
    private void tryToUndo()
    {
        // Undo runs only on the positive answer; the negative button just closes the dialog.
        Util.showYesNoAlert(this,getString(R.string.GeneralInformation),getString(R.string.JobEditorActivityUndoWork), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                undo();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
    private void undo()
    {
        try
        {
            // Only the temporary file is removed here; the persistent file that pause writes is
            // not touched.
            job.deleteTempFile(this);

            returnToJobsActivity();
        }
        catch (Exception ex)
        {
            Util.logException(ex);

            Util.showSimpleAlert(this, getString(R.string.GeneralError),getString(R.string.ErrorDefaultMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    returnToJobsActivity();
                }
            });
        }
    }

    private void returnToJobsActivity()
    {
        Intent intent=new Intent(this, JobsActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing JobsActivity in the back stack and finishes
        // the activities above it instead of creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onClick(View view)
    {
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Scanning is active only while the scan button is held down
        if(view.getId()==R.id.btScan)
        {
            // Press starts scanning and release or cancel stops it; returning true consumes the
            // event. Any other action, such as a move, falls through to return false.
            if(motionEvent.getAction()== MotionEvent.ACTION_DOWN)
            {
                scanner.setIsScanning(true);
                 return true;
            }

            else if(motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
            {
                scanner.setIsScanning(false);
                return true;
            }
        }

        return false;
    }
}
