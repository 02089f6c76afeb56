/*
 * Stores logs, spots and photos in SQLite and tracks, in the log_sync and spot_sync tables, which
 * local rows still have to reach a server and which are tombstones. The public addSpot, editSpot,
 * removeSpot and deleteLog(long) methods set a sync-pending preference and then write the data row
 * and its sync row in one transaction. Changes from the server come back through applySpotSync and
 * the protected log methods, and each record is first resolved against its local sync row with
 * SyncAction.resolve. Spot stats are recomputed after each log insert, spot insert and log delete.
 * Times are stored divided by TimeConstants.MINUTE_MILLIS and multiplied back when read, and every
 * query needs the database field set by openReadable or openWritable.
 */
package app.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import app.sync.LogSyncRecord;
import app.sync.SpotSyncRecord;
import app.sync.SyncRecord;
import app.sync.SyncAction;
import app.storage.db.LogExtrasDatabase;

import com.lornerex.data.Identifiable;
import com.lornerex.data.LogEntry;
import com.lornerex.data.PhotoLog;
import com.lornerex.data.Spot;
import com.lornerex.utilities.CacheManager;
import com.lornerex.utilities.TimeConstants;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Database abstraction layer for logs, spots, photos and their sync state.
 */
public class LogSpotDatabase  
{
	protected Context context = null;
	protected SQLiteDatabase database = null;
	protected DatabaseHelper dbHelper = null;

	/**
	 * Names of extra columns in tableName; qualifiedColumns adds them, prefixed with that table,
	 * to the log queries.
	 */
	private String[] columns;
	/**
	 * Extra table joined to log through its log_id column; when it is null, logJoinClause and
	 * logSelectColumns add nothing for it.
	 */
	private String tableName;
	/**
	 * Set by the open methods and cleared by close; isOpen reports this flag and does not ask
	 * SQLite.
	 */
	protected boolean open;
	/**
	 * Shared instance handed out by getInstance once the first call has filled it.
	 */
	private static LogSpotDatabase instance = null;
	
	/**
	 * DELETE makes buildSyncValues write deleted = 1, and UPDATE makes it write deleted = 0.
	 */
	private enum SyncOperation{DELETE,UPDATE}; 
	/**
	 * REMOVE makes buildSyncValues write NULL into local_id, and KEEP writes the given local id.
	 */
	private enum LocalIdAction{KEEP,REMOVE};

	
	/**
	 * Only stores its arguments; no database is opened until openReadable or openWritable is
	 * called.
	 */
	protected LogSpotDatabase (Context context, String tableName, String[] columns)
	{
		super();
		this.tableName = tableName;
		this.columns = columns;
		this.context = context;
		open = false;
	}
	

	
	/**
	 * Lazily fills the static instance from LogExtrasDatabase.getInstance on the first call and
	 * returns the same object afterwards, whatever context later calls pass.
	 */
	public static LogSpotDatabase getInstance(Context applicationContext)
	{
		if (instance == null)
			instance = LogExtrasDatabase.getInstance(applicationContext);
		
		return instance;
	}
	
	protected SyncRecord readSyncRecord(Cursor c)
	{
		// Maps the sync columns onto the SyncRecord fields, through which SyncAction.resolve
		// compares records.
		SyncRecord rec = new SyncRecord();
		rec.serverId  = c.getLong (  columnIndex ( c, "server_id" ) );
		rec.localId = c.getLong (  columnIndex( c, "local_id" ) );  			 
	  				
		rec.lastUpdate  = c.getLong (  columnIndex ( c, "last_updated" ) );
		rec.deleted 	  = c.getInt ( columnIndex ( c, "deleted" ) );
		rec.isPrivate 	  = c.getInt ( columnIndex ( c, "private" ) );
		
		return rec;
		
	}
	
	/**
	 * Fills the log fields of an existing record from a cursor built by queryLogSync, where _id is
	 * log._id and spot_id is the log's local spot.
	 */
	protected LogSyncRecord readLogSyncRecord(LogSyncRecord rec, Cursor c)
	{
		rec.localId = c.getLong ( columnIndex ( c, "_id" ) );
		rec.timestamp = c.getLong ( columnIndex ( c, "timestamp" ) );
		rec.score = c.getInt ( columnIndex ( c, "score" ) );
		rec.length = c.getFloat ( columnIndex ( c, "length" ) );
		String comment = c.getString ( columnIndex ( c, "comment" ) );
		// A NULL comment becomes an empty string so that later code never sees null here.
		rec.comment = comment==null?"":comment;
		rec.spotServerId = c.getLong ( columnIndex ( c, "spot_server_id" ) );
		rec.spotClientId = c.getLong ( columnIndex ( c, "spot_id" ) );
		
		return rec;
	}
	
	/**
	 * After this, every surviving sync row has a NULL server_id, so buildStaleFilter selects all
	 * of them for the next upload.
	 */
	public void resetSync()
	{
		resetSyncTable("log_sync");
		resetSyncTable("spot_sync");
	}
	
	/**
	 * Shared by both sync tables; only log_sync has a spot_server_id column, so only that table
	 * has it cleared.
	 */
	private void resetSyncTable(String table)
	{
		ContentValues values = new ContentValues();
		values.putNull("server_id");
		if (table.equals("log_sync"))
			values.putNull("spot_server_id");
		
		// Tombstones (deleted = 1) are dropped first; otherwise they would lose their server id
		// and could no longer be matched to anything on the server.
		database.delete(table, "deleted = 1", null);
		database.update(table, values, null, null);
	}
	
	/**
	 * Reads a cursor from queryLog. The spot's private flag comes from the unaliased private
	 * column, which is spot.private, while the log's own flag arrives as log_private.
	 */
	protected Spot readSpotStats(Spot spot, Cursor c)
	{
		
		spot.setName(c.getString ( columnIndex( c, "name" ) ));
		spot.setAddress (  c.getString (  columnIndex( c, "locality" ) ));	


		spot.setLatitude(c.getDouble(  columnIndex( c, "lat" ) ));
       	spot.setLongitude( c.getDouble(  columnIndex( c, "lon" ) ));		       	
		
		// last_date is stored in MINUTE_MILLIS units, so it is scaled back to milliseconds; a
		// stored 2 becomes 2 * MINUTE_MILLIS.
		long lastDate = c.getLong (  columnIndex ( c, "last_date" ) );
     	spot.setLastVisit ( lastDate * TimeConstants.MINUTE_MILLIS  );
     	
     	spot.setSessionCount(  c.getInt (  columnIndex ( c, "sessions" ) ) );
     	
		// spot_id here is log.spot_id, because spot_stats.spot_id is not among the selected
		// columns.
		spot.setId(   c.getLong (  columnIndex( c, "spot_id" ) ) );
		spot.setPrivate (c.getInt ( columnIndex( c, "private" ) ) == 1);

	   	
		
		return spot;
	}

	
	/**
	 * Builds values that set server_id only, for updates keyed by local_id.
	 */
	private ContentValues serverIdValues(long id)
	{
		ContentValues values =  new ContentValues();
		values.put("server_id", id);
		
		return values;	
	}
	
	/**
	 * Adds the spot's server id next to the log's server id; updateLogSyncIds uses it to store
	 * both after a log upload.
	 */
	private ContentValues buildServerIdValues(long serverId, long serverSpotId)
	{
		ContentValues values = serverIdValues(serverId);
		values.put("spot_server_id", serverSpotId);
		return values ;	
	}
	
	/**
	 * Maps a LogEntry onto the log table's columns. getLength, getScore and getComment must not
	 * return null, and getSpot must have an id.
	 */
	protected static ContentValues buildLogValues(LogEntry log)	
	{
		ContentValues values = new ContentValues();
		values.put ("length", log.getLength().getHours());
		values.put ("score", log.getScore().getPosition());
		values.put ("spot_id", log.getSpot().getId());
		// Integer division truncates: a date of 2.5 * MINUTE_MILLIS is stored as 2 and read back
		// by readLog as 2 * MINUTE_MILLIS.
		values.put ("timestamp", log.getDateMillis()/TimeConstants.MINUTE_MILLIS);
		values.put ("comment", log.getComment().getText());
		// The private column of a log row stores isPrivate(), and readLog reads it back through the
		// log_private alias, so the two must change together.
		values.put("private", log.isPrivate()?1:0);
		return values;
	}
	
	/**
	 * The two flags set the pending state: insertPhoto passes (true, false) for a new local photo,
	 * and insertPhotos passes (false, false) for a photo that is already on the server.
	 */
	private static ContentValues buildPhotoValues(PhotoLog photo, boolean uploadPending, boolean deletePending)
	{
		ContentValues values = new  ContentValues ();
		
		Uri uri = photo.getUri();
		String remotePath = photo.getPath();			
		long logId = photo.getLogId();
		
		// Null path and null uri both become empty strings, so remote_path and local_url are never
		// NULL in rows written here.
		remotePath = remotePath==null?"":remotePath; 

		String uriString = (uri!=null)?uri.toString(): "";
		
		values.put("log_id", logId);
		values.put("local_url", uriString );
		values.put("remote_path",remotePath );
		values.put("upload_pending",uploadPending?1:0);
		values.put("delete_pending",deletePending?1:0);
		

		return values;
		
	}	
	
	/**
	 * Always refreshes dbHelper, but keeps an already open database, even a writable one, instead
	 * of reopening it.
	 */
	public LogSpotDatabase openReadable() 
	{
		dbHelper = DatabaseHelper.getInstance( context ); 
		if(!isOpen())
		{
			database = dbHelper.getReadableDatabase();
			open = true;
		}
		return this;
	}

	/**
	 * Unlike openReadable, this replaces a read-only handle with a writable one.
	 */
	public LogSpotDatabase openWritable()  
	{
		dbHelper = DatabaseHelper.getInstance( context ); 

		if(isOpen())
		{
			// A read-only handle is closed first, so the check below sees the database as closed
			// and opens it writable.
			if(database.isReadOnly())
				close();
		}		
		if(!isOpen())
		{
			database = dbHelper.getWritableDatabase();
			open = true;
		}
		return this;
	}
		
			
	/**
	 * Expects a prior open call, since dbHelper is only assigned in openReadable or openWritable;
	 * afterwards isOpen returns false.
	 */
	public void close() 
	{
		dbHelper.close();
		open = false;
	}
	
	/**
	 * Resets registration and the last sync time, clears the sync tables' server ids and empties
	 * the cache; log, spot and photo rows stay in place.
	 */
	public void clearDatabase()
	{
		UserPrefs prefs = UserPrefs.getInstance(context);
		prefs.setRegistered(false);
		prefs.setLastSync(0L);
		resetSync();
		CacheManager.getInstance(context).clearAll();
	}
	
	/**
	 * Returns the server_id of the sync row for localId, or -1 when there is no such row, because
	 * simpleQueryForLong throws SQLiteDoneException on an empty result.
	 */
	private long findServerId(String syncTable, long localId)
	{
		
	    SQLiteStatement query = database.compileStatement(
		"SELECT server_id FROM "+syncTable+" WHERE local_id = "+localId);

	    // -1 is the not-found value, which callers such as getSpotByServerId and applySpotSync
	    // test with > 0.
	    long value = -1;
	    try
		{
	    	value = query.simpleQueryForLong();
		}
	    catch (SQLiteDoneException ex)
		{
		}
	    query.close();
	    
	    return value;
	}
	
	/**
	 * Mirror of findServerId: maps a server id to the local row id, or -1 when no sync row carries
	 * that server id.
	 */
	private long findLocalId (long serverId, String syncTable)
	{
		
		String selectFrom = "SELECT local_id FROM "+syncTable+" WHERE server_id = "+serverId; 
		
	    SQLiteStatement query = database.compileStatement(selectFrom);

	    long value = -1;
	    try
		{
	    	value = query.simpleQueryForLong();
		}
	    catch (SQLiteDoneException ex)
		{
		}
	    query.close();
	 	
	    return value;
	}	
	
	protected long findLogLocalId (long logServerId)
	{
		return findLocalId(logServerId, "log_sync");
	}
	
	public long findLogServerId (long logClientId)
	{
		return findServerId("log_sync", logClientId);			
	}

	public long findSpotServerId (long spotClientId)
	{
		return findServerId("spot_sync", spotClientId);
	}

	public long findSpotLocalId (long spotServerId)
	{
		return findLocalId(spotServerId, "spot_sync");
	}	
	
	/**
	 * Builds a comma-separated list of the extra columns prefixed with tableName, for example
	 * table x with columns {a, b} gives "x.a, x.b". It expects at least one column and returns an
	 * empty string when either field is null.
	 */
	private String qualifiedColumns()
	{
		String columnString = "";
		
		if (tableName == null || columns == null)
			return columnString;
		
		// Stops one short of the end so the last column is appended without a trailing comma.
		for(int i=0; i<columns.length-1; ++i)
		{
			columnString = columnString + tableName+"."+columns[i]+", ";
		}
		columnString = columnString+tableName+"."+columns[columns.length-1];
		
		return columnString;
	}
		
	/**
	 * Selects one log together with its spot, spot stats and extra-table columns; the result is
	 * read by readLog and readSpotStats.
	 */
	protected Cursor queryLog(long logId)
	{
		String columnString = logSelectColumns();

		String whereClause = "log._id = "+logId;
		
		String sql = buildSelect(columnString, logJoinClause(), whereClause, null);
		return database.rawQuery(sql, null);
	}
	
	/**
	 * The log columns used by the sync query, with the spot's server id taken from log_sync
	 * instead of from the spot tables.
	 */
	private String logSyncColumns()
	{
		return "log._id, log_sync.spot_server_id, log.timestamp, log.score, log.length, log.comment, log.spot_id, "
				+qualifiedColumns();
	}
	
	/**
	 * Returns the log sync rows picked out by buildStaleFilter. log_sync is the left side of both
	 * joins, so a tombstone whose local_id is NULL still shows up, with NULL log columns.
	 */
	protected Cursor queryLogSync(long lastUpdated)
	{
		String columnString = syncColumns("log_sync")+", "+logSyncColumns();  
						
		// buildJoin output starts with a space, so the two joins can be appended directly after
		// "log_sync".
		String join = buildJoin("log_sync", "local_id", tableName, "log_id");
		join = join+buildJoin("log_sync", "local_id", "log", "_id");
		
		String selection = buildStaleFilter("log_sync", lastUpdated);
		
		String sql = buildSelect(columnString, "log_sync"+join, selection, null);
		return database.rawQuery(sql, null);
	}
	
	/**
	 * User-initiated delete: it flags a pending sync and keeps a tombstone in log_sync through
	 * markSyncDeleted.
	 */
	public long deleteLog(long logId)
	{
		setSyncPending(true);
		return deleteLog(logId, true);
	}
	
	/**
	 * Inserts a log and its sync row, refreshes the spot stats and adds photos, all in one
	 * transaction. It returns the new log id, or -1 if any step failed, in which case nothing is
	 * committed.
	 */
	protected long insertLog(long serverId, LogEntry log, long serverTimestamp)
	{
		database.beginTransaction();

		ContentValues values = buildLogValues(log);
		long value = database.insert ("log", null, values);

		if (value > 0)
		{
			long spotId = log.getSpot().getId(); 

			// spot_server_id is looked up from spot_sync; if the spot has no sync row,
			// findServerId gives -1 and that -1 is stored, because only -1015 is skipped.
			ContentValues syncValues = buildSyncValuesWithServerId(value, serverId, findServerId("spot_sync", spotId),
					serverTimestamp, SyncOperation.UPDATE, log.isPrivate(), LocalIdAction.KEEP);
		
			boolean success = false;
			
			// A positive serverId means the log came from the server, so an existing sync row with
			// that server id is reused instead of adding a second row.
			if (serverId >0)
			{
		    	SQLiteStatement query = database.compileStatement(
		    			"SELECT COUNT(*)  FROM log_sync WHERE server_id = "+serverId);
		    	
		    	success = query.simpleQueryForLong() > 0? true:false;
		    	query.close();

			}
			
			// Updating by server_id points the existing sync row at the newly inserted local log
			// id.
			if (success)
			{// update row in sync table
				  String whereClause = "server_id = "+serverId;
				  success =  database.update("log_sync", syncValues , whereClause, null) > 0;
			}
			else
			{// insert row in sync table
				success = database.insert ("log_sync", null, syncValues) > 0;
			}
			
			// upsertSpotStats must return a positive row id or count; a 0 or -1 from it rolls back
			// the whole insert.
			if (success && upsertSpotStats(spotId) > 0)
			{
				 List<PhotoLog> photos = log.getPhotoLogs();
						
				 // Server logs only carry remote paths, so their photo rows are rebuilt without
				 // pending flags, while local photos are inserted as upload pending.
				 if (serverId > 0)
				 {
					 replacePhotos(value, photos);						 
				 }
				 else
				 {
					 insertLogPhotos(photos, value);						 
				 }
				 
				 database.setTransactionSuccessful();
			}
			else
				value = -1;
		}
		database.endTransaction();
		
		return value;
	
	}
	
	/**
	 * Stores the server ids returned after a log upload on the sync row whose local_id is logId;
	 * true if a row was updated.
	 */
	protected boolean updateLogSync(long logId, long serverId,	long serverSpotId)
	{
		return updateLogSyncIds(logId, serverId, serverSpotId);
	}
	
	private boolean updateLogSyncIds(long logId, long serverId, long serverSpotId)
	{
		ContentValues values = buildServerIdValues(serverId, serverSpotId);
		String whereClause = "local_id = "+logId;
		
		return database.update("log_sync", values , whereClause, null) > 0; 
	}
	
	/**
	 * Updates the log row and then its sync row, and commits only when both updates hit a row.
	 * Photo changes run before endTransaction, so they commit together with the row updates.
	 */
	protected boolean updateLog(long logId, long serverId, long serverSpotId, LogEntry log, long lastUpdate)
	{
		database.beginTransaction();

		boolean value = false;

		ContentValues values = buildLogValues(log);
		
		String whereClause = "_id="+logId;
		int result =  database.update("log", values , whereClause, null); 
		
		if (result > 0)
		{
			value = true;
		}
		
		// The sync row is rewritten with the given server ids and lastUpdate; a lastUpdate of 0
		// stamps the current minute.
		if (value)
		{
			ContentValues syncValues = buildSyncValuesWithServerId(logId, serverId, serverSpotId, lastUpdate,
					SyncOperation.UPDATE, log.isPrivate(), LocalIdAction.KEEP);
			
			whereClause = "local_id = "+logId;
			value =  database.update ("log_sync", syncValues, whereClause, null) > 0;
		}

		// Server logs reconcile photos by remote path; local edits compare PhotoLog objects and
		// mark removed ones for deletion.
		if (value)
		{
			database.setTransactionSuccessful();
			 List<PhotoLog> photos = log.getPhotoLogs();
			 
			 if (serverId > 0)
			 {
				 syncPhotos(logId, photos);						 
			 }
			 else
			 {
				 syncLocalPhotos(logId, photos);						 
			 }
		}
		
		database.endTransaction();

		return value;
	}
	
	/**
	 * Values for one spot_stats row; lastDate is in the same stored minute units as log.timestamp.
	 */
	private static ContentValues buildSpotStatsValues(long spotId, long lastDate, long sessions)
	{
		ContentValues statsValues = new ContentValues ();
		
		statsValues.put("spot_id" , spotId);            
		statsValues.put("last_date" ,  lastDate);
		statsValues.put("sessions" , sessions);
		
		return statsValues ;
		
	}
	
	/**
	 * Maps a Spot onto the spot table; notes go into description, and private is stored as 1 or 0.
	 */
	private static ContentValues buildSpotValues(Spot spot)
	{
		ContentValues spotValues = new ContentValues ();
		
		spotValues.put("name",spot.getName() );
		spotValues.put("lat",spot.getLatitude() );
		spotValues.put("lon",spot.getLongitude());
		spotValues.put("locality",spot.getAddress() );
		spotValues.put("description", spot.getNotes());
		spotValues.put("private", spot.isPrivate()?1:0);

		return spotValues;
	}

	/**
	 * Same as buildSyncValues, plus spot_server_id for the log sync table unless serverSpotId is
	 * -1015.
	 */
	private ContentValues buildSyncValuesWithServerId(long localId, long serverId, long serverSpotId, long lastUpdate, SyncOperation op, boolean privat, LocalIdAction localIdAction)
	{
		ContentValues values = buildSyncValues(localId, serverId, lastUpdate,  op,  privat, localIdAction);
		// Any other value is written as is, including -1 from a failed findServerId.
		if (serverSpotId != -1015)
			values.put("spot_server_id", serverSpotId);			
		
		return values;
	}

	/**
	 * Builds one sync row. Together with the op and localIdAction flags, this decides whether the
	 * row is live, a tombstone, or a tombstone detached from its local row.
	 */
	private ContentValues buildSyncValues(long localId, long serverId, long lastUpdate, SyncOperation action, boolean privat, LocalIdAction localIdAction)
	{
		ContentValues values = new ContentValues();
		// A lastUpdate of 0 stamps the row with the current minute, so a local edit is newer than
		// any earlier lastUpdated and is picked up by buildStaleFilter.
		values.put ("last_updated", lastUpdate == 0? now(): lastUpdate);
		values.put("deleted", action==SyncOperation.DELETE?1:0);
		// -1015 leaves the server id untouched
		if (serverId != -1015)
			values.put("server_id", serverId);			
		// A detached tombstone no longer matches findByLocalId, so it is found only through its
		// server id.
		if(localIdAction == LocalIdAction.REMOVE)
			values.putNull("local_id");		
		else
			values.put("local_id", localId);			
		values.put ("private", privat?1:0);

		return values;
	}
		
	/**
	 * Inserts a spot, its sync row and its stats row in one transaction and returns the id from
	 * the spot insert. The sync and stats writes only commit when both succeed.
	 */
	private long insertSpot(long serverId, Spot spot, long serverTimestamp)
	{
		database.beginTransaction();

		ContentValues spotValues = buildSpotValues(spot);
		
		long value = database.insert ( "spot", null, spotValues);

		if (value >0)
		{
			// A serverId of 0, as passed by addSpot, is stored as is and counts as unsent in
			// buildStaleFilter.
			ContentValues syncValues = buildSyncValues(value, serverId, serverTimestamp, SyncOperation.UPDATE, spot.isPrivate(), LocalIdAction.KEEP);
			
			boolean success = false;
			
			if (serverId >0)
			{
		    	SQLiteStatement query = database.compileStatement(
		    			"SELECT COUNT(*)  FROM spot_sync WHERE server_id = "+serverId);
		    	
		    	success = query.simpleQueryForLong() > 0? true:false;
		    	query.close();

			}
			
			if (success)
			{// update
				  String whereClause = "server_id = "+serverId;
				  success =  database.update("spot_sync", syncValues , whereClause, null) > 0;
			}
			else
			{// insert row in sync table
				success = database.insert ("spot_sync", null, syncValues) > 0;
			}

			// A new spot has no logs yet, so this creates its stats row with last_date 0 and
			// sessions 0.
			if (success && upsertSpotStats(value) > 0)
			{
				database.setTransactionSuccessful();
			}
		}
		database.endTransaction();
		
		return value;
	
	}
		
	/**
	 * Selects sync rows that were never acknowledged by the server or were changed after
	 * lastUpdated. For example, with lastUpdated 100, a row with server_id 5 and last_updated 101
	 * matches, and one with last_updated 100 does not.
	 */
	private static String buildStaleFilter(String tableName, long lastUpdated)
	{
		
		// The OR is not parenthesised, so this string must stay the whole WHERE clause. Wrap it in
		// parentheses before ANDing any further condition onto it.
		// New local rows are written with server_id 0, so they count as unsent like NULL ones.
		return tableName+".server_id IS NULL OR "+tableName+".server_id = 0 OR "+tableName+".last_updated > "+lastUpdated;
	}
	
	/**
	 * Collects the spot sync rows to upload, with their spot details. The LEFT JOIN from spot_sync
	 * keeps tombstones whose spot row is gone; their detail columns are NULL.
	 */
	public ArrayList< SpotSyncRecord > getSpotChanges(long lastUpdated)
	{
		ArrayList< SpotSyncRecord > spots = new  ArrayList< SpotSyncRecord >();
		
		String columnString = syncColumns("spot_sync")+", "+spotDetailColumns();
		
		String join = buildJoin("spot_sync", "local_id", "spot", "_id");
		
		String selection = buildStaleFilter("spot_sync", lastUpdated);

	    String sql = buildSelect(columnString, "spot_sync"+join, selection, null);

		Cursor cursor = database.rawQuery(sql, null); 
		if (cursor.moveToFirst())
		{
			do 
			{
				SpotSyncRecord rec = new  SpotSyncRecord();
				rec.serverId  = cursor.getLong (  columnIndex ( cursor, "server_id"));
				rec.localId = cursor.getLong (  columnIndex( cursor, "local_id" ) );  				 
					  				
				rec.lastUpdate  = cursor.getLong (  columnIndex ( cursor, "last_updated" ) );

				rec.deleted 	  = cursor.getInt ( columnIndex ( cursor, "deleted" ) );
				rec.isPrivate 	  = cursor.getInt ( columnIndex ( cursor, "private" ) );
						
				String name = cursor.getString ( columnIndex( cursor, "name" ) );
				// name and locality fall back to empty strings, but description is copied as is
				// and may be null.
				rec.name = name==null?"":name;
		
				rec.locality =  cursor.getString (  columnIndex( cursor, "locality" ) );		
				rec.locality =  rec.locality==null?"":rec.locality;
	
		
				rec.latitude = cursor.getDouble(  columnIndex( cursor, "lat" ) );
				rec.longitude = cursor.getDouble(  columnIndex( cursor, "lon" ) );
				rec.description = cursor.getString ( columnIndex( cursor, "description" ) );			
				spots.add(rec);
				
			} 
			while (cursor.moveToNext());
		}
		cursor.close();	
	
		return spots; 
	}

	
	/**
	 * Stores the server id after the server acknowledged a created spot.
	 */
	private boolean updateSpotServerId(long spotId, long serverId)
	{
		return updateServerId(spotId, serverId, "spot_sync");
	}	
	
	private boolean updateServerId(long localId, long serverId, String table)
	{
		ContentValues values = serverIdValues(serverId);
	
		String whereClause = "local_id = "+localId;
	  
		return database.update(table, values , whereClause, null) > 0;
	}	
	
	
	/**
	 * Deletes a spot only if no log references it, and returns -1 otherwise. With userEvent true
	 * the sync row becomes a tombstone first, and the delete commits only when a spot row was
	 * removed.
	 */
	private long deleteSpot (long spotId, boolean userEvent)
	{
		boolean noLogs = hasNoLogs(spotId);
		
		long value = -1;
		if (noLogs)
		{
			database.beginTransaction();
			boolean success = true;
			
			// Deletes that come from the server pass false, so no tombstone is written that would
			// be sent back.
			if (userEvent)
				success = markSyncDeleted("spot_sync", spotId);
			
			if (success)
			{				
				value = database.delete ("spot", "_id=" +spotId, null);
			
				if (value > 0)
					database.setTransactionSuccessful();
			}
			database.endTransaction();
		}
		
		return value;
	}
	
	
	private boolean deleteSpotSync (long serverId)
	{
		return deleteByServerId (serverId, "spot_sync");		
	}


	
	/**
	 * Stores the flag in UserPrefs; every public user edit calls this with true before writing.
	 */
	private void setSyncPending(boolean state)
	{
		UserPrefs prefs = UserPrefs.getInstance(context);
		prefs.setSyncPending( state);
	}
	
	public boolean editSpot(long spotId, Spot spot)
	{
		setSyncPending(true);

		// -1015 keeps the stored server id, and lastUpdate 0 makes last_updated the current minute,
		// which flags the spot for upload.
		return updateSpot( spotId, -1015, spot, 0);
	}
	
	/**
	 * Updates the spot row and then its sync row by local id, and commits only when both match a
	 * row. Pass -1015 as serverId to keep the stored server id, and 0 as lastUpdate to stamp the
	 * current minute.
	 */
	private boolean updateSpot(long spotId, long serverId, Spot spot, long lastUpdate)
	{
		database.beginTransaction();
		boolean value = false;

		ContentValues values = buildSpotValues (spot);

		String whereClause =  "_id="+spotId;
		
		int result =  database.update("spot", values , whereClause, null); 
		
		if (result > 0)
		{// update sync table
			ContentValues syncValues = buildSyncValues(spotId, serverId, lastUpdate, SyncOperation.UPDATE, spot.isPrivate(), LocalIdAction.KEEP);
			
			whereClause = "local_id = "+spotId;
			result =  database.update("spot_sync", syncValues , whereClause, null);
			
			if (result > 0)
				value = true;
			
		}
		else value = false;
		
		if (value)
			database.setTransactionSuccessful();

			
		database.endTransaction();

		return value;
	}
	
	/**
	 * Turns the sync row of localId into a tombstone with deleted = 1, private 0 and the current
	 * minute. If the server already knows the row (server id > 0), local_id is nulled so the row
	 * outlives the deleted data row.
	 */
	private boolean markSyncDeleted (String 	table_name, long localId)
	{ 		
		long serverId = findServerId (table_name, localId);
		
		boolean success = false;
		
		// The server id just read is written back unchanged, and a missing row makes the update
		// below match nothing, so success is false.
		ContentValues values = buildSyncValues(localId, serverId, 0, SyncOperation.DELETE, false, (serverId > 0? LocalIdAction.REMOVE:LocalIdAction.KEEP));
		String whereClause = "local_id = "+localId;
		
		success =  database.update(table_name, values , whereClause, null) > 0;
		
		return success;
	}

	/**
	 * User-initiated delete; it returns -1 when the spot still has logs.
	 */
	public long removeSpot(long spotId)
	{
		setSyncPending(true);
		return deleteSpot(spotId, true);
	}

	/**
	 * Returns null unless serverSpotId is positive and maps to a local spot.
	 */
	public String getSpotName(long serverSpotId)
	{
		String name = null;
		
		Spot spot = null;
		
		if (serverSpotId > 0)
		{
			spot = getSpotByServerId (serverSpotId);
			
			if (spot != null)
				return spot.getName();
		}
		
		return name;
	}
	
	/**
	 * Latest log time in milliseconds; the catch keeps 0 when the query yields no row.
	 */
	public long maxLogTimestamp()
	{
		long maxTimestamp = 0;
		SQLiteStatement query = database.compileStatement(
				"SELECT MAX(timestamp) FROM log");

		try
		{
    		maxTimestamp =  query.simpleQueryForLong ();
		}
		catch (SQLiteDoneException ex)
		{
		}
		query.close();
		// Stored minute units are scaled back to milliseconds, as in readLog.
		return maxTimestamp * TimeConstants.MINUTE_MILLIS;
	}

	/**
	 * Earliest log time in milliseconds, built the same way as maxLogTimestamp.
	 */
	public long minLogTimestamp()
	{
		long minTimestamp = 0;
		SQLiteStatement query = database.compileStatement(
				"SELECT MIN(timestamp) FROM log");

		try
		{
    		minTimestamp =  query.simpleQueryForLong ();
		}
		catch (SQLiteDoneException ex)
		{
		}
		query.close();
		return minTimestamp*TimeConstants.MINUTE_MILLIS;
	}

	/**
	 * Counts every spot row, including spots whose sync rows are marked deleted.
	 */
	public long countSpots()
	{
		return DatabaseUtils.queryNumEntries(database, "spot");
	}

	/**
	 * Creates a user spot with server_id 0 and the current minute as last_updated, so the next
	 * sync uploads it; it returns the new row id.
	 */
	public long addSpot(Spot spot )
	{
		setSyncPending(true);

		long spotId = insertSpot(0, spot, 0);
		
		return spotId;
	}

	/**
	 * Never returns null: a missing id gives an empty LogEntry with no spot set.
	 */
	public LogEntry getLog (long logId)
	{
		Cursor cursor = queryLog(logId);
		LogEntry log = new LogEntry();
		
		// The same cursor row holds both log and spot columns, so readLog and readSpotStats read
		// from it in turn.
		if (cursor.moveToFirst())
		{
			readLog (log, cursor)    ;
			
			Spot spot = new Spot();
		
			readSpotStats (spot, cursor);
		
			log.setSpot( spot);
						
		}
		cursor.close();
		
		return log ;
	}

	/**
	 * The log's private flag is read through the log_private alias, because the plain private
	 * column in this cursor belongs to spot.
	 */
	protected void readLog (LogEntry log, Cursor cursor)
	{			
			log.setId( cursor.getLong (  columnIndex( cursor, "_id" ) ));
    		log.setDateMillis (cursor.getLong (  columnIndex( cursor, "timestamp" ) ) * TimeConstants.MINUTE_MILLIS);
    		log.setScore( cursor.getInt (  columnIndex( cursor,  "score" ) ) );  
    		log.setLength( cursor.getFloat (  columnIndex ( cursor,    "length" ) ));
    		log.setComment( cursor.getString (  columnIndex( cursor, "comment" ) ));

    		log.setPrivate( cursor.getInt (  columnIndex( cursor, "log_private" ) ) == 1);

		
	}

	/**
	 * All spots, newest row id first, with the stats columns from the LEFT JOIN in spotTable.
	 */
	private Cursor querySpots()
	{
		String columnString = spotSelectColumns();

	    String sql = buildSelect(columnString, spotTable(), null, "spot._id DESC");
	    
		return database.rawQuery(sql, null);
	}	


	/**
	 * At most one row, since spot._id is the key and spot_stats is joined on spot_id.
	 */
	private Cursor querySpot(long id)
	{
		String sql = buildSelect(spotSelectColumns(), spotTable(), "spot._id = "+id, null);
		return database.rawQuery(sql, null);
	}
	
	/**
	 * Returns an empty Spot, not null, when the id is not found.
	 */
	public Spot getSpot(long id)
	{
		Cursor cursor = querySpot(id);
		Spot spot = new Spot();
		
		if (cursor.moveToFirst())
		{
			readSpotDetails(spot, cursor);			
		}
		
		cursor.close();
		return spot;
	}
	
	/**
	 * Removes the photo row directly without marking it delete pending; the return value is the
	 * number of rows deleted.
	 */
	public int deletePhoto (long photoId)
	{
		return database.delete("photo", "_id = "+photoId, null);
	}
	


	/**
	 * Recomputes the stats row of one spot from its logs and inserts or updates it. It returns the
	 * insert row id, -1 on a failed insert, or the update count; callers treat only a positive
	 * result as success.
	 */
	private long upsertSpotStats (long spotId)
    {
    	Cursor spotStatsCursor = 		   
 				   database.query("spot_stats", DatabaseHelper.SPOT_STATS_COLUMNS, "spot_id=" + spotId, null,
 				   null, null, null);
    	
	    	   // Both values are computed before the write, so the stats follow the current log
	    	   // rows, for example after deleteLog removed one.
	    	   ContentValues values = buildSpotStatsValues(spotId, latestLogTimestamp(spotId ),
	 					countLogsForSpot(spotId));
	 			
	 			   long result = -1;
	 			  
	 			   // An empty cursor means the spot has no stats row yet.
	 			   if (spotStatsCursor.moveToFirst()== false )
	 			   {//insert
	 				  result = database.insert("spot_stats", null, values);
	 				 
	 			   }
	 			   else
	 			   {//update
	 				  String whereClause = "spot_id = "+spotId;
	 				  result =  database.update("spot_stats", values , whereClause, null);
	 				 
	 			   }
	 			   
	 			  spotStatsCursor.close();
	 			  return result;
    }
    
    /**
     * Returns the newest stored timestamp of the spot's logs in minute units, or 0 when the spot
     * has none.
     */
    private long latestLogTimestamp (long spotId)
	{
		long timestamp = 0;
		
		String sql = "SELECT timestamp FROM log WHERE spot_id="+spotId+" ORDER BY timestamp DESC LIMIT 1";
	
		Cursor c = database.rawQuery(sql, null);

		if (c.moveToFirst())
	   	  {
				timestamp  = c.getLong ( 0 ); 

	   	  }
		c.close();
		
		return timestamp;
	}
    
    /**
     * Number of logs for the spot, stored as its session count.
     */
    private int countLogsForSpot(long spotId)
    {
    	
		int count = 0;
		
		String sqlMax= "SELECT COUNT(_id) FROM log WHERE spot_id = "+spotId;
		
		Cursor c = database.rawQuery(sqlMax, null);

		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();
		return count;
    }
    
    /**
     * Current time in the same minute units as last_updated, so it can be compared with server
     * timestamps and with buildStaleFilter's lastUpdated.
     */
    private long now()
    {
    	return new GregorianCalendar().getTimeInMillis()/TimeConstants.MINUTE_MILLIS;
    }
	
	/**
	 * Compares the stored, not-yet-deleted photos with the edited list through PhotoLog equality.
	 * New photos are inserted as upload pending and dropped ones are marked delete pending.
	 */
	private void syncLocalPhotos(long logId, List<PhotoLog> newPhotos)
	{
		List<PhotoLog> existingPhotos = getPhotosForLog(logId);

		// The insert list is the new list minus the existing photos, and the delete list below is
		// the existing photos minus the new list.
		List<PhotoLog> photosToInsert =  new ArrayList<PhotoLog> (newPhotos);
		
		photosToInsert.removeAll(existingPhotos);
		
		insertLogPhotos(photosToInsert, logId);
		
		List<PhotoLog> photosToDelete =  new ArrayList<PhotoLog> (existingPhotos);

		photosToDelete.removeAll(newPhotos);
		
		markPhotosDeleted(photosToDelete);			
		
		// Rows that were still upload pending when marked can be removed at once; the others stay
		// for getPhotosPendingDelete.
		if (photosToDelete.size() > 0)
			deletePendingPhotos();
		
	}

	/**
	 * Removes photos that were dropped while still waiting for upload, that is, rows with both
	 * flags set.
	 */
	private int deletePendingPhotos ()
	{
		return database.delete("photo", "delete_pending = 1 AND upload_pending = 1", null);
	}
	
	/**
	 * Photos marked for deletion, each with its log's server id from log_sync. Columns are read by
	 * position in the order of the columns string.
	 */
	public List<PhotoLog> getPhotosPendingDelete()
	{
		List<PhotoLog> photos =  new ArrayList<PhotoLog>();
		
		String columns = "photo._id, server_id, log_id, local_url, remote_path";
		
		String selection = "delete_pending= 1";			
		// Joining photo.log_id to log_sync.local_id is what supplies server_id as the log's server
		// id.
		String table =  "photo"+buildJoin("photo", "log_id", "log_sync", "local_id");
		
		
		String sql = buildSelect(columns, table, selection, null);
		
		Cursor c =  database.rawQuery(sql, null);
		if(c.moveToFirst())
		{
			do 
			{
				PhotoLog photo = new PhotoLog();
				photo.setId (c.getLong(0));//_id
				photo.setLogServerId (c.getLong(1));//server id of the log
				photo.setLogId (c.getLong(2));//log 
				
				photo.setUri(Uri.parse(c.getString(3)));/*local uri*/
				photo.setPath( c.getString (4));/*remote path*/
				
				photos.add (photo);
				}
			while(c.moveToNext());
		}
		c.close();
		
		return photos;
	}

	/**
	 * Same shape as getPhotosPendingDelete, but it skips photos that have also been marked for
	 * deletion.
	 */
	public List<PhotoLog> getPhotosPendingUpload()
	{
		List<PhotoLog> photos =  new ArrayList<PhotoLog>();
		
		String columns = "photo._id, server_id, log_id, local_url, remote_path";
		
		String selection = "upload_pending= 1 AND delete_pending = 0";
		String table =  "photo"+buildJoin("photo", "log_id", "log_sync", "local_id");

		String sql = buildSelect(columns, table, selection, null);
		
		Cursor c =  database.rawQuery(sql, null);
		
		if(c.moveToFirst())
		{
			do 
			{
				PhotoLog photo = new PhotoLog();
				photo.setId (c.getLong(0));//_id
				photo.setLogServerId (c.getLong(1));//server id of the log
				photo.setLogId (c.getLong(2));//log 
				
				photo.setUri(Uri.parse(c.getString(3)));/*local uri*/
				photo.setPath( c.getString (4));/*remote path*/
				photos.add (photo);
				}
			while(c.moveToNext());
		}
		c.close();
		
		return photos;
	}

	/**
	 * Deletes the log's photo rows whose remote path is in the list, skipping null and empty
	 * names; the path is passed as a bound argument.
	 */
	private void deletePhotos(long logId, List<String> remotePaths)
	{
		for (String photoName : remotePaths)
		{
			if (photoName != null && !photoName.equals(""))
			{
				String whereClause = "log_id = "+logId+" AND remote_path = ?";
			
				database.delete ("photo", whereClause, new String[] { photoName });		
			}
		}
		
	}

	/**
	 * Photos of a log that are not marked for deletion, read by column position.
	 */
	protected List<PhotoLog> getPhotosForLog(long logId)
	{
		List<PhotoLog> photos =  new ArrayList<PhotoLog>();
		
   		// Rows already marked delete pending are excluded, so syncLocalPhotos does not treat them as
   		// existing photos. The column indexes follow the order of DatabaseHelper.PHOTO_COLUMNS.
   		Cursor c =  database.query 
   			    ("photo", DatabaseHelper.PHOTO_COLUMNS, "log_id="+logId+" AND delete_pending= 0", null, null, null, null);

		if (c.moveToFirst())
			do 
			{
				PhotoLog photo = new PhotoLog();
				photo.setId (c.getLong(0));//_id
				photo.setUri(Uri.parse(c.getString(2)));//uri
				photo.setLogId (c.getLong(1));//log
				photo.setPath( c.getString (3));//remote path
				photos.add (photo);
			    }
			while(c.moveToNext());
   		c.close();
   			
		return photos;
	}
	
	/**
	 * Only sets delete_pending on each photo; rows are removed later by deletePendingPhotos or by
	 * the sync code.
	 */
	private void markPhotosDeleted(List<PhotoLog> photosToDelete)
	{
		for (PhotoLog photo : photosToDelete)
		{
			this.markPhotoDeletePending(photo.getId());
			
		}
	}
	
	/**
	 * Returns the number of photo rows updated, which is 0 for an unknown id.
	 */
	public int markPhotoDeletePending (long photoId)
	{
		ContentValues values = new ContentValues();
		values.put ("delete_pending", 1);
		
		String	 	whereClause = "_id="+photoId;
					
		return database.update ( "photo", values, whereClause, null);
	}
	
	public long insertPhoto (PhotoLog photo, long logId)	
	{
		//creates the photo database entry and sets it as new, and not marked for deletion
		photo.setLogId(logId);
		ContentValues values = buildPhotoValues(photo, true, false);		
		
		return database.insert ("photo", null, values);		
	}
	
	/**
	 * Records the local copy of a photo and clears both pending flags, so it drops out of both
	 * pending queries.
	 */
	public int setPhotoLocalUrl (long photoId, Uri localUrl)
	{
		ContentValues values = new ContentValues();
		values.put ("local_url", localUrl.toString());
		values.put ("delete_pending", 0);
		values.put ("upload_pending", 0);
		
		String whereClause = "_id="+photoId;
		
		int result = database.update ("photo", values, whereClause, null);
		
		return result;
						
	}
	
	/**
	 * Records the uploaded path and clears both pending flags.
	 */
	public int setPhotoRemotePath (long photoId, String remotePath)	
	{
		ContentValues values = new ContentValues();
		
		values.put ("remote_path", remotePath);
		values.put ("delete_pending", 0);
		values.put ("upload_pending", 0);
		
		String whereClause = "_id="+photoId;
		
		return database.update ("photo", values, whereClause, null);
	}

	/**
	 * Each photo gets logId written into it by insertPhoto before insertion.
	 */
	private void insertLogPhotos(List<PhotoLog> photos, long logId)
	{
		for (PhotoLog lp:photos)
		{			
			insertPhoto ( lp, logId);
		}
	}	
	
	/**
	 * Used for server logs: every photo row of the log is dropped and rebuilt from the server's
	 * remote paths with an empty local_url and no pending flags.
	 */
	private void replacePhotos(long logId, List<PhotoLog> photos)
	{

		//delete all photos for this log
		database.delete ("photo", "log_id="+logId, null);
		
		for (PhotoLog photo : photos)
		{
   		    // The photo's uri is not kept here, so a local copy has to be recorded again through
   		    // setPhotoLocalUrl.
   		    ContentValues values = new  ContentValues ();
   		    values.put("log_id", logId);
   		    values.put("remote_path", photo.getPath());
   		    values.put("local_url", "");
   		    values.put("delete_pending", 0);
   		    values.put("upload_pending", 0);
   		    database.insert("photo", null , values);
		}
	}
	

	/**
	 * Reconciles server photos by remote path strings: paths that are new are inserted and paths
	 * no longer listed are deleted outright.
	 */
	private void syncPhotos(long logId, List<PhotoLog> newPhotos)
	{
		List<String> existingPhotos = readRemotePaths(logId);

		List<String> newRemotePaths = new ArrayList<String> ();

		
		for (PhotoLog photo : newPhotos)
		{
			newRemotePaths.add(photo.getPath()); 
		}
		
		// removeAll on strings uses equals, so, for example, existing [a, b] and new [b, c] give
		// inserts [c] and deletes [a].
		List<String> photosToInsert =  new ArrayList<String> (newRemotePaths);
		
		photosToInsert.removeAll(existingPhotos);		
		insertPhotos(logId, photosToInsert);
		
		List<String> photosToDelete =  new ArrayList<String> (existingPhotos);
		photosToDelete.removeAll(newRemotePaths);
		
		deletePhotos(logId, photosToDelete);
		
	}
	/**
	 * Reads every remote path of the log, including rows marked delete pending.
	 */
	private List<String> readRemotePaths(long logId)
	{
		List<String> paths= new  ArrayList<String> ();
		
   		Cursor c =  database.query 
   			    ("photo", new String [] { "remote_path" }, "log_id="+logId, null, null, null, null);

   		if(c.moveToFirst())
   		{
   			do 
   			{
   					paths.add (c.getString(0));//remote path
   			} while(c.moveToNext());
   		}
   		c.close();
   			
		return paths;
				
	}


	/**
	 * Adds a row for each non-empty remote path, with no pending flags and an empty local_url.
	 */
	private void insertPhotos(long logId, List<String> photosToInsert)
	{
		for (String photoName : photosToInsert)
		{
		if (photoName != null && !photoName.equals(""))
			{
		    PhotoLog photo = new PhotoLog();
		    photo.setLogId(logId);
		    photo.setPath(photoName);
		    ContentValues values = buildPhotoValues(photo, false, false);
		    database.insert("photo", null , values);
			}
		}
		
	}
	
	/**
	 * Drops a log sync row by server id, for example a tombstone once the server confirms the
	 * delete; true if any row was deleted.
	 */
	protected boolean deleteLogSync (long serverId)
	{
		return deleteByServerId (serverId, "log_sync");		
	}
	
	/**
	 * Deletes every row of the table with that server id and reports whether at least one went.
	 */
	private boolean deleteByServerId(long serverId, String table)
	{
		return database.delete (table, "server_id = "+serverId, null) > 0;
	}

	/**
	 * Deletes a log and its photos, optionally leaves a tombstone, and refreshes the spot stats,
	 * all in one transaction. It returns the number of log rows deleted, or -1 when marking the
	 * tombstone failed.
	 */
	protected long deleteLog (long logId, boolean userEvent)
	{
		// The spot id is read before deleting, since upsertSpotStats needs it afterwards.
		long spotId = getLog (logId).getSpot().getId();
		
		database.beginTransaction();

		// Photo rows are deleted outright, not marked delete pending.
		database.delete ("photo", "log_id = "+logId, null);
		
		long value = -1;
		boolean success = true;
		
		if (userEvent)
			success = markSyncDeleted("log_sync", logId);
		
		if (success)
		{
			value =  database.delete ("log", "_id="+logId, null);
		}
		
		// Committing needs both a deleted log row and a successful stats refresh; otherwise the
		// photo and sync changes roll back too.
		if (value > 0 && upsertSpotStats(spotId) > 0)
		{
			database.setTransactionSuccessful();
		}
		database.endTransaction();
		
		return value;
	}	
	
	/**
	 * All logs with spot and extra columns, newest first; log._id breaks ties between logs stored
	 * with the same minute.
	 */
	protected Cursor queryLogs()
	{
		String sql = buildSelect(logSelectColumns(),
				logJoinClause(), null, orderByTimeDesc());
		
		return database.rawQuery(sql, null);
	}
	
	/**
	 * Overwrites last_updated on every log sync row, which removes acknowledged rows from the next
	 * buildStaleFilter result until they change again.
	 */
	public void setLogSyncLastUpdated(long lastUpdated)
	{
		ContentValues values = new ContentValues();
		values.put("last_updated", lastUpdated);
		database.update("log_sync", values, null, null);
	}
	
	/**
	 * Reflects only this object's flag, which close resets even though the helper is shared.
	 */
	public boolean isOpen()
   	{
   	   return (open);
   	}
      /**
       * True when no log row references the spot; deleteSpot relies on it so that spots in use are
       * never deleted.
       */
      public boolean hasNoLogs(long spotId)  
   	{ 

   	   boolean returnValue = false;
   		
   	   Cursor aLogCursor = 
   		   database.query("log", new String []{ "_id" }, "spot_id=" + spotId , null,
   				   null, null, null);
   	   
   	   if (aLogCursor.moveToFirst() == false )
   	   {
   	      aLogCursor.close();
   	      returnValue = true;
   	   }
   	   else
   	   {
   	      aLogCursor.close();
   	   }
   	   
   	   return( returnValue );
   	}
	
	/**
	 * Returns the first sync row with this server id, or null.
	 */
	private SyncRecord findByServerId (String tableName, long serverId)
	{
		SyncRecord record = null;
		
		String columnString = syncColumns(tableName);
		String selection = "server_id = "+serverId;

	    String sql = buildSelect(columnString, tableName, selection, null);

	    Cursor cursor = database.rawQuery(sql, null);
	    
		if (cursor.moveToFirst())
		{
			record = readSyncRecord(cursor);
		}
		cursor.close();
		
		return record;		
	}
	
	/**
	 * Assembles a SELECT, leaving out WHERE or ORDER BY when that part is null. For example ("a",
	 * "t", "x = 1", "a DESC") gives "SELECT a FROM t WHERE x = 1 ORDER BY a DESC;".
	 */
	private static String buildSelect(String column_names, String table, String selection, String order_by)
	{
		String sql = "SELECT "+
				column_names+" FROM "+table;
		
		if (selection != null)
			sql = sql+" WHERE "+selection;
		
		sql = sql+( order_by== null?"":" ORDER BY "+order_by)+";"; 

		
		return sql;
	}
	
	/**
	 * Returns the first sync row for this local id, or null; detached tombstones with a NULL
	 * local_id never match.
	 */
	private SyncRecord findByLocalId (String tableName, long localId)
	{
		SyncRecord record = null;
		
	    String sql = buildSelect(syncColumns(tableName), tableName,
	    		"local_id = "+localId, null);

	    Cursor cursor = database.rawQuery(sql, null);
	    
		if (cursor.moveToFirst())
		{
			record = readSyncRecord(cursor);
		}
		cursor.close();
		
		return record;		
	}
	
	/**
	 * Returns -1 for a name not in the cursor, which makes the following get call fail.
	 */
	protected int columnIndex(Cursor cursor, String column_name)
	{
		return cursor.getColumnIndex(column_name);
	}
	
	/**
	 * Lists the columns read by readSyncRecord, plus spot_server_id for log_sync. For example,
	 * "spot_sync" gives spot_sync.server_id, spot_sync.local_id, spot_sync.last_updated,
	 * spot_sync.deleted and spot_sync.private.
	 */
	private static String syncColumns(String table)
	{
		return table+".server_id, "+table+".local_id, "+(table.equals("log_sync")? table+".spot_server_id, ":"")
				+table+".last_updated, "+table+".deleted, "+table+".private";
	}
		
	/**
	 * Log counterpart of resolveSpotSync, using the log_sync table.
	 */
	protected SyncAction resolveLogSync(LogSyncRecord recordToResolve)
	{
		return resolveSync(recordToResolve, "log_sync");
	}
	private SyncAction resolveSpotSync(SpotSyncRecord recordToResolve)
	{
		return resolveSync(recordToResolve, "spot_sync");
	}
	
		
	private SyncAction resolveSync(SyncRecord recordToResolve, String tableName )
	{
		// The lookup tries the local id first and then the server id. If neither matches, an empty
		// SyncRecord stands for "no local record" in SyncAction.resolve.
		SyncRecord matchingSpot = findByLocalId(tableName, recordToResolve.localId);
		
		if (matchingSpot==null)
			matchingSpot = findByServerId(tableName, recordToResolve.serverId);
		
		matchingSpot = matchingSpot != null? matchingSpot: new SyncRecord();			
		
		return SyncAction.resolve(recordToResolve, matchingSpot);
	}
	
	/**
	 * Applies one server spot change according to the action SyncAction.resolve picks, and returns
	 * true if the local store now matches it. Cases that fall through to the break return false.
	 */
	public boolean applySpotSync(SpotSyncRecord change)
	{
		SyncAction action = resolveSpotSync(change);
		
		switch (action)
		{
			// The server accepted a local spot, so its server id is stored on the sync row found
			// by the change's local id.
			case ACK_CREATE:
				return updateSpotServerId(change.localId, change.serverId);
			// The server confirmed a delete, so the tombstone is dropped.
			case ACK_DELETE:
				return deleteSpotSync(change.serverId);
			// Overwrites the matched local spot with the server's data and timestamp, keeping its
			// local id.
			case REQ_UPDATE:
			{
				long localId = action.getLocal().localId;
				Spot spot = new Spot(change);
				return updateSpot(localId, change.serverId, spot, change.lastUpdate);
			}
			case REQ_CREATE:
			{
				Spot spot = new Spot(change);
				if (insertSpot(change.serverId, spot, change.lastUpdate) > 0)
					return true;
				break;
			}
			// A server-side delete removes the local spot without writing a tombstone; it fails
			// when the spot still has logs or has no mapping.
			case REQ_DELETE:
			{
				long localId = findSpotLocalId(change.serverId);
				if (localId > 0 && deleteSpot(localId, false) > 0)
					return true;
				break;
			}
			case NOP:
				return true;
			case RJCT_CREATE:
			{
				// For a rejected create, the change's localId is used directly as the local spot
				// id.
				long localId = change.localId;
				if (localId > 0 && deleteSpot(localId, false) > 0)
					return true;
				break;
			}
			// The spot is created again locally from the change data.
			case RJCT_DELETE:
			{
				Spot spot = new Spot(change);
				if (insertSpot(change.serverId, spot, change.lastUpdate) > 0)
					return true;
				break;
			}
			default:
				break;
		}
		return false;
	}

	
	/**
	 * Looks up the local id through spot_sync, then loads the spot; null when no mapping exists.
	 */
	public Spot getSpotByServerId (long id)
	{
		long localId = findSpotLocalId(id);
		
		if (localId > 0)
			return getSpot(localId);
		else return null;
		
	}

	/**
	 * Same rows as getSpotList, newest first, returned as Identifiable items.
	 */
	public ArrayList<Identifiable> getSpots()
	{
		Cursor cursor = querySpots();
		ArrayList<Identifiable> list = new ArrayList<Identifiable>();
		
		if (cursor.moveToFirst())
		{
			do 
			{
				Spot spot = new Spot();
			
				readSpotDetails (spot, cursor);
			
				list.add(spot);

			} 
			while (cursor.moveToNext());
		}
				
		cursor.close();
		return list;
	}

	/**
	 * Builds a SpotList from all spots, newest row id first.
	 */
	public com.lornerex.data.SpotList getSpotList () 
	{ 

		
		Cursor cursor = querySpots();
		com.lornerex.data.SpotList list = new com.lornerex.data.SpotList();
		
		if (cursor.moveToFirst())
		{
			do 
			{
				Spot spot = new Spot();
			
				readSpotDetails (spot, cursor);
			
				list.addSpot(spot);

			} 
			while (cursor.moveToNext());
		}
				
		cursor.close();
		return list;
	}
	
	/**
	 * Shared spot columns; readSpotDetails and readSpotStats read them by their unqualified names.
	 */
	private static String spotDetailColumns()
	{
		return "spot.name, spot.locality, spot.lat, spot.lon, spot.description, spot.private";		
	}
	
	/**
	 * Returns text with a leading space, for example " LEFT JOIN spot ON log.spot_id = spot._id",
	 * so joins can be chained by concatenation.
	 */
	private static String buildJoin(String leftTable, String leftColumn, String rightTable, String rightColumn)
	{
		return  " LEFT JOIN "+rightTable+" ON "+leftTable+"."+leftColumn+" = "+rightTable+"."+rightColumn;
	}
	
	/**
	 * last_date and sessions are unqualified; only spot_stats supplies them in these queries.
	 */
	private String spotSelectColumns()
	{
		return "spot._id, "+spotDetailColumns()+", last_date, sessions"; 
	}	
	
	/**
	 * The LEFT JOIN keeps spots without a stats row; their last_date and sessions come back as
	 * NULL.
	 */
	private String spotTable()
	{
		return "spot"+buildJoin("spot", "_id", "spot_stats", "spot_id");
	}
	
	/**
	 * Reads cursors from querySpot and querySpots; unlike readSpotStats, it takes the id from _id
	 * and also reads notes.
	 */
	private Spot readSpotDetails(Spot spot, Cursor cursor)
	{
		spot.setName (cursor.getString( columnIndex(cursor,  "name" ) ));
 		spot.setAddress ( cursor.getString (columnIndex(cursor,  "locality"  ) ));
 		spot.setLatitude( cursor.getDouble (columnIndex(cursor,  "lat" ) ));
    	spot.setLongitude( cursor.getDouble (columnIndex(cursor,  "lon" ) ));
 		spot.setLastVisit( cursor.getLong (columnIndex(cursor,  "last_date"  ) ) * TimeConstants.MINUTE_MILLIS);
		spot.setSessionCount(cursor.getInt(columnIndex(cursor,  "sessions" ) ));
 		spot.setId(cursor.getLong (columnIndex(cursor, "_id" ) ));
 		spot.setNotes(cursor.getString (columnIndex(cursor,  "description" ) ));
 		spot.setPrivate(cursor.getInt (columnIndex(cursor,  "private" ) ) == 1);

 		return spot;
	}	
	
	/**
	 * The log's private column is aliased so that it does not clash with spot.private in the same
	 * row.
	 */
	private static String logColumns()
	{
		return "log._id, log.timestamp, log.spot_id, log.score, log.length, log.comment, log.private AS log_private";
	}
	
	/**
	 * The extra table's columns are added only when a table name was given.
	 */
	private String logSelectColumns() 
	{
		String cursorColumns = logColumns()+", "+spotDetailColumns()+", last_date, sessions";

		if (tableName != null)
			cursorColumns = cursorColumns+", "+qualifiedColumns();

		return cursorColumns;
	}
	
	/**
	 * With tableName null this yields "log LEFT JOIN spot ON log.spot_id = spot._id LEFT JOIN
	 * spot_stats ON spot._id = spot_stats.spot_id".
	 */
	private String logJoinClause()
	{
		String join = "log"+buildJoin("log", "spot_id", "spot", "_id")+
					buildJoin("spot", "_id", "spot_stats", "spot_id");

		if (tableName != null)
			join = join+
				buildJoin("log", "_id", tableName, "log_id");

		return join;
	}
	
	/**
	 * Newest first; equal minute timestamps are ordered by row id.
	 */
	private String orderByTimeDesc()
	{
		return "timestamp DESC, log._id DESC";
	}
	
	
	
}
