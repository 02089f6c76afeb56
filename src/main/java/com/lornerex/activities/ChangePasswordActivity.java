/*
 * Changes the account password. Three text fields copy their text into string fields. The done
 * button validates them and enqueues a CHANGE_PASSWORD request on WorkerServiceManager, carrying
 * the new password RSA-encrypted with a bundled public key together with the current password, and
 * this activity acts as the request's ResultListener. On success the new password is stored in
 * UserPrefs and the screen closes. Each error callback dismisses the progress dialog if one exists
 * and shows a fatal toast. A "forgot password" link enqueues RESEND_PASSWORD through the same
 * listener, and onDestroy removes the listener.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import com.lornerex.utilities.RsaUtils;
import com.lornerex.utilities.UiUtils;
import com.lornerex.utilities.UiUtils.Severity;
import com.lornerex.windsurf.R;

public class ChangePasswordActivity extends Activity implements ResultListener
{
	private UserPrefs settings;

	
	/**
	 * These start empty and are overwritten by the text watchers after each edit; validation and
	 * submission read only these fields, never the views.
	 */
	private String currentPassword = "";
	private String newPassword = "";
	private String retypedPassword = "";
	private ProgressDialog progressDialog;

	/**
	 * Returns null if loading the key or encrypting throws. The exception is only printed, and
	 * submitPasswordChange treats null as failure.
	 */
	private String encryptPassword(String password)
	{
		String encrypted = null;
		try
		{
			encrypted = RsaUtils.encrypt(password, RsaUtils.loadPublicKey(this, "logger_public_key.pem"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return encrypted;
	}
	
	@Override
	public void onResult(ServiceRequest request, Bundle resultData)
	{
		// A CHANGE_PASSWORD result saves the plain new password, dismisses the dialog and closes
		// the screen. progressDialog is always set before that request is enqueued. A
		// RESEND_PASSWORD result only shows a toast and leaves the screen open.
		if (request.getType() == RequestType.CHANGE_PASSWORD)
		{
			settings.setPassword(newPassword);
			progressDialog.dismiss();
			UiUtils.showShortToastRes(this, R.string.password_changed);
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
		// the dialog exists only after a password change was submitted
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		UiUtils.showSeverityToastRes(this, exception.getCode(), Severity.FATAL);		
	}
	
	@Override
	public void onDataError(ServiceRequest request, ResponseException responseException)
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		// A server response code picks the message when present; without one, the exception's own
		// code is used as the string resource.
		ResponseCode responseCode = responseException.getResponse();
		if (responseCode != null)
		{
			UiUtils.showSeverityToastRes(this, responseCode.getMessageResId(), Severity.FATAL);
			// When the server reports the user as deleted, the local database is also opened
			// writable, cleared and closed.
			if (responseCode == ResponseCode.COMMON_USER_DELETED)
			{
				LogSpotDatabase db = LogSpotDatabase.getInstance(this);
				db.openWritable();
				db.clearDatabase();
				db.close();
			}
		}
		else
		{
			UiUtils.showSeverityToastRes(this, responseException.getCode(), Severity.FATAL);
		}
	}

	@Override
	public void onSerializationError(ServiceRequest request, StatusException exception)
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		UiUtils.showSeverityToastRes(this, exception.getCode(), Severity.FATAL);
	}

	
	/**
	 * An empty or null current password returns false with no toast. Otherwise the new password
	 * must be non-empty and equal to the retyped one. For example, new "" and retyped "" gives the
	 * empty_password toast, and new "abc" with retyped "abd" gives password_not_matching.
	 */
	protected boolean validatePasswords()
	{
		if (currentPassword != null && !currentPassword.equals(""))
		{
			if (newPassword.equals(retypedPassword) && !newPassword.equals(""))
			{
				return true;
			}
			else
			{
				int resId = newPassword.equals("") ? R.string.empty_password : R.string.password_not_matching;
				UiUtils.showShortToastRes(this, resId);
			}
		}
		return false;
	}
		
	protected void submitPasswordChange()
	{
		// The dialog is created before the request exists, so any callback for this request can
		// dismiss it.
		progressDialog = UiUtils.createProgressDialogRes(this, R.string.requesting);

		String encryptedNewPassword = encryptPassword(newPassword);
		if (encryptedNewPassword != null)
		{
			Bundle extras = new Bundle();
			extras.putString("com.example.logger.newPassword", encryptedNewPassword);
			extras.putString("com.example.logger.oldPassword", currentPassword);
			ServiceRequest request = new ServiceRequest(ServiceRequest.RequestType.CHANGE_PASSWORD, extras, ExecutionOrder.FIFO_SEQUENTIAL);
			WorkerServiceManager.getInstance(this).enqueue(request, this);
		}
		else
		{
			// Nothing was enqueued because encryption failed, so no callback will come; the dialog
			// is dismissed here instead.
			progressDialog.dismiss();				
			UiUtils.showShortToastRes(this, R.string.error_cannot_encrypt_password);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getResources().getBoolean(R.bool.portrait_only))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.change_password_activity);
		settings = UserPrefs.getInstance(this);

		EditText currentPasswordText = (EditText)findViewById(R.id.change_password_activity_currentPwd);
		currentPasswordText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					currentPassword = s.toString();
					
				}
		});

		// The local EditText names shadow the string fields, which is why the watchers write
		// through ChangePasswordActivity.this.
		EditText newPassword = (EditText)findViewById(R.id.change_password_activity_newPwd);
		newPassword.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					ChangePasswordActivity.this.newPassword = s.toString();
				}
		});

		EditText retypedPassword = (EditText)findViewById(R.id.change_password_activity_retypePwd);
		retypedPassword.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					ChangePasswordActivity.this.retypedPassword = s.toString();
				}
		});
		
		Button modifyPassword = (Button)findViewById(R.id.change_password_activity_done);
		modifyPassword.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (validatePasswords())
					{	
						submitPasswordChange();
					}
				}
			});
		
		TextView forgotPassword = (TextView)findViewById(R.id.change_password_activity_forgot_password);
		forgotPassword.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// This path skips validation and opens no progress dialog; the reply reaches
					// onResult as RESEND_PASSWORD.
					UiUtils.showShortToastRes(ChangePasswordActivity.this, R.string.requesting);
					ServiceRequest request = new ServiceRequest(ServiceRequest.RequestType.RESEND_PASSWORD);
					WorkerServiceManager.getInstance(ChangePasswordActivity.this).enqueue(request, ChangePasswordActivity.this);
				}
			});

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		// Removes this activity from WorkerServiceManager's listeners before it is destroyed.
		WorkerServiceManager.getInstance(this).removeListener(this);
		super.onDestroy();
	}
}
