/*
 * Guides a new user through account selection, then either first login or a setup wizard, and
 * finally queues a REGISTER request. onActivityResult chains the sub-screens by request and result
 * code, and sendRegistration starts the network step once the wizard succeeds. The request is kept
 * in pendingRequest so that onResume can attach this activity as the listener again after onPause
 * removed it. Success marks a first sync as pending and returns RESULT_OK, while errors show a
 * FATAL toast and keep the screen open.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.cache.LogSpotDatabase;
import app.cache.UserPrefs;
import app.sync.ResponseCode;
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

public class RegistrationActivity extends Activity implements ResultListener {
	/**
	 * Preferences singleton, fetched in onCreate; every handler below reads or writes user state
	 * through it.
	 */
	private UserPrefs settings;
	private ProgressDialog dialog;
	/**
	 * Stays null until a registration is actually enqueued; onResume uses it to add this activity
	 * back as the request's listener.
	 */
	private ServiceRequest pendingRequest = null;
	
	/**
	 * The community and last-sync values are written before the check below, so they change even
	 * when no request is sent.
	 */
	private void sendRegistration() {
		WorkerServiceManager manager = WorkerServiceManager.getInstance(this);
				
		settings.setUserCommunity(1);
		settings.setLastSync(0);

		// Only an unregistered user with a complete profile gets a request. Otherwise no dialog
		// appears and the screen just stays open.
		if(!settings.isRegistered() && settings.isProfileComplete()) {
			pendingRequest = new ServiceRequest(RequestType.REGISTER, ExecutionOrder.FIFO_SEQUENTIAL);
			dialog = UiUtils.createProgressDialogRes(this, R.string.registering);
			manager.enqueue(pendingRequest, this);
		}
	}
	
	/**
	 * Sets RESULT_OK for the caller right away, before the user confirms. The non-cancelable
	 * alert's OK button then closes the screen.
	 */
	@Override
	public void onResult(ServiceRequest request, Bundle data) {
		dialog.dismiss();
		
		settings.setSyncPending(true);
		settings.setFirstSync(true);

		setResult(RESULT_OK);

		new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.request_sent)
				.setMessage(getString(R.string.registration_pending))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).create().show();
	}	
	
	@Override
	public void onConnectionError(ServiceRequest request, ErrorCodeException error) {
		dialog.dismiss();
		UiUtils.showSeverityToastRes(this, error.getCode(), Severity.FATAL);
	}

	/**
	 * After closing the progress dialog, data errors for other request types are ignored. A
	 * ResponseCode from the server is shown through its own message resource; without one, the raw
	 * error code is shown.
	 */
	@Override
	public void onDataError(ServiceRequest request, ResponseException error) {
		dialog.dismiss();
		if(request.getType() != RequestType.REGISTER) {
			return;
		}

		ResponseCode code = error.getResponse();
		if(code != null) {
			UiUtils.showSeverityToast(this, getString(code.getMessageResId()), Severity.FATAL);
			
			// When the account was deleted, the local database is also wiped: it is opened
			// writable, cleared and closed, in that order.
			if(code == ResponseCode.COMMON_USER_DELETED) {
				LogSpotDatabase database = LogSpotDatabase.getInstance(this);
				database.openWritable();
				database.clearDatabase();
				database.close();
			}
		} else {
			UiUtils.showSeverityToastRes(this, error.getCode(), Severity.FATAL);			
		}
	}
	
	@Override
	public void onSerializationError(ServiceRequest request, StatusException error) {
		dialog.dismiss();
		UiUtils.showSeverityToastRes(this, error.getCode(), Severity.FATAL);
	}

	/**
	 * Example: account selection (request 1) returning 3 opens the wizard as request 2, and the
	 * wizard returning RESULT_OK sends the registration. Account selection returning 2 opens first
	 * login as request 3, and that screen's RESULT_OK ends this one with RESULT_OK. Any other
	 * pair, such as a sub-screen closed without a result, ends this screen with RESULT_CANCELED.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 1 && resultCode == 2) {
			Intent intent = new Intent(this, FirstLoginActivity.class);
			startActivityForResult(intent, 3);
		} else if(requestCode == 1 && resultCode == 3) {
			Intent intent = new Intent(this, WizardActivity.class);
			startActivityForResult(intent, 2);
		} else if(requestCode == 2 && resultCode == RESULT_OK) {
			sendRegistration();
		} else if(requestCode == 3 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The orientation is locked to portrait before the layout is set, whenever the boolean
		// resource asks for it.
		if(getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		
		setContentView(R.layout.registration_activity);		

		settings = UserPrefs.getInstance(this);

		Button sendButton = (Button) findViewById(R.id.registration_activity_register);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the chain that onActivityResult continues, under request code 1.
				Intent intent = new Intent(RegistrationActivity.this, AccountSelectionActivity.class);				
				startActivityForResult(intent, 1);
			}
		});
		Button button = (Button) findViewById(R.id.registration_activity_finish);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving from here reports RESULT_CANCELED to the caller.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		button = (Button) findViewById(R.id.registration_activity_info);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegistrationActivity.this, InfoActivity.class));
			}
		});
	}

	/**
	 * The listener follows the foreground lifetime: it is removed here and added back in onResume,
	 * but only when a registration has been enqueued.
	 */
	@Override
	protected void onPause() {
		WorkerServiceManager.getInstance(this).removeListener((ResultListener)this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		WorkerServiceManager manager = WorkerServiceManager.getInstance(this);
		if(pendingRequest != null) {
			manager.addListener(this, pendingRequest);
		}
		super.onResume();
	}
}
