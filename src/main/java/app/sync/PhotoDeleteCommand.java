/*
 * Asks the server to delete one uploaded photo and, once the server answers COMMAND_OK, removes
 * the photo's row from the local database. The PhotoLog comes from the constructor's arguments;
 * writeRequest sends its server log id and remote path, and parseResponse uses its local id for
 * the delete.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import com.lornerex.data.PhotoLog;
import com.lornerex.service.RequestResult;
import com.lornerex.windsurf.R;

import java.io.IOException;
import java.io.OutputStream;

import app.cache.LogSpotDatabase;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.wind.LogJsonWriter;

public class PhotoDeleteCommand extends BaseSyncTask implements RequestResult {
	
	private PhotoLog photoLog;
	
	// Constructors
	public PhotoDeleteCommand (Context context, Bundle arguments) {
		super(context, arguments);
		
		// The class loader must be set before getParcelable so the bundle can rebuild the PhotoLog
		// object.
		arguments.setClassLoader(PhotoLog.class.getClassLoader());
		this.photoLog = arguments.getParcelable("com.lornerex.PhotoLog");
		this.setEndpoint("https://www.app-server.example/sync_command.php");
		this.setMethod(BaseSyncTask.HttpMethod.POST);
		
	}
	
	@Override
	protected Bundle parseResponse (ResponseParser parser) throws ResponseException {
		ResponseCode response = parser.getResponseCode();
		if (response != ResponseCode.COMMAND_OK) {
			throw new ResponseException("Server responded with an unexpected response code", response);
		}
		
		// Runs only after the server confirmed the delete; a failed or rejected request leaves the
		// local row in place.
		LogSpotDatabase c = LogSpotDatabase.getInstance(this.getContext()).openWritable();
		c.deletePhoto(this.photoLog.getId());
		c.close();
		
		// Ok, we are done
		return null;
	}
	
	@Override
	protected void writeRequest (OutputStream output, Bundle arguments) throws ErrorCodeException, StatusException {
		
		// The payload is built from the stored PhotoLog; the arguments bundle passed to this
		// method is not used.
		Bundle data = new Bundle();
		
		data.putLong("JsonSerializator.LogId", photoLog.getLogServerId());
		data.putString("JsonSerializator.ServerPath", photoLog.getPath());
		
		
		// Create record object
		SyncSerializer record = null;
		
		try {
			record = new LogJsonWriter(output);
		
			// Begin record
			if (!record.beginRecord()) {
				throw new StatusException(R.string.error_while_sending_request);
			}
			
			// Prepare the delete photo request
			if (!record.writeCommand(CommandType.PHOTO_DELETE, data)) {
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
				record.finish();	// Safely close
			}
		}
	}

}
