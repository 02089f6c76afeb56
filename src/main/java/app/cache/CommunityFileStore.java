/*
 * Caches community data as Java-serialized object streams in files obtained from CacheManager.
 * There is one spot file, holding a sync-time long followed by SpotRecord objects, plus one
 * extended-info file and one log file per spot id. Each save method converts sync-layer objects
 * into records and writes them through the shared outputStream field, which it replaces before
 * calling the private write helpers. Reads collect objects until the stream ends and return the
 * list; a missing file, a corrupt stream, other I/O errors or an unresolvable class return null.
 * readSpots sets lastSyncTime from the file header and saveSpots sets it from its argument.
 */
package app.cache;

import android.content.Context;

import app.sync.CommunitySpot;
import app.sync.CommunitySpotPhoto;
import app.sync.CommunityLog;
import app.sync.UserProfile;

import com.lornerex.data.Identifiable;
import com.lornerex.data.PhotoLog;
import com.lornerex.data.PhotoLogBatch;
import com.lornerex.data.PhotoRecord;
import com.lornerex.data.ServerSession;
import com.lornerex.data.SpotRecord;
import com.lornerex.data.TypedEntry;
import com.lornerex.utilities.CacheManager;
import com.lornerex.utilities.CacheManager.CacheFolder;
import com.lornerex.utilities.TimeConstants;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class CommunityFileStore {
	private CacheManager fileManager;
	/**
	 * Replaced by each save method before its loop; the three write helpers write to whichever
	 * stream was opened most recently, so they must not be called before a save has opened one.
	 */
	private ObjectOutputStream outputStream;
	/**
	 * Holds milliseconds, as scaled in saveSpots; getLastSyncTime returns whatever the last
	 * readSpots or saveSpots call stored here.
	 */
	private long lastSyncTime;
	private Context context;
	
	public CommunityFileStore(Context context) {
		fileManager = CacheManager.getInstance(context);
		this.context = context;
	}
	
	/**
	 * Turns an IOException into false so the save loops can record the failure and still reach the
	 * flush and close steps.
	 */
	private boolean writeInfo(TypedEntry info) {
		try {
			outputStream.writeObject(info);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	private boolean writeEntry(ServerSession session) {
		try {
			outputStream.writeObject(session);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	private boolean writeSpot(SpotRecord spot) {
		try {
			outputStream.writeObject(spot);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The loop stops when ObjectInputStream throws EOFException, because the save methods never
	 * write a null terminator, so the EOF branch is the normal way a complete list is returned;
	 * objects that are not SpotRecord are skipped.
	 */
	public ArrayList<Identifiable> readSpots() {
		ArrayList<Identifiable> spots = null;
		
		try {
			File spotFile = fileManager.getCachedFile(CacheFolder.COMMUNITY_SPOT, null, null);
			
			FileInputStream fin = new FileInputStream(spotFile);
			ObjectInputStream ois = new ObjectInputStream(fin);
			spots = new ArrayList<Identifiable>();
			// The header must be read before any object, mirroring saveSpots, which writes the
			// long first; skipping it would make readObject fail on the raw long data.
			lastSyncTime = ois.readLong();
			
			Object obj;
			while ((obj = ois.readObject()) != null) {
				if (obj instanceof SpotRecord) {
					SpotRecord spot = (SpotRecord) obj;
					spots.add(spot);
				}
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (StreamCorruptedException e) {
			return null;
		} catch (EOFException e) {
			// End of the stream
			return spots;
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}	
		return spots;	
	}
	
	/**
	 * Returns every TypedEntry in the spot's file, in file order; for each PhotoRecord it opens
	 * the database, looks up the spot name by the photo's spot id, closes it again, and sets the
	 * name only when one is found.
	 */
	public List<TypedEntry> readExtendedInfo(long spotId) {
		List<TypedEntry> info = null;
		
		try {
			// The spot id is the file key in decimal form, e.g. 42 becomes "42", matching the key
			// used by saveExtendedInfo.
			File spotFile = fileManager.getCachedFile(CacheFolder.COMMUNITY_EXTENDED_INFO, ""+spotId, null);
			
			FileInputStream fin = new FileInputStream(spotFile);
			ObjectInputStream ois = new ObjectInputStream(fin);
			info = new ArrayList<TypedEntry>();
			
			Object obj;
			while ((obj = ois.readObject()) != null) {
				if (obj instanceof TypedEntry) {
					if (obj instanceof PhotoRecord) {
						PhotoRecord photo = (PhotoRecord) obj;
			       		LogSpotDatabase db = LogSpotDatabase.getInstance(context).openReadable();
			       		String spot_name = db.getSpotName(photo.getSpotId());
			       		db.close();
			       		if (spot_name != null)  photo.setSpotName(spot_name);
						
					}
					info.add((TypedEntry) obj);
				}
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (StreamCorruptedException e) {
			return null;
		} catch (EOFException e) {
			// End of the stream
			return info;
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}	
		return info;	
	}
	
	/**
	 * Overwrites the spot's file. UserProfile becomes PhotoRecord, CommunityLog becomes ServerSession
	 * with an empty spot id, and CommunitySpotPhoto becomes a PhotoLogBatch parsed from its path.
	 * Other types are skipped.
	 */
	public boolean saveExtendedInfo(ArrayList<Object> extendedInfo, long spotId) {
		FileOutputStream fos;
		try {
			File spotFile = fileManager.getCachedFile(CacheFolder.COMMUNITY_EXTENDED_INFO, ""+spotId, null);
			fos = new FileOutputStream(spotFile);
			outputStream = new ObjectOutputStream(fos);
			
			// Because result is tested before each write, the first failed write stops all later
			// writes (the helper is no longer called) while the loop still runs to the end and
			// false is returned.
			boolean result = true;
			for (Object info : extendedInfo) {
				if (info instanceof UserProfile) {
					// Convert to record
					if (result && writeInfo(new PhotoRecord((UserProfile) info))) continue;
					else {
						result = false;
					}
				}
				else if (info instanceof CommunityLog) {
					if (result && writeInfo(new ServerSession((CommunityLog) info,""))) continue;
					else {
						result = false;
					}
				} else if (info instanceof CommunitySpotPhoto) {
					// Every photo parsed from one CommunitySpotPhoto path is stored together as a
					// single PhotoLogBatch object rather than one object per photo.
					List<PhotoLog> photos = PhotoLog.parseAll(0L, 0L, ((CommunitySpotPhoto)info).path);
					if (result && writeInfo(new PhotoLogBatch(photos))) continue;
					else {
						result = false;
					}
				}
			}
			// The object stream buffers data, so it is flushed before the file stream is closed; a
			// failure here returns false even when every write succeeded.
			try {
				outputStream.flush();
				fos.close();
			} catch (IOException e) {
				return false;
			}
			return result;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	public long getLastSyncTime() {
		return lastSyncTime;
	}
	
	/**
	 * Writes only CommunityLog items, each tagged with the spot id as a string.
	 */
	public boolean saveLogs(ArrayList<Object> logs, long spotId) {
		FileOutputStream fos;
		try {
			File logFile = fileManager.getCachedFile(CacheFolder.COMMUNITY_LOGS, ""+spotId, null);
			fos = new FileOutputStream(logFile);
			outputStream = new ObjectOutputStream(fos);
			
			// Items other than CommunityLog are ignored, and after the first failed write none of
			// the remaining logs are written.
			boolean result = true;
			for (Object log : logs) {
				if (log instanceof CommunityLog) {
					ServerSession session = new ServerSession((CommunityLog)log,""+spotId);
					if (result && writeEntry(session)) continue;
					else {
						result = false;
					}
				}
			}
			try {
				outputStream.flush();
				fos.close();
			} catch (IOException e) {
				return false;
			}
			return result;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}	
	}
	
	/**
	 * Calls fileManager.clearAll before the spot file is fetched and opened, then writes the
	 * sync-time header followed by one SpotRecord for each CommunitySpot in the list.
	 */
	public boolean saveSpots(ArrayList<Object> spots, long lastSync) {
		FileOutputStream fos;
		try {
			fileManager.clearAll();
			File spotFile = fileManager.getCachedFile(CacheFolder.COMMUNITY_SPOT, null, null);

			fos = new FileOutputStream(spotFile);
			outputStream = new ObjectOutputStream(fos);
			
			// lastSync arrives in seconds and is scaled by TimeConstants.SECOND_MILLIS; the field
			// is set before any write, so it keeps the new value even if the save later returns
			// false.
			lastSyncTime = lastSync * TimeConstants.SECOND_MILLIS;
			
			outputStream.writeLong(lastSyncTime);
			
			boolean result = true;
			for (Object spot : spots) {
				if (spot instanceof CommunitySpot) {
					SpotRecord record = new SpotRecord((CommunitySpot)spot);
					if (result && writeSpot(record)) continue;
					else {
						result = false;
					}
				}
			}
			try {
				outputStream.flush();
				fos.close();
			} catch (IOException e) {
				return false;
			}
			return result;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

}
