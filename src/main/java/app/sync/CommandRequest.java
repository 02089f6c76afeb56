/*
 * Sends a resend-password command as a POST and accepts only a COMMAND_OK reply. writeRequest
 * opens a JSON object and writes the command name. finish closes and flushes that object even if a
 * write failed. parseResponse returns null, so execute yields null on success and throws on any
 * other code.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import com.lornerex.windsurf.R;
import com.lornerex.service.RequestResult;

import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.wind.LogJsonWriter;

import java.io.IOException;
import java.io.OutputStream;

public class CommandRequest extends BaseSyncTask implements RequestResult {

	/**
	 * The bundle is null; RESEND_PASSWORD writes no arguments, so it is never read.
	 */
	public CommandRequest(Context context) {
		this(context, null);
	}
	
	protected CommandRequest(Context context, Bundle bundle) {
		super(context, bundle);
		setEndpoint("https://www.sync-host.example/sync_command.php");
		setMethod(HttpMethod.POST);
	}

	@Override
	protected Bundle parseResponse(ResponseParser parser) throws ResponseException {
		ResponseCode responseCode = parser.getResponseCode();
		if (responseCode != ResponseCode.COMMAND_OK ) {
			throw new ResponseException("Server responded with an unexpected response code", responseCode);
		}
		return null;
	}

	@Override
	protected void writeRequest(OutputStream outputStream, Bundle args) throws ErrorCodeException, StatusException {
		SyncSerializer writer = null;
		
		try {
			writer = new LogJsonWriter(outputStream);
			if (!writer.beginRecord()) {
				throw new StatusException(R.string.error_while_sending_request);
			}
			if (!writer.writeCommand(CommandType.RESEND_PASSWORD, args)) {
				throw new StatusException(R.string.error_while_sending_request);
			}
		} catch (IOException e) {
			throw new ErrorCodeException(e, R.string.error_while_sending_request);
		} finally {
			// finish closes and flushes the object even after a failed write; its boolean result
			// is not checked.
			if (writer!=null) {
				writer.finish();
			}
		}
		
	}
}
