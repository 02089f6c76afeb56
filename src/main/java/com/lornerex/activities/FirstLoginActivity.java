/*
 * Handles the first login. The username and password fields write to UserPrefs on every edit. Once
 * both are non-empty, the login button resets the community and sync timestamps and enqueues a
 * SYNC request behind a progress dialog. A successful SYNC marks the user registered, clears the
 * first-sync flag, asks for a slow sync, queues photo submit and delete requests with no listener,
 * returns RESULT_OK and finishes. A confirm dialog can instead enqueue RESEND_PASSWORD. The
 * listener is removed in onPause and attached again to the pending SYNC request in onResume.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import app.cache.LogSpotDatabase;
import app.cache.UserPrefs;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.ResponseCode;

import com.lornerex.service.ServiceRequest;
import com.lornerex.service.ServiceRequest.ExecutionOrder;
import com.lornerex.service.ServiceRequest.RequestType;
import com.lornerex.service.WorkerServiceManager;
import com.lornerex.service.WorkerServiceManager.ResultListener;
import com.lornerex.utilities.UiUtils;
import com.lornerex.utilities.UiUtils.Severity;
import com.lornerex.windsurf.R;

public class FirstLoginActivity extends Activity implements ResultListener
{
	private UserPrefs settings;
	private ProgressDialog progressDialog;
	/**
	 * Holds the SYNC request started by login, so onResume can attach this listener to it again.
	 */
	private ServiceRequest pendingRequest;
	
	/**
	 * Community is set to 1 and both timestamps to 0 before the credential check, so they are
	 * reset even when no request is sent.
	 */
	private void startSync()
	{
		settings.setUserCommunity(1);
		settings.setLastSync(0);
		settings.setUserLastUpdate(0);

		// With an empty username or password, nothing is enqueued and no dialog is created.
		if (!settings.getUsername().equals("") && !settings.getPassword().equals(""))
		{
			pendingRequest = new ServiceRequest(ServiceRequest.RequestType.SYNC, ExecutionOrder.FIFO_SEQUENTIAL);
			progressDialog = UiUtils.createProgressDialogRes(this, R.string.synching);
			WorkerServiceManager.getInstance(this).enqueue(pendingRequest, this);
		}
	}
	
	@Override
	public void onResult(ServiceRequest request, Bundle resultData)
	{
		// Each callback checks both null and isShowing, because a RESEND_PASSWORD reply can arrive
		// when no dialog was ever created or after it was dismissed.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		if (request.getType() == ServiceRequest.RequestType.SYNC)
		{
			settings.setRegistered(true);
			settings.setFirstSync(false);
			settings.setSlowSyncNeeded(true);
			UiUtils.showShortToastRes(this, R.string.login_ok);
			setResult(RESULT_OK);

			// The photo requests are queued only after a successful sync, with a null listener, so
			// their outcome reaches no callback in this activity.
			WorkerServiceManager.getInstance(this).enqueue(
					new ServiceRequest(RequestType.SUBMIT_PHOTOS, ExecutionOrder.FIFO_SEQUENTIAL), null);
			WorkerServiceManager.getInstance(this).enqueue(
					new ServiceRequest(RequestType.DELETE_PHOTOS, ExecutionOrder.FIFO_SEQUENTIAL), null);
			finish();
		}
		else if (request.getType() == RequestType.RESEND_PASSWORD)
		{
			UiUtils.showShortToastRes(this, R.string.passord_sent);
		}
	}

	
	@Override
	public void onConnectionError(ServiceRequest request, ErrorCodeException exception)
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		UiUtils.showSeverityToastRes(this, exception.getCode(), Severity.FATAL);
	}

	@Override
	public void onDataError(ServiceRequest request, ResponseException responseException)
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		ResponseCode responseCode = responseException.getResponse();
		if (responseCode != null)
		{
			// The message joins the first-login failure text and the server's message as
			// "<first_login_ko>: <response message>".
			UiUtils.showSeverityToast(this, getString(R.string.first_login_ko) + ": " + getString(responseCode.getMessageResId()), Severity.FATAL);
			if (responseCode == ResponseCode.COMMON_USER_DELETED)
			{
				// The database returned by openWritable is the one that is cleared and closed.
				LogSpotDatabase db = LogSpotDatabase.getInstance(this).openWritable();
				db.clearDatabase();
				db.close();
			}
		}
		else
		{
			// Without a response code, the exception's code is used as a string resource after the
			// same prefix.
			UiUtils.showSeverityToast(this, getString(R.string.first_login_ko) + ": " + getString(responseException.getCode()), Severity.FATAL);
		}
	}

	@Override
	public void onSerializationError(ServiceRequest request, StatusException exception)
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		UiUtils.showSeverityToastRes(this, exception.getCode(), Severity.FATAL);
	}

	/**
	 * Reads the credentials from UserPrefs rather than the views, since the watchers copy every
	 * edit there.
	 */
	protected boolean validateFields()
	{
		if (!settings.getUsername().equals("") && !settings.getPassword().equals(""))
		{
			return true;
		}
		UiUtils.showShortToastRes(this, R.string.account_details_not_complete);
		return false;
	}
	
	protected void confirmSendPassword()
	{
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.confirm_send_password)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						UiUtils.showShortToastRes(FirstLoginActivity.this, R.string.requesting);
						ServiceRequest request = new ServiceRequest(ServiceRequest.RequestType.RESEND_PASSWORD);
						WorkerServiceManager.getInstance(FirstLoginActivity.this).enqueue(request, FirstLoginActivity.this);
					}
				})
			.setNegativeButton(R.string.no, null)
			.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (getResources().getBoolean(R.bool.portrait_only))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.first_login_activity);
		settings = UserPrefs.getInstance(this);
		EditText usernameText = (EditText)findViewById(R.id.first_login_activity_username);
		// The text is filled in before the watcher is added, so the initial setText does not write
		// back to UserPrefs.
		usernameText.setText(settings.getUsername());
		usernameText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					settings.setUsername(s.toString());
					
				}
		});

		EditText passwordText = (EditText)findViewById(R.id.first_login_activity_password);
		passwordText.setText(settings.getPassword());
		passwordText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				settings.setPassword(s.toString());
				
			}
		});

		Button login = (Button)findViewById(R.id.first_login_activity_login);
		login.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (validateFields())
					{	
						startSync();
					}
				}
			});

		Button sendPassword = (Button)findViewById(R.id.first_login_activity_sendPassword);
		sendPassword.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					confirmSendPassword();
				}
			});

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		// Removes the listener while paused; onResume attaches it again.
		WorkerServiceManager.getInstance(this).removeListener(this);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		WorkerServiceManager serviceManager = WorkerServiceManager.getInstance(this);
		if (pendingRequest != null)
		{
			// The listener is attached again only if a SYNC request was started by this instance.
			serviceManager.addListener(this, pendingRequest);
		}
		super.onResume();
	}
}
