/*
 * Works through the photos marked for deletion in LogSpotDatabase. For each photo that has a path
 * it runs a PhotoDeleteCommand on the calling thread; for a photo with no path it deletes the
 * local row itself. It returns no result bundle.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import com.lornerex.data.PhotoLog;
import com.lornerex.service.RequestResult;

import java.util.List;

import app.cache.LogSpotDatabase;

public class PendingPhotoDeleteTask implements RequestResult {
	
	private Context context;
	
	public PendingPhotoDeleteTask(Context context) {
		this.context = context;
	}

	@Override
	public Bundle execute() {
		
		// Pending deletions are read in one pass, and the database is closed before any command
		// runs.
		LogSpotDatabase c = LogSpotDatabase.getInstance(context).openReadable();
		List<PhotoLog>photos = c.getPhotosPendingDelete();
		c.close();
		
		for (PhotoLog p : photos) {
			
			// A photo with a null or empty path has nothing on the server, so its row is deleted
			// locally without a request.
			if (p.getPath() != null && !p.getPath().equals("")) {
				
				// create delete command
				Bundle data = new Bundle();
				// The whole PhotoLog goes to the command in its data bundle, and each command's
				// execute returns before the next photo is handled.
				data.putParcelable("com.lornerex.PhotoLog", p);
				PhotoDeleteCommand photoDeleteCommand = new PhotoDeleteCommand(context, data);
				photoDeleteCommand.execute();
				
			} else {
				// A writable connection is opened and closed separately for each photo without a
				// path.
				c = LogSpotDatabase.getInstance(context).openWritable();
				c.deletePhoto(p.getId());
				c.close();
			}
			
		}
		
		c.close();
		
		return null;
		
	}

}
