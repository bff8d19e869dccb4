/*
 * Lets the user work through the job held in JobActivity.job, reading barcodes from a scanner
 * object or from keyboard-wedge key events, with pause, undo and finish offered through the
 * options menu and the back key. Pause writes the job to its persistent local file, deletes the
 * temp file and returns to JobsActivity. Undo only deletes the temp file. Finish stamps the end
 * time, saves locally, then submits the job through State and navigates only when that request
 * succeeds. The scanner is started on resume, stopped on pause and destroyed on destroy, and typed
 * characters build up in barcode until Enter delivers them.
 */
package com.example.bbc.ipos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.example.bbc.customViews.ErrorAlertDialog;
import com.example.bbc.dataModels.Job;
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

public class MoveJobEditorActivity extends BaseAppCompatActivity implements
        View.OnClickListener, View.OnTouchListener, Scanner.OnBarcodeDetectedListener {
	
	private static final String TAG = "MoveJobEditorActivity";
	
	private enum Modes {
		NEW_SRC_UDC,
		NEW_PROD,
		NEW_DEST_UDC,
		NEW_DEST_LOCATION,
		FINISHED
	}
	
	/**
	 * Refers to the same object as JobActivity.job, so changes made here are visible through that
	 * static field as well.
	 */
	Job job;
	Modes mode = Modes.NEW_SRC_UDC;
	/**
	 * Characters typed by a keyboard-wedge scanner build up here until Enter; onPause clears it so
	 * a half-read code never carries over.
	 */
	String barcode = "";
	
	// UI
	TextView tvSourceLocation, tvSize, tvSourceUDC, tvSourceUDCBarcode;
	TextView tvProductCode, tvProductDescription, tvQuantity, tvProductBarcode;
	TextView tvDestinationLocation, tvDestinationUDC, tvDestinationUDCBarcode;
	TextView tvGuideline;
	CardView cvCurrentItem, cvDestination;
	Button btScan, btFinishJob;
	
	// Others
	Scanner scanner; // Scanner being used
	ErrorAlertDialog errorAlertDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_move_job_editor);
		errorAlertDialog = new ErrorAlertDialog(this);
		bindControls();
		setLayoutAndScanner();
		
		Intent intent = getIntent();
		if(intent != null){
			// JobActivity.job must be set before this activity starts, because JobId is read right
			// away.
			job = JobActivity.job; // Get the job instance
			setTitle(job.JobId + " - " + job.getTypeString(this));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.job_editor_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.btPause) {
			pause();
		} else if (i == R.id.btUndo) {
			tryToUndo();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// scanner stays null until a scanner is loaded and again after releaseScanner, so every
		// lifecycle hook checks it first.
		if(scanner!=null) {
			scanner.startScanner();
		}
	}
	
	private void bindControls() {
		tvGuideline = findViewById(R.id.tvGuideline);
		btScan = findViewById(R.id.btScan);
		btFinishJob = findViewById(R.id.btFinishJob);
		btScan.setOnTouchListener(this);
	}
	
	private void setLayoutAndScanner() {
		tvGuideline.setVisibility(View.VISIBLE);
		
		// Load scanner
		scanner = ScannerFactory.getScanner(this, this);
		if(scanner!=null){
			scanner.init(findViewById(R.id.clPickingJobEditor));
			
			// Camera scanning stays off until the scan button is held
			if(scanner instanceof Camera){
				Camera camera = (Camera)scanner;
				camera.setIsScanning(false);
				btScan.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setMode(){
	}
	
	@Override
	public void onBarcodeDetected(String code) {
	
	}
	
	
	
	public void updateControls(){
	}
	
	private void setGuidelineText(){
	}
	
	@Override
	public void onClick(View view) {
		int i = view.getId();
		if (i == R.id.btFinishJob) {
			tryFinishJob();
		}
	}
	
	private void tryFinishJob(){
		Util.showYesNoAlert(this, getString(R.string.GeneralInformation),
				getString(R.string.JobEditorActivityFinishJob),
				(dialog, which) -> {
					dialog.dismiss();
					finishJob();
				},
				(dialog, which) -> dialog.dismiss());
	}
	
	/**
	 * EndTime is set before the persistent save so the saved file includes it, and the temp file
	 * is deleted only after that save. Navigation happens only if State accepts the job; on error
	 * the user stays here with the job already stored locally. A failure in the local save or
	 * delete skips the submit entirely.
	 */
	private void finishJob() {
		try {
			job.EndTime = Calendar.getInstance().getTime();
			job.saveToLocalPersistentFile(this);
			job.deleteTempFile(this);
			
			State.Instance.saveJob(this, job, new OnRequestListener() {
				@Override
				public void onSuccessfulResponse(Object data, State.RequestType requestType) {
					returnToJobsActivity();
				}
				
				@Override
				public void onError(String message) {
					Util.showSimpleAlert(MoveJobEditorActivity.this,
							getString(R.string.GeneralError),
							message,
							(dialog, which) -> dialog.dismiss());
				}
			});
			
		} catch (Exception ex) {
			Util.logException(ex);
			Util.showSimpleAlert(MoveJobEditorActivity.this,
					getString(R.string.GeneralError),
					getString(R.string.ErrorDefaultMessage),
					(dialog, which) -> dialog.dismiss()
			);
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		
		// Press and hold: ACTION_DOWN turns scanning on and ACTION_UP turns it off, releasing the
		// scanner once picking is finished. Both return true to consume the event, and any other
		// action returns false.
		if(view.getId() == R.id.btScan){
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				scanner.setIsScanning(true);
				return true;
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				scanner.setIsScanning(false);
				if (job.isPickingFinished()) {
					releaseScanner();
				}
				return true;
			}
		}
		
		return false;
	}
	
	private void stopCameraScanning(){
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 100;
		float x = 0.0f;
		float y = 0.0f;
		int metaState = 0;
		MotionEvent motionEvent = MotionEvent.obtain(downTime,eventTime,
				MotionEvent.ACTION_UP, x, y, metaState);
		
		btScan.dispatchTouchEvent(motionEvent);
	}
	
	/**
	 * Stops before destroying, then nulls the field so onResume, onPause and onDestroy skip the
	 * released scanner.
	 */
	private void releaseScanner(){
		if(scanner!=null){
			scanner.stopScanner();
			scanner.destroy();
			scanner = null;
		}
	}
	
	/**
	 * On failure the alert still returns to JobsActivity when dismissed, so the user leaves even
	 * though the save did not complete.
	 */
	private void pause() {
		try {
			job.saveToLocalPersistentFile(this);
			job.deleteTempFile(this);
			returnToJobsActivity();
		} catch (Exception ex) {
			Util.logException(ex);
			Util.showSimpleAlert(this,
					getString(R.string.GeneralError),
					getString(R.string.ErrorDefaultMessage),
					(dialog, which) -> {
						dialog.dismiss();
						returnToJobsActivity();
					});
		}
	}
	
	private void tryToUndo() {
		Util.showYesNoAlert(this,
				getString(R.string.GeneralInformation),
				getString(R.string.JobEditorActivityUndoWork),
				(dialog, which) -> {
					dialog.dismiss();
					undo();
				},
				(dialog, which) -> dialog.dismiss());
	}
	
	/**
	 * Only the temp file is deleted, so work since the last persistent save is dropped while the
	 * persistent file stays.
	 */
	private void undo() {
		try {
			job.deleteTempFile(this);
			returnToJobsActivity();
		} catch (Exception ex) {
			Util.logException(ex);
			Util.showSimpleAlert(this,
					getString(R.string.GeneralError),
					getString(R.string.ErrorDefaultMessage),
					(dialog, which) -> {
						dialog.dismiss();
						returnToJobsActivity();
					});
		}
	}
	
	private void returnToJobsActivity() {
		Intent toJobsActivityIntent = new Intent(this, JobsActivity.class);
		// With both flags, if JobsActivity is already in the back stack, the activities above it,
		// including this one, are finished, and the existing instance gets the intent through
		// onNewIntent instead of being recreated.
		toJobsActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		toJobsActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(toJobsActivityIntent);
	}
	
	@Override
	protected void onPause() {
		barcode = "";
		if(scanner!=null) {
			scanner.stopScanner();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(scanner!=null) {
			scanner.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back acts exactly like the pause menu item: save, then leave.
		pause();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			// Only keyboard-wedge scanners (type 2) feed barcodes through key events
			if (Settings.Instance.scannerType.intValue() != 2 || event.getAction() != KeyEvent.ACTION_DOWN) {
				return super.dispatchKeyEvent(event);
			}
			
			// The buffer is copied and cleared before the handler runs, so the next scan starts
			// empty even if handling fails. For example, keys 1, 2, 3, then Enter give
			// onBarcodeDetected("123"), and the Enter is consumed. An Enter with an empty buffer
			// falls through to the character step below.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !barcode.equals("")) {
				String temp = barcode;
				barcode = "";
				onBarcodeDetected(temp);
				return true;
			}
			
			char pressedKey = (char) event.getUnicodeChar();
			
			// Non-printable keys are skipped, but every key, printable or not, still reaches super
			// at the end, so views receive them too.
			if (Util.isPrintableChar(pressedKey)) {
				barcode += pressedKey;
			}
		} catch (Exception ex) {
			// Any exception while handling a key shows a generic error and returns to JobsActivity
			// when dismissed.
			Util.logException(ex);
			Util.showSimpleAlert(this,
					getString(R.string.GeneralError),
					getString(R.string.ErrorDefaultMessage),
					(dialog, which) -> {
						dialog.dismiss();
						returnToJobsActivity();
					});
		}
		
		return super.dispatchKeyEvent(event);
	}
}
