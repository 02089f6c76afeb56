/*
 * Defines the SQLite schema: spot, log, spot_stats and photo tables, plus log_sync and spot_sync
 * tables that map local rows to server ids. getInstance returns one helper for the app, built by
 * ExtrasDatabase instead of this class's own constructor. onOpen turns foreign keys on for
 * writable connections so the ON DELETE CASCADE clauses take effect. An upgrade keeps existing
 * tables and only adds the photo table.
 */
package app.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.storage.db.ExtrasDatabase;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number runs onUpgrade on existing databases, and onUpgrade creates the photo
	 * table whatever oldVersion is.
	 */
	private static final int DATABASE_VERSION = 3; 
	protected static final String DATABASE_NAME = "uscite.db";
	/**
	 * Column projections for spot_stats and photo, listed in the same names used by the CREATE
	 * statements in onCreate.
	 */
	protected static final String[] SPOT_STATS_COLUMNS = new String[]{"_id","spot_id", "sessions", "last_date"};
	protected static final String[] PHOTO_COLUMNS = new String[]{"_id","log_id", "local_url", "remote_path", "upload_pending", "delete_pending"};	
	private static DatabaseHelper instance;

	protected DatabaseHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);	
	}

	/**
	 * The first call decides the instance; the context passed by later calls is not used.
	 */
	public static DatabaseHelper getInstance(Context context){
		if (instance == null){
			// One helper for the app, the one whose schema has log_extras.
			instance = ExtrasDatabase.getInstance(context);
		}
		return instance;
	}

	/**
	 * Builds the CREATE statement for a sync table, adding spot_server_id only for log_sync; e.g.
	 * ("spot_sync", "spot") gives local_id referencing spot(_id), with no spot_server_id, so
	 * deleting a spot row deletes its sync row when foreign keys are on.
	 */
	protected final static String createSyncTableSql(String tableName, String referencedTable) {
		return ("CREATE TABLE " +tableName+" "+
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"local_id INTEGER, "+
				"server_id INTEGER, "+
				(tableName.equals("log_sync") ? "spot_server_id INTEGER, " : "")+
				"last_updated INTEGER, "+
				"deleted INTEGER, "+
				"private INTEGER, "+
				"FOREIGN KEY ( local_id ) REFERENCES "+referencedTable + " ( _id ) ON DELETE CASCADE);");
	}
	
	@Override  
	public void onCreate(SQLiteDatabase db) {
		// Create Spot Table
		db.execSQL("CREATE TABLE spot (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name CHAR NOT NULL, "
				+ "locality CHAR, "
				+ "lat REAL, "
				+ "lon REAL, "
				+ "description TEXT, "
				+ "private INTEGER);");

		// Create Log Table
		db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "timestamp INTEGER NOT NULL, "
				+ "score INTEGER, length REAL, "
				+ "comment TEXT, "
				+ "private INTEGER, "
				+ "spot_id INTEGER NOT NULL, "
				+ "FOREIGN KEY ( spot_id ) REFERENCES spot ( _id ) );");
		
		// Create Spot Stats Table
		db.execSQL("CREATE TABLE spot_stats " +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"spot_id INTEGER NOT NULL, "+
				"sessions INTEGER, "+
				"last_date INTEGER, "+
				"FOREIGN KEY ( spot_id ) REFERENCES spot ( _id ) ON DELETE CASCADE);");
		
		// Create Spot Photo Table
		db.execSQL("CREATE TABLE photo " +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"local_url TEXT, " +				
				"remote_path TEXT, " +
				"upload_pending INTEGER, " +
				"delete_pending INTEGER, " +
				"log_id INTEGER NOT NULL, "+
				"FOREIGN KEY ( log_id ) REFERENCES log ( _id ) );");
		
		/**
		 * Table that maps logs with their server id
		 */
		db.execSQL(createSyncTableSql("log_sync", "log"));
		
		/**
		 * Table that maps spots with their server id
		 */
		db.execSQL(createSyncTableSql("spot_sync", "spot"));
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite keeps the foreign-key setting per connection, so it is reapplied on every open,
		// and only on writable connections.
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Existing tables and rows are left untouched; the only change is the new photo table.
		Log.w("DataBaseHelper", "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will preserve old data");
		// Create Spot Photo Table
		db.execSQL("CREATE TABLE photo " +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"local_url TEXT, " +				
				"remote_path TEXT, " +
				"upload_pending INTEGER, " +
				"delete_pending INTEGER, " +
				"log_id INTEGER NOT NULL, "+
				"FOREIGN KEY ( log_id ) REFERENCES log ( _id ) );");
	}
}
