/*
 * Lets a user whose registration is still pending either leave or send the registration again. The
 * resend button opens an email dialog filled in with the stored username, and every edit is saved
 * to preferences immediately. Confirming the dialog queues a new REGISTER request with the worker
 * service manager, with this activity as the listener. Success marks a first sync as pending and
 * shows a confirmation that closes the screen, while errors show the error code as a FATAL toast.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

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

public class RegistrationPendingActivity extends Activity implements ResultListener {
	/**
	 * Package-private, unlike the dialog field; set in onCreate.
	 */
	UserPrefs settings;
	/**
	 * Progress dialog for a resend. It is assigned only when a request is actually enqueued, and
	 * it is the one that every callback dismisses.
	 */
	private ProgressDialog dialog;

	/**
	 * Writes community 1 and last sync 0 every time, then enqueues REGISTER only for an
	 * unregistered user with a complete profile; otherwise nothing further happens.
	 */
	private void resendRegistration() {
		settings.setUserCommunity(1);
		settings.setLastSync(0);
		
		if(!settings.isRegistered() && settings.isProfileComplete()) {
			WorkerServiceManager manager = WorkerServiceManager.getInstance(this);
			manager.enqueue(new ServiceRequest(RequestType.REGISTER, ExecutionOrder.FIFO_SEQUENTIAL), this);
			dialog = UiUtils.createProgressDialogRes(this, R.string.registering);
		}
	}
			
	private void showEmailDialog() {
		// This local dialog hides the progress-dialog field inside this method, so the button
		// listeners below refer to the email dialog.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_confirm_email);

		EditText editText = (EditText) dialog.findViewById(R.id.confirm_email_dialog_email);
		editText.setText(settings.getUsername());
		// Each change is saved as the username at once, so the edited value stays in preferences
		// even if the user then cancels.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				settings.setUsername(s.toString());
			}
		});

		Button button = (Button) dialog.findViewById(R.id.confirm_email_dialog_ok);
		// Closes the email dialog, then resends using the username the text watcher has already
		// saved.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				resendRegistration();
			}
		});

		// Cancel gives up the resend and also closes this screen.
		button = (Button) dialog.findViewById(R.id.confirm_email_dialog_cancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		dialog.show();		
	}

	/**
	 * Unlike the registration screen, this sets no result for the caller; the screen closes only
	 * when the user confirms the non-cancelable alert.
	 */
	@Override
	public void onResult(ServiceRequest request, Bundle data) {
		dialog.dismiss();
		
		settings.setSyncPending(true);
		settings.setFirstSync(true);
		
		new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.request_sent)
				.setMessage(getString(R.string.registration_pending))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).create().show();
	}

	/**
	 * All three error callbacks close the progress dialog and toast the error code at FATAL
	 * severity. The email dialog is not reopened, so the user resends from the button.
	 */
	@Override
	public void onConnectionError(ServiceRequest request, ErrorCodeException error) {
		dialog.dismiss();
		UiUtils.showSeverityToastRes(this, error.getCode(), Severity.FATAL);
	}

	@Override
	public void onDataError(ServiceRequest request, ResponseException error) {
		dialog.dismiss();
		UiUtils.showSeverityToastRes(this, error.getCode(), Severity.FATAL);
	}

	@Override
	public void onSerializationError(ServiceRequest request, StatusException error) {
		dialog.dismiss();
		UiUtils.showSeverityToastRes(this, error.getCode(), Severity.FATAL);
	}
	
	/**
	 * The orientation and layout are set before super.onCreate, which runs last here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		
		setContentView(R.layout.registration_pending_activity);		
		settings = UserPrefs.getInstance(this);
		
		Button button = (Button) findViewById(R.id.registration_pending_activity_finish);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		button = (Button) findViewById(R.id.registration_pending_activity_resend);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEmailDialog();
			}
		});
		super.onCreate(savedInstanceState);
	}
}
