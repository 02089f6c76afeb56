/*
 * Deletes the user account after a yes/no confirmation. The dialog's yes button enqueues an
 * UNREGISTER request on WorkerServiceManager with this activity as the ResultListener, and every
 * outcome is reported in a toast of MAJOR severity. The toolbar's BACK action and the cancel
 * button both just finish the screen. A server answer that the user is already deleted also clears
 * the local database, and onDestroy removes the listener.
 */
package com.lornerex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.cache.LogSpotDatabase;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.ResponseCode;

import com.lornerex.activities.ToolbarFragment.ToolbarAction;
import com.lornerex.activities.ToolbarFragment.ToolbarListener;
import com.lornerex.service.ServiceRequest;
import com.lornerex.service.ServiceRequest.ExecutionOrder;
import com.lornerex.service.ServiceRequest.RequestType;
import com.lornerex.service.WorkerServiceManager;
import com.lornerex.service.WorkerServiceManager.ResultListener;
import com.lornerex.utilities.UiUtils;
import com.lornerex.utilities.UiUtils.Severity;
import com.lornerex.windsurf.R;

public class DeleteUserActivity extends FragmentActivity implements ResultListener, ToolbarListener
{	
	/**
	 * Only BACK is handled; any other toolbar action is ignored.
	 */
	@Override
	public void onToolbarAction(ToolbarAction action)
	{
		if (action == ToolbarAction.BACK)
		{
			finish();
		}
	}
	
	@Override
	public void onResult(ServiceRequest request, Bundle resultData)
	{
		// Success only shows a toast; the activity stays open until the user leaves it.
		if (request.getType() == RequestType.UNREGISTER)
		{
			UiUtils.showShortToastRes(this, R.string.user_deleted);
		}
	}

	@Override
	public void onConnectionError(ServiceRequest request, ErrorCodeException exception)
	{
		UiUtils.showSeverityToastRes(this, exception.getCode(), Severity.MAJOR);
	}

	@Override
	public void onDataError(ServiceRequest request, ResponseException responseException)
	{
		// A server response code picks the message when present; otherwise the exception's own
		// code is used as the string resource.
		ResponseCode responseCode = responseException.getResponse();
		if (responseCode != null)
		{
			UiUtils.showSeverityToastRes(this, responseCode.getMessageResId(), Severity.MAJOR);
			
			// The deleted-user answer also wipes local data, in the order open writable, clear,
			// close.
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
			UiUtils.showSeverityToastRes(this, responseException.getCode(), Severity.MAJOR);
		}
		
	}
	
	@Override
	public void onSerializationError(ServiceRequest request, StatusException exception)
	{
		UiUtils.showSeverityToastRes(this, exception.getCode(), Severity.MAJOR);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (getResources().getBoolean(R.bool.portrait_only))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.delete_user_activity);
		// The toolbar fragment is found in the inflated layout, so it is available only after
		// setContentView has run.
		ToolbarFragment toolbar = (ToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.delete_user_toolbar_fragment);
		toolbar.setTitle(getString(R.string.delete_user));
		
		Button deleteUser = (Button)findViewById(R.id.delete_user_delete);
		deleteUser.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					new AlertDialog.Builder(DeleteUserActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.confirm_delete_user)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The request is enqueued only from the positive button. The
									// negative button has a null listener and just closes the
									// dialog.
									WorkerServiceManager.getInstance(DeleteUserActivity.this).enqueue(
											new ServiceRequest(ServiceRequest.RequestType.UNREGISTER, ExecutionOrder.FIFO_SEQUENTIAL), DeleteUserActivity.this);
								}
							}
						)
						.setNegativeButton(R.string.no, null)
						.show();
				}
			});
		
		Button cancel = (Button)findViewById(R.id.delete_user_cancel);
		cancel.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
	}
	
	@Override
	protected void onDestroy()
	{
		// Removes this activity from WorkerServiceManager's listeners before it is destroyed.
		WorkerServiceManager.getInstance(this).removeListener(this);
		super.onDestroy();
	}
}
