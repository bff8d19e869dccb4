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
import com.example.bbc.dataModels.JobDetail;
import com.example.bbc.dataModels.Location;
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
import java.util.List;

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
			setMode();
			updateControls();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.job_editor_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.btPause) {
			pause();
		} else if (id == R.id.btUndo) {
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
		tvSourceLocation = findViewById(R.id.tvSourceLocation);
		tvSourceUDC = findViewById(R.id.tvSourceUDC);
		tvSourceUDCBarcode = findViewById(R.id.tvSourceUDCBarcode);
		tvProductCode = findViewById(R.id.tvProductCode);
		tvProductDescription = findViewById(R.id.tvProductDescription);
		tvProductBarcode = findViewById(R.id.tvProductBarcode);
		tvSize = findViewById(R.id.tvSize);
		tvQuantity = findViewById(R.id.tvQuantity);
		tvDestinationUDC = findViewById(R.id.tvDestinationUDC);
		tvDestinationUDCBarcode = findViewById(R.id.tvDestinationUDCBarcode);
		tvDestinationLocation = findViewById(R.id.tvDestinationLocation);
		cvCurrentItem = findViewById(R.id.cvCurrentItem);
		cvDestination = findViewById(R.id.cvDestination);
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
				scanner.setIsScanning(false);
				btScan.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The current detail is the first one not moved yet; a resumed job always asks for its source
	 * container again.
	 */
	private void setMode(){
		mode = getCurrentDetail() == null ? Modes.FINISHED : Modes.NEW_SRC_UDC;
	}
	
	private JobDetail getCurrentDetail(){
		List<JobDetail> details = job.getUnmovedDetails();
		return details.isEmpty() ? null : details.get(0);
	}
	
	@Override
	public void onBarcodeDetected(String code) {
		if (code == null)
			return;
		
		try {
			errorAlertDialog.dismiss();
			if (Settings.Instance.scannerType == 0) {
				stopCameraScanning();
			}
			
			if (mode == Modes.FINISHED) {
				errorAlertDialog.setMessage(getString(R.string.MoveJobEditorActivityAllTheUDCsWereMoved));
				errorAlertDialog.show();
				return;
			}
			
			JobDetail detail = getCurrentDetail();
			if (mode == Modes.NEW_SRC_UDC) {
				if (!Util.isUDCBarcode(code) || !code.equals(detail.SourceProductContainerBarcode)) {
					errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidSrcUDCBarcode, code, detail.SourceProductContainerName));
					errorAlertDialog.show();
					return;
				}
				// A detail naming a product moves only that product, counted one scan at a time;
				// otherwise the whole container goes to its destination.
				mode = detail.ProductBarcode != null ? Modes.NEW_PROD : getDestinationMode(detail);
			} else if (mode == Modes.NEW_PROD) {
				if (!code.equals(detail.ProductBarcode)) {
					errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidProductBarcode, code, detail.ProductName));
					errorAlertDialog.show();
					return;
				}
				detail.MovedQuantity = (detail.MovedQuantity == null ? 0 : detail.MovedQuantity) + 1;
				if (detail.MovedQuantity.equals(detail.Quantity)) {
					mode = getDestinationMode(detail);
				}
			} else if (mode == Modes.NEW_DEST_UDC) {
				if (!Util.isUDCBarcode(code) || !code.equals(detail.DestinationProductContainerBarcode)) {
					errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidDestUDCBarcode, code));
					errorAlertDialog.show();
					return;
				}
				mode = Modes.NEW_DEST_LOCATION;
			} else if (mode == Modes.NEW_DEST_LOCATION) {
				// The location is resolved on the server; its callback saves and redraws.
				if (!Util.isLocationBarcode(code) || (detail.DestinationLocationBarcode != null && !code.equals(detail.DestinationLocationBarcode))) {
					errorAlertDialog.setMessage(getString(R.string.PickingActivityInvalidLocationBarcode, code));
					errorAlertDialog.show();
					return;
				}
				loadLocation(detail, code);
				return;
			}
			
			job.saveToLocalTempFile(this);
			updateControls();
		} catch (Exception ex) {
			Util.logException(ex);
			Util.showSimpleAlert(this, getString(R.string.GeneralError), getString(R.string.ErrorDefaultMessage),
					(dialog, which) -> dialog.dismiss());
		}
	}
	
	/** The destination container is checked first when the detail names one, then the location. */
	private Modes getDestinationMode(JobDetail detail) {
		return detail.DestinationProductContainerBarcode != null ? Modes.NEW_DEST_UDC : Modes.NEW_DEST_LOCATION;
	}
	
	/**
	 * Moves the detail to the location read from the server, then goes on with the next detail,
	 * or to FINISHED when none is left.
	 */
	private void loadLocation(final JobDetail detail, final String barcode) {
		State.Instance.loadLocation(this, barcode, new OnRequestListener() {
			@Override
			public void onSuccessfulResponse(Object obj, State.RequestType requestType) {
				try {
					if (obj != null) {
						detail.moveToDestinationLocation((Location) obj);
						job.saveToLocalTempFile(MoveJobEditorActivity.this);
						setMode();
						updateControls();
					} else {
						Util.showSimpleAlert(MoveJobEditorActivity.this, getString(R.string.GeneralError),
								getString(R.string.GeneralNoLocationFoundWithBarcode, barcode),
								(dialog, which) -> dialog.dismiss());
					}
				} catch (Exception ex) {
					Util.logException(ex);
					Util.showSimpleAlert(MoveJobEditorActivity.this, getString(R.string.GeneralError),
							getString(R.string.ErrorDefaultMessage), (dialog, which) -> dialog.dismiss());
				}
			}
			
			@Override
			public void onError(String message) {
				Util.showSimpleAlert(MoveJobEditorActivity.this, getString(R.string.GeneralError),
						getString(R.string.DefaultErrorMessage), (dialog, which) -> dialog.dismiss());
			}
		});
	}
	
	/**
	 * Redraws the cards from mode and the current detail: the source card while the detail is
	 * worked on, with its product rows only when it names a product, the destination card once
	 * the source is taken, and only the finish button once every detail is moved.
	 */
	public void updateControls(){
		errorAlertDialog.dismiss();
		setGuidelineText();
		JobDetail detail = getCurrentDetail();
		if (mode == Modes.FINISHED) {
			cvCurrentItem.setVisibility(View.GONE);
			cvDestination.setVisibility(View.GONE);
			btFinishJob.setVisibility(View.VISIBLE);
			return;
		}
		btFinishJob.setVisibility(View.GONE);
		
		tvSourceLocation.setText(getString(R.string.GeneralLocation) + ": " + detail.SourceLocationName);
		tvSourceUDC.setText(getString(R.string.PickingActivitySrcUDC) + ": " + detail.SourceProductContainerName);
		tvSourceUDCBarcode.setText(detail.SourceProductContainerBarcode);
		int productVisibility = detail.ProductBarcode != null ? View.VISIBLE : View.GONE;
		for (TextView view : new TextView[]{tvProductCode, tvProductDescription, tvProductBarcode, tvSize, tvQuantity}) {
			view.setVisibility(productVisibility);
		}
		tvProductCode.setText(detail.ProductCode);
		tvProductDescription.setText(detail.ProductName);
		tvProductBarcode.setText(detail.ProductBarcode);
		tvSize.setText(getString(R.string.GeneralSize) + ": " + detail.Size);
		tvQuantity.setText(getString(R.string.GeneralQuantity) + ": " + (detail.MovedQuantity == null ? 0 : detail.MovedQuantity) + "/" + detail.Quantity);
		cvCurrentItem.setVisibility(View.VISIBLE);
		
		int destinationUDCVisibility = detail.DestinationProductContainerBarcode != null ? View.VISIBLE : View.GONE;
		tvDestinationUDC.setVisibility(destinationUDCVisibility);
		tvDestinationUDCBarcode.setVisibility(destinationUDCVisibility);
		tvDestinationUDC.setText(getString(R.string.PickingActivityDstUDS) + ": " + detail.DestinationProductContainerName);
		tvDestinationUDCBarcode.setText(detail.DestinationProductContainerBarcode);
		tvDestinationLocation.setText(getString(R.string.GeneralLocation) + ": " + (detail.DestinationLocationName != null ? detail.DestinationLocationName : ""));
		cvDestination.setVisibility(mode == Modes.NEW_DEST_UDC || mode == Modes.NEW_DEST_LOCATION ? View.VISIBLE : View.GONE);
	}
	
	private void setGuidelineText(){
		if (mode == Modes.NEW_SRC_UDC) {
			tvGuideline.setText(getString(R.string.PickingActivityGoToNextLocationAndTakeUDC));
		} else if (mode == Modes.NEW_PROD) {
			tvGuideline.setText(getString(R.string.GeneralScanAndTakeProductFromUDC));
		} else if (mode == Modes.NEW_DEST_UDC) {
			tvGuideline.setText(getString(R.string.PickingActivityScanDestinationUDS));
		} else if (mode == Modes.NEW_DEST_LOCATION) {
			tvGuideline.setText(getString(R.string.GeneralScanLocationForDestUDS));
		} else if (mode == Modes.FINISHED) {
			tvGuideline.setText(getString(R.string.MoveJobEditorActivityAllTheUDCsWereMoved));
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btFinishJob) {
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
		
		// Press and hold: ACTION_DOWN turns scanning on and ACTION_UP or ACTION_CANCEL turns it off,
		// releasing the scanner once the job is finished; after that the button does nothing. These
		// return true to consume the event, and any other action returns false.
		if(view.getId() == R.id.btScan && scanner != null){
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				scanner.setIsScanning(true);
				return true;
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
				scanner.setIsScanning(false);
				if (mode == Modes.FINISHED) {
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
