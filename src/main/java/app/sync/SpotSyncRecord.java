/*
 * Sync record for a spot, adding its name, locality, coordinates and description to SyncRecord's
 * shared fields.
 */
package app.sync;

import java.io.Serializable;

/**
 * Defaults keep every field non-null, so unset spots serialize as empty strings and 0.
 */
public class SpotSyncRecord extends SyncRecord implements Serializable {
	public String name = "";
	public String locality = "";
	public double latitude = 0;
	public double longitude = 0;
	public String description = "";
}
