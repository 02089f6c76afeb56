/*
 * Offers the user a choice between running a slow photo sync now or postponing it. The sync button
 * shows a progress dialog and queues a SLOW_SYNC request with the worker service manager, with
 * this activity as the listener. The manager reports back through onResult or one of the three
 * error callbacks, and each of them first dismisses the progress dialog. A successful sync sets
 * the slow-sync flag in user preferences and closes the screen, while an error leaves it open so
 * the user can try again or postpone.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.cache.UserPrefs;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;

import com.lornerex.service.ServiceRequest;
import com.lornerex.service.ServiceRequest.ExecutionOrder;
import com.lornerex.service.ServiceRequest.RequestType;
import com.lornerex.service.WorkerServiceManager;
import com.lornerex.service.WorkerServiceManager.ResultListener;
import com.lornerex.utilities.UiUtils;
import com.lornerex.utilities.UiUtils.Severity;
import com.lornerex.windsurf.R;

public class PhotoSyncActivity extends Activity implements ResultListener {
	/**
	 * Created anew by each startSync call and null until the first attempt, which is why
	 * dismissProgress checks for null.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Handles a callback that arrives before any dialog exists or after the dialog was closed, and
	 * dismisses only a dialog that is still showing.
	 */
	private void dismissProgress() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must answer: yes finishes the activity, and no
	 * just closes the dialog and keeps the screen.
	 */
	private void confirmFinish() {
		new AlertDialog.Builder(this).setMessage(R.string.photo_sync_later_confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					// Left empty: the AlertDialog closes itself on a button press and the activity
					// stays as it was.
					@Override
					public void onClick(DialogInterface dialog, int which) {						
					}
				})
				.setCancelable(false).show();
	}
	
	/**
	 * Each press builds a new progress dialog and a new request, and the field now points to the
	 * new dialog.
	 */
	private void startSync() {
		progressDialog = UiUtils.createProgressDialogRes(this, R.string.photo_synching);
		WorkerServiceManager manager = WorkerServiceManager.getInstance(this);
		manager.enqueue(new ServiceRequest(RequestType.SLOW_SYNC, ExecutionOrder.FIFO_SEQUENTIAL), this);
	}

	/**
	 * The progress dialog is dismissed before the type check, so it also closes for results of
	 * other request types, which are otherwise ignored.
	 */
	@Override
	public void onResult(ServiceRequest request, Bundle data) {
		dismissProgress();
		if(request.getType() != RequestType.SLOW_SYNC) {
			return;
		}
		
		UiUtils.showShortToastRes(this, R.string.done);
		// Stores the slow-sync flag in the preferences singleton before the activity finishes.
		UserPrefs.getInstance(this).setSlowSyncNeeded(true);
		finish();
	}

	/**
	 * The three error callbacks work the same way: close the progress dialog and show the error's
	 * code as a MAJOR-severity toast, leaving the activity open for another try.
	 */
	@Override
	public void onConnectionError(ServiceRequest request, ErrorCodeException error) {
		dismissProgress();
		UiUtils.showSeverityToastRes(this, error.getCode(), Severity.MAJOR);
	}

	@Override
	public void onDataError(ServiceRequest request, ResponseException error) {
		dismissProgress();
		UiUtils.showSeverityToastRes(this, error.getCode(), Severity.MAJOR);
	}
	
	@Override
	public void onSerializationError(ServiceRequest request, StatusException error) {
		dismissProgress();
		UiUtils.showSeverityToastRes(this, error.getCode(), Severity.MAJOR);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both buttons are wired after the layout is set, and super.onCreate runs only after that.
		setContentView(R.layout.photo_synch_activity);
		Button syncButton = (Button) findViewById(R.id.photo_sync_activity_sync);
		syncButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startSync();
			}
		});
		Button laterButton = (Button) findViewById(R.id.photo_sync_activity_finish);
		laterButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				confirmFinish();
			}
		});
		super.onCreate(savedInstanceState);
	}
}
