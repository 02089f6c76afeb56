/*
 * Runs a client sync request after setting its last-sync value to 1 and the database's log sync
 * timestamp to 2.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import app.cache.LogSpotDatabase;

public class ResetSyncFlagsCommand extends SyncClientRequest {
	public ResetSyncFlagsCommand (Context context, Bundle arguments) {
		super(context, arguments);
		
		this.setLastSync(1L);
	}
	
	@Override
	public Bundle execute () {
		// Open database
		LogSpotDatabase c = LogSpotDatabase.getInstance(this.getContext()).openWritable();
		// The database is updated and closed before the inherited execute runs.
		c.setLogSyncLastUpdated(2L);
		c.close();
		
		return super.execute();
	}
}
