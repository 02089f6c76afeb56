/*
 * Uploads one photo: writeRequest loads a scaled copy of the local image file, encodes it as
 * Base64 PNG and sends it with the log's server id as a PHOTO_SUBMIT command. On a COMMAND_OK
 * reply, parseResponse hands the reply's items to addTags, which stores each one as the photo's
 * remote path in the local database.
 */
package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.lornerex.data.PhotoLog;
import com.lornerex.service.RequestResult;
import com.lornerex.utilities.ImageUtils;
import com.lornerex.windsurf.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import app.cache.LogSpotDatabase;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.wind.LogJsonWriter;

public class PhotoSubmitCommand extends BaseSyncTask implements RequestResult {
	
	private PhotoLog photoLog;
	
	// Constructors
	public PhotoSubmitCommand (Context context, Bundle arguments) {
		super(context, arguments);
		
		arguments.setClassLoader(PhotoLog.class.getClassLoader());
		this.photoLog = arguments.getParcelable("com.lornerex.PhotoLog");
		this.setEndpoint("https://www.app-server.example/sync_command.php");
		this.setMethod(BaseSyncTask.HttpMethod.POST);
		
	}
	
	/**
	 * Each item must be a String; all are written against the same local photo id in list order. A
	 * non-String item raises a ResponseException without a message, and the database is closed on
	 * every path.
	 */
	private void addTags (ArrayList<Object> tags) throws ResponseException {

		// Open database
		LogSpotDatabase c = LogSpotDatabase.getInstance(this.getContext()).openWritable();

		try {
			// Loop all records in the response
			for (Object record : tags) {
				// Save it to db
				c.setPhotoRemotePath(this.photoLog.getId(), (String)record);
			}
			
		} catch (ClassCastException exception) {
			throw new ResponseException();
		} finally {
			c.close();
		}
	}
	
	@Override
	protected Bundle parseResponse (ResponseParser parser) throws ResponseException {
		ResponseCode response = parser.getResponseCode();
		if (response != ResponseCode.COMMAND_OK) {
			throw new ResponseException("Server responded with an unexpected response code", response);
		}
		
		// Ok, let's cycle all tags
		try {
			// We have a value
			this.addTags(parser.getItems());
			
			// Ok, we are done
			return null;
		} catch (ResponseException exception) {
			throw exception;
		}
	}
	
	@Override
	protected void writeRequest (OutputStream output, Bundle arguments) throws ErrorCodeException, StatusException {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		String encodedImage = null;
		
		// The numeric arguments are passed to ImageUtils as they stand; a null result skips
		// encoding and leaves data null.
		Bitmap bitmap = ImageUtils.loadScaledBitmap(this.photoLog.getUri().getPath(), 800, true, 1002);
		Bundle data = null;
		
		if (bitmap != null) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			// NO_WRAP keeps the Base64 text on a single line with no line breaks.
			encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
			if (encodedImage != null) {
				data = new Bundle();
				data.putLong("JsonSerializator.LogId", photoLog.getLogServerId());
				data.putString("JsonSerializator.Base64Bitmap", encodedImage);
			}
		}
		
		// With no bitmap or no encoded text, the method returns without writing anything, so the
		// request body stays empty.
		if (data == null) return;
		
		// Create record object
		SyncSerializer record = null;
		
		try {
			record = new LogJsonWriter(output);
		
			// Begin record
			if (!record.beginRecord()) {
				throw new StatusException(R.string.error_while_sending_request);
			}
			
			// Prepare the photo submit command
			if (!record.writeCommand(CommandType.PHOTO_SUBMIT, data)) {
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
