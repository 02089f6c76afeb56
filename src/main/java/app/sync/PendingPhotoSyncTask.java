/*
 * Uploads each photo the local database marks as pending, one PhotoSubmitCommand at a time on the
 * calling thread, then returns null.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import com.lornerex.data.PhotoLog;
import com.lornerex.service.RequestResult;

import java.util.List;

import app.cache.LogSpotDatabase;

public class PendingPhotoSyncTask implements RequestResult {
	
	private Context context;
	
	public PendingPhotoSyncTask(Context context) {
		this.context = context;
	}
	
	@Override
	public Bundle execute() {
		
		LogSpotDatabase c = LogSpotDatabase.getInstance(context).openReadable();
		List<PhotoLog> photos = c.getPhotosPendingUpload();
		// The database is closed before uploads start; each submit command opens its own
		// connection when it stores results.
		c.close();
		
		for (PhotoLog p : photos) {
			Bundle data = new Bundle();
			data.putParcelable("com.lornerex.PhotoLog", p);
			PhotoSubmitCommand photoSubmitCommand = new PhotoSubmitCommand(context, data);
			// The result bundle is ignored; an exception thrown here would end the loop for the
			// remaining photos.
			photoSubmitCommand.execute();
		}
		
		return null;
		
	}

}
