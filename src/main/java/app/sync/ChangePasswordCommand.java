/*
 * Sends a change-password command as a JSON record by POST to the sync endpoint and accepts only a
 * COMMAND_OK reply. The base task calls writeRequest to fill the request body and parseResponse on
 * the reply; this class keeps no state of its own.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import com.lornerex.service.RequestResult;
import com.lornerex.windsurf.R;

import java.io.IOException;
import java.io.OutputStream;

import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.wind.LogJsonWriter;

public class ChangePasswordCommand extends BaseSyncTask implements RequestResult {
	// Constructors
	public ChangePasswordCommand (Context context, Bundle arguments) {
		super(context, arguments);
		
		this.setEndpoint("https://www.app-server.example/sync_command.php");
		this.setMethod(BaseSyncTask.HttpMethod.POST);
		// The old password from the arguments becomes the request's secret key, while the whole
		// arguments bundle is also handed to writeCommand as the command's payload.
		this.setSecretKey(arguments.getString("com.example.logger.oldPassword"));
		
	}
	
	@Override
	protected Bundle parseResponse (ResponseParser parser) throws ResponseException {
		ResponseCode response = parser.getResponseCode();
		// Any code other than COMMAND_OK fails the command; on success there is no result bundle.
		if (response != ResponseCode.COMMAND_OK) {
			throw new ResponseException("Server responded with an unexpected response code", response);
		}
		
		// Ok, we are done
		return null;
	}
	
	@Override
	protected void writeRequest (OutputStream output, Bundle arguments) throws ErrorCodeException, StatusException {
		// Create record object
		SyncSerializer record = null;
		
		try {
			record = new LogJsonWriter(output);
		
			// Begin record
			if (!record.beginRecord()) {
				throw new StatusException(R.string.error_while_sending_request);
			}
			
			// Prepare the change password command
			if (!record.writeCommand(CommandType.CHANGE_PASSWORD, arguments)) {
				throw new StatusException(R.string.error_while_sending_request);
			}
		} catch (IOException exception) {
			// I/O failures are wrapped with the message resource id stored as the exception's
			// code.
			throw new ErrorCodeException(exception, R.string.error_while_sending_request);
		} catch (StatusException exception) {
			throw exception;
		} finally {
			if (record != null) {
				// Runs whether writing succeeded or threw, as long as the writer was created.
				record.finish();	// Safely close
			}
		}
	}
}
