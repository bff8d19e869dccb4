/*
 * Runs a two-phase manual move of UDCs for one job. In load mode, scanned UDC barcodes are looked
 * up and added to the job, and scanning a location switches to move mode, where each scanned
 * loaded UDC is assigned to that location. Barcodes come either from a scanner object built by
 * ScannerFactory or, for scanner type 2, as key presses gathered in dispatchKeyEvent, and both
 * paths end in onBarcodeDetected. Each change to the shared job is written to a temp file, after
 * which updateControls redraws both lists from the job. Finishing, pausing or undoing either moves
 * the job to a persistent file or drops the temp file, and then leaves the screen.
 */
package com.example.bbc.ipos.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.bbc.adapters.LoadedJobDetailsAdapter;
import com.example.bbc.adapters.MovedJobDetailsAdapter;
import com.example.bbc.customViews.ErrorAlertDialog;
import com.example.bbc.dataModels.Job;
import com.example.bbc.dataModels.JobDetail;
import com.example.bbc.dataModels.Location;
import com.example.bbc.dataModels.ProductContainer;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.Scanner;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.scanners.Camera;
import com.example.bbc.scanners.ScannerFactory;
import com.example.bbc.utility.Util;

import java.util.Calendar;

/**
 * Acts as its own click, touch, long-click and barcode listener, so every input lands in this
 * instance and works on the same job, type, mode and currentDestination fields.
 */
public class ManualMoveActivity extends BaseAppCompatActivity implements View.OnClickListener, View.OnTouchListener, Scanner.OnBarcodeDetectedListener, AdapterView.OnItemLongClickListener {


    /**
     * Set from the "Type" intent extra; only UDC has scan handling in onBarcodeDetected and
     * updateControls.
     */
    private enum Types { UDC, ITEM }
    /**
     * LOAD collects UDCs into the job; MOVE assigns loaded UDCs to currentDestination and needs
     * that field to be non-null.
     */
    private enum Modes { LOAD, MOVE }

    /**
     * Deserialized from the intent and changed in place by every scan and long-press; it is the
     * only record of progress until it is saved to a file.
     */
    Job job;
    Types type;
    Modes mode;
    /**
     * Set only by a successful location lookup and cleared when the job goes back to LOAD;
     * updateControls reads its Name and Barcode while in MOVE.
     */
    Location currentDestination;

    ConstraintLayout clManualMove;
    TextView tvGuideline;

    LinearLayout llLoadedItems;
    LinearLayout llMovedItems;

    TextView tvLoadedItems;
    ListView lvLoadedItems;
    LoadedJobDetailsAdapter loadedDetailsAdapter;

    TextView tvMovedItems;
    ListView lvMovedItems;
    MovedJobDetailsAdapter movedDetailsAdapter;

    Button btFinishJob;

    Scanner scanner;
    Button btScan;

    /**
     * Buffer for keyboard-wedge scans; printable characters are appended until Enter hands the
     * whole string to onBarcodeDetected.
     */
    String barcode = "";

    /**
     * One dialog is reused for all scan errors, so each new scan dismisses whatever message the
     * previous scan left open.
     */
    ErrorAlertDialog errorAlertDialog;

    /**
     * Read in returnToJobsActivity to decide between finishing back to the caller and opening
     * JobsActivity.
     */
    boolean isStartedFromMainActivity = false;

    // ---------- Overrides and Handlers ----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_move);

        errorAlertDialog = new ErrorAlertDialog(this);

        // Views must be bound before listeners are attached and before the scanner is given
        // clManualMove as its container.
        bindControls();
        setListeners();

        setLayoutAndScanner();

        Intent intent = getIntent();
        if (intent != null) {
            job = (Job) intent.getSerializableExtra("Job");
            setTitle(job.JobId + " - " + job.getTypeString(this));

            String type = intent.getStringExtra("Type");
            // Any other value leaves type null, so no branch in onBarcodeDetected or
            // updateControls matches it.
            if (type.equals("UDC")) this.type = Types.UDC;
            else if (type.equals("ITEM")) this.type = Types.ITEM;

            mode = Modes.LOAD;

            isStartedFromMainActivity = intent.getBooleanExtra("IsStartedFromMainActivity", false);
        }

        // Adapters are created after the job is known and before updateControls, which fills them
        // from the job straight away.
        setAdapters();

        updateControls();
    }

    private void bindControls() {
        clManualMove = findViewById(R.id.clManualMove);
        tvGuideline = findViewById(R.id.tvGuideline);

        llLoadedItems = findViewById(R.id.llLoadedItems);
        llMovedItems = findViewById(R.id.llMovedItems);

        tvLoadedItems = findViewById(R.id.tvLoadedItems);
        lvLoadedItems = findViewById(R.id.lvLoadedItems);

        tvMovedItems = findViewById(R.id.tvMovedItems);
        lvMovedItems = findViewById(R.id.lvMovedItems);

        btFinishJob = findViewById(R.id.btFinishJob);
        btScan = findViewById(R.id.btScan);
    }

    private void setAdapters() {
        loadedDetailsAdapter = new LoadedJobDetailsAdapter(this);
        lvLoadedItems.setAdapter(loadedDetailsAdapter);

        movedDetailsAdapter = new MovedJobDetailsAdapter(this);
        lvMovedItems.setAdapter(movedDetailsAdapter);
    }

    private void setListeners() {
        btScan.setOnTouchListener(this);
        btFinishJob.setOnClickListener(this);

        lvLoadedItems.setOnItemLongClickListener(this);
        lvMovedItems.setOnItemLongClickListener(this);
    }

    // ---------- Keyboard functionality ----------

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        try {
            // Scanner type 2 delivers barcodes as key presses terminated by Enter
            if (Settings.Instance.scannerType.intValue() == 2 && e.getAction() == KeyEvent.ACTION_DOWN) {
                // For example, the key sequence A, 1, 2, Enter yields onBarcodeDetected("A12").
                // The buffer is cleared before the call so that a failure inside it cannot leave
                // stale characters for the next scan. An Enter with an empty buffer is not
                // consumed and goes to super as usual.
                if (e.getKeyCode() == KeyEvent.KEYCODE_ENTER && !barcode.equals("")) {
                    String tmp = barcode;
                    barcode = "";
                    onBarcodeDetected(tmp);
                    return true;
                }

                char pressedKey = (char) e.getUnicodeChar();
                // Non-printable keys such as shift are left out of the barcode, but every key
                // except the consumed Enter still reaches super.
                if (Util.isPrintableChar(pressedKey))
                    barcode += pressedKey;
            }

        } catch (Exception ex) {
            Util.logException(ex);

            Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // A failure while reading keys leaves the screen once the alert is
                            // closed, not only the alert.
                            returnToJobsActivity();
                        }
                    });
        }


        return super.dispatchKeyEvent(e);
    }


    // ---------- Menu functionality ----------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.job_editor_menu, menu);

        // The undo entry from the shared menu is hidden on this screen; pause stays available.
        menu.findItem(R.id.btUndo).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.btPause) {
            pause();
            // Returning false after handling pause or undo keeps these items from going on to the
            // superclass handler.
            return false;
        } else if (id == R.id.btUndo) {
            tryToUndo();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }





    @Override
    protected void onResume() {
        super.onResume();
        // The scanner is started on every resume and stopped in onPause, so it runs only while the
        // screen is in the foreground.
        if (scanner != null)
            scanner.startScanner();
    }

    private void setLayoutAndScanner() {
        tvGuideline.setVisibility(View.VISIBLE);

        scanner = ScannerFactory.getScanner(this, this);
        if (scanner != null) {
            scanner.init(clManualMove);

            if (scanner instanceof Camera) {
                // A camera scanner starts idle and scans only while btScan is held down (see
                // onTouch), so the button is shown only in this case.
                scanner.setIsScanning(false);

                btScan.setVisibility(View.VISIBLE);
            }
        }
    }

    // ---------- Logic ----------

    @Override
    public void onBarcodeDetected(String barcode) {
        if (barcode == null) return;

        try {
            // Any error left open by the previous scan is closed before the new barcode is judged.
            errorAlertDialog.dismiss();

            // With scanner type 0, each detection releases the hold on btScan, so the camera stops
            // after one read and the user must press again for the next UDC.
            if (Settings.Instance.scannerType.intValue() == 0)
                stopCameraScanning();

            if (type == Types.UDC) {
                if (mode == Modes.LOAD) {
                    // LOAD branches always return here, because the location lookup and the UDC
                    // lookup are asynchronous and do their own saving and refreshing in their
                    // callbacks.
                    if (Util.isUDCBarcode(barcode)) {
                        JobDetail detail = job.getJobDetailForUDCSource(barcode);
                        // The same UDC cannot be loaded twice; the error names the container
                        // already recorded in the job.
                        if (detail != null) {
                            errorAlertDialog.setMessage(getString(R.string.ManualMoveActivityUDCAlreadyLoaded, detail.SourceProductContainerName));
                            errorAlertDialog.show();
                            return;
                        }

                        loadProductContainer(barcode);
                    }
                    else if (Util.isLocationBarcode(barcode)) {
                        // A location is accepted when UDCs are still waiting to be moved, or when
                        // it already holds moved details so they can be seen and moved back. For
                        // example, with every UDC moved to L1, scanning L1 opens it again, while
                        // scanning L2 is refused.
                        if (job.getMovedDetailsToLocation(barcode).size() == 0
                                && job.getUnmovedDetailsCount() == 0) {
                            errorAlertDialog.setMessage(getString(R.string.ManualMoveActivityScanUDCsBeforeDest));
                            errorAlertDialog.show();
                            return;
                        }

                        loadLocation(barcode);
                    }
                    else {
                        errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidDestUDCBarcode, barcode));
                        errorAlertDialog.show();
                    }
                    return;
                }
                else if (mode == Modes.MOVE) {
                    if (Util.isUDCBarcode(barcode)) {
                        JobDetail detail = job.getJobDetailForUDCSource(barcode);
                        // In MOVE, only UDCs that are already part of the job can be assigned; an
                        // unknown UDC must first be loaded in LOAD mode.
                        if (detail == null) {
                            errorAlertDialog.setMessage(getString(R.string.ManualMoveActivityUDCNotLoaded, barcode));
                            errorAlertDialog.show();
                            return;
                        }

                        detail.moveToDestinationLocation(currentDestination);

                        // Once nothing is left to move, the screen goes back to LOAD on its own.
                        // This also brings back the finish button, which updateControls shows only
                        // when the job has details and none are unmoved.
                        if (job.getUnmovedDetailsCount() == 0) {
                            currentDestination = null;
                            mode = Modes.LOAD;
                        }
                    }
                    else if (Util.isLocationBarcode(barcode)) {
                        // Scanning the destination that is already open does nothing; a different
                        // location is looked up and replaces currentDestination when the lookup
                        // succeeds.
                        if (currentDestination != null && currentDestination.Barcode.equals(barcode)) return;

                        loadLocation(barcode);
                        return;
                    }
                    else {
                        errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidDestUDCBarcode, barcode));
                        errorAlertDialog.show();
                        return;
                    }
                }
            }


            // Reached only after a UDC has been assigned in MOVE, or when no type branch matched;
            // the job is saved before the lists are redrawn so the file matches what is shown.
            job.saveToLocalTempFile(this);

            updateControls();

        } catch (Exception ex) {
            Util.logException(ex);

            Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
        }
    }

    private void loadProductContainer(final String barcode) {
        // The lookup is asynchronous, so the job is changed, saved and redrawn only inside the
        // success callback; a null result means no container matched the barcode.
        State.Instance.loadProductContainer(this, barcode, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                try {
                    if (object != null) {
                        job.addJobDetail((ProductContainer) object);

                        job.saveToLocalTempFile(ManualMoveActivity.this);

                        updateControls();
                    }
                    else Util.showSimpleAlert(ManualMoveActivity.this, getString(R.string.GeneralError),
                            getString(R.string.NoUDCFoundWithBarcode, barcode),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                } catch (Exception ex) {
                    Util.logException(ex);

                    Util.showSimpleAlert(ManualMoveActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                }
            }

            @Override
            public void onError(String message) {
                Util.showSimpleAlert(ManualMoveActivity.this, getString(R.string.GeneralError), message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
            }
        });
    }

    private void loadLocation(final String barcode) {
        // Mode switches to MOVE only after the location has been resolved, and currentDestination
        // is set first because updateControls in MOVE reads its Name and Barcode.
        State.Instance.loadLocation(this, barcode, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                if (object != null) {
                    currentDestination = (Location) object;
                    mode = Modes.MOVE;
                    updateControls();
                }
                else {
                    Util.showSimpleAlert(ManualMoveActivity.this, getString(R.string.GeneralError),
                            getString(R.string.GeneralNoLocationFoundWithBarcode, barcode),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }

            @Override
            public void onError(String message) {
                // The message passed in is not shown here; a fixed generic text is used, unlike
                // the error path in loadProductContainer.
                Util.showSimpleAlert(ManualMoveActivity.this, getString(R.string.GeneralError),
                        getString(R.string.DefaultErrorMessage),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Redraws everything from the job and the current type and mode, and is called after every
     * state change.
     */
    private void updateControls() {
        if (type == Types.UDC) {
            if (mode == Modes.LOAD) {
                tvGuideline.setText(getString(R.string.ManualMoveActivityScanUDCsToLoad));
                llMovedItems.setVisibility(View.GONE);

                // Finish is offered only in LOAD, only when the job has at least one detail and
                // none of them is unmoved.
                if (job.getUnmovedDetailsCount() == 0 && job.JobDetails.size() > 0)
                    btFinishJob.setVisibility(View.VISIBLE);
                else btFinishJob.setVisibility(View.GONE);
            }
            else if (mode == Modes.MOVE){
                tvGuideline.setText(getString(R.string.ManualMoveActivityScanLoadedUDCsAndMoveThem));
                tvMovedItems.setText(getString(R.string.ManualMoveActivityMovedUDCsTo, currentDestination.Name));
                llMovedItems.setVisibility(View.VISIBLE);

                btFinishJob.setVisibility(View.GONE);
            }
        }

        // The loaded list always shows the unmoved details and scrolls to the last one, so the
        // newest scan stays in view.
        loadedDetailsAdapter.setItems(job.getUnmovedDetails());
        loadedDetailsAdapter.notifyDataSetChanged();
        lvLoadedItems.smoothScrollToPosition(loadedDetailsAdapter.getCount() - 1);

        // The moved list is filled only in MOVE, because its content is filtered by
        // currentDestination, which is null in LOAD.
        if (mode == Modes.MOVE) {
            movedDetailsAdapter.setItems(job.getMovedDetailsToLocation(currentDestination.Barcode));
            movedDetailsAdapter.notifyDataSetChanged();
            lvMovedItems.smoothScrollToPosition(movedDetailsAdapter.getCount() - 1);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == lvLoadedItems) {
            // Loaded UDCs cannot be removed while a destination is open; the user is told with a
            // toast and nothing changes.
            if (mode == Modes.MOVE) {
                Util.showToastMessage(getApplicationContext(), getString(R.string.GeneralOperationNotAllowed), Toast.LENGTH_SHORT);
            }
            else {
                final JobDetail detail = (JobDetail) loadedDetailsAdapter.getItem(position);
                Util.showYesNoAlert(this,
                        getString(R.string.app_name),
                        getString(R.string.ManualMoveActivityMoveUDCBackToSource, detail.SourceProductContainerName, detail.SourceLocationName),
                        new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Confirming takes the detail out of the job entirely, so the UDC
                                // can be scanned and loaded again; the result is saved before the
                                // lists are redrawn.
                                job.JobDetails.remove(detail);

                                job.saveToLocalTempFile(ManualMoveActivity.this);

                                dialog.dismiss();
                                updateControls();
                            } catch (Exception ex) {
                                Util.logException(ex);

                                Util.showSimpleAlert(ManualMoveActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                            }
                        } },
                        new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
            }
            // Returning true consumes the long-press for both lists, so no ordinary item click
            // follows it.
            return true;
        }
        else if (parent == lvMovedItems) {
            final JobDetail detail = (JobDetail) movedDetailsAdapter.getItem(position);
            Util.showYesNoAlert(this,
                    getString(R.string.app_name),
                    getString(R.string.ManualMoveActivityMoveUDCBackToCart, detail.SourceProductContainerName),
                    new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Confirming clears the detail's destination so it counts as unmoved
                            // again and shows up back in the loaded list.
                            detail.removeFromDestinationLocation();

                            job.saveToLocalTempFile(ManualMoveActivity.this);

                            dialog.dismiss();
                            updateControls();
                        } catch (Exception ex) {
                            Util.logException(ex);

                            Util.showSimpleAlert(ManualMoveActivity.this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                        }
                    } },
                    new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });

            return true;
        }

        return false;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btFinishJob) {
            // Only btFinishJob is registered through setListeners; the action asks for
            // confirmation before anything is changed.
            tryFinishJob();
        } else if (id == R.id.btMove) {
            currentDestination = null;
            mode = Modes.LOAD;
            updateControls();
        }
    }

    private void tryFinishJob() {
        Util.showYesNoAlert(this, getString(R.string.GeneralInformation), getString(R.string.JobEditorActivityFinishJob),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finishJob();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    private void finishJob() {
        try {
            // The end time is stamped before the persistent save so that the stored job carries
            // it.
            job.EndTime = Calendar.getInstance().getTime();

            // The persistent copy is written before the temp file is deleted, so the job always
            // exists in at least one of the two files. If the server save fails afterwards, the
            // user stays on this screen and the persistent copy remains.
            job.saveToLocalPersistentFile(this);
            job.deleteTempFile(this);

            State.Instance.saveJob(this, job, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                    returnToJobsActivity();
                }

                @Override
                public void onError(String message) {
                    Util.showSimpleAlert(ManualMoveActivity.this, getString(R.string.GeneralError), message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                }
            });
        } catch (Exception ex) {
            Util.logException(ex);

            Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.btScan) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Press-and-hold scanning: the camera scans only between ACTION_DOWN and ACTION_UP
                // on btScan, and both events are consumed.
                scanner.setIsScanning(true);
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                scanner.setIsScanning(false);
                return true;
            }
        }

        return false;
    }

    /**
     * Builds an ACTION_UP event and sends it through btScan, which routes it to onTouch and calls
     * setIsScanning(false), just as if the user had let go of the button.
     */
    private void stopCameraScanning() {
        long downTime = SystemClock.uptimeMillis();
        // The event time is set 100 ms after the down time so the synthetic release has a short,
        // positive duration.
        long eventTime = SystemClock.uptimeMillis() + 100;
        float x = 0.0f; //Coordinate is not relevant in this case.
        float y = 0.0f; //Coordinate is not relevant in this case.
        int metaState = 0;

        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                x,
                y,
                metaState
        );

        btScan.dispatchTouchEvent(motionEvent);
    }

    private void pause() {
        try {
            // Pausing keeps the work by moving it from the temp file to the persistent file before
            // leaving. If that fails, the alert still returns to the jobs screen.
            job.saveToLocalPersistentFile(this);
            job.deleteTempFile(this);

            returnToJobsActivity();

        } catch (Exception ex) {
            Util.logException(ex);

            Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            returnToJobsActivity();
                        }
                    });
        }
    }

    private void tryToUndo() {
        Util.showYesNoAlert(this, getString(R.string.GeneralInformation), getString(R.string.JobEditorActivityUndoWork),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        undo();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    private void undo() {
        try {
            // Only the temp file is deleted, and the in-memory job is dropped on leaving, so
            // progress since the last persistent save is lost.
            job.deleteTempFile(this);
            returnToJobsActivity();

        } catch (Exception ex) {
            Util.logException(ex);

            Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            returnToJobsActivity();
                        }
                    });
        }
    }

    private void returnToJobsActivity() {
        // A MOV job whose CreateTime equals its StartTime and which was opened from the main
        // screen just finishes back to its caller. Every other case opens JobsActivity.
        if (job.Type.equals("MOV") && job.CreateTime.equals(job.StartTime) && isStartedFromMainActivity) finish();
        else {
            Intent intent = new Intent(this, JobsActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an existing JobsActivity and removes the
            // activities above it, this one included.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        // A half-typed keyboard scan is thrown away, so characters from before the pause cannot be
        // joined onto the next barcode.
        barcode = "";

        if (scanner != null)
            scanner.stopScanner();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (scanner != null)
            scanner.destroy();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always goes through pause, so leaving with the back key saves the job persistently
        // rather than dropping it.
        pause();
    }
}
